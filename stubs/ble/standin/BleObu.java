package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for an OBU (a device is not rebuilt): the BLE side that both parts' stand-ins share,
 * under Robolectric's Bluetooth shadows. It offers one primary service with a write and a notify
 * (or indicate) characteristic, takes every write on its own thread, where it hands it to
 * {@link #received} and acknowledges it, and sends its answers as notifications of 20 bytes at
 * most from that thread, a little later, as a device and a BLE stack would.
 */
public abstract class BleObu {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long DELAY_MS = 50;

    public final BluetoothDevice device;
    /** When set, takes each write and answers it on the app's thread, before its write call returns, as a quick device may. */
    public volatile boolean prompt;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifier;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in OBU");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected BleObu(String address, UUID serviceUuid, UUID writeUuid, UUID notifyUuid, int notifyProperty) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("WD" + address.replace(":", ""));
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier = new BluetoothGattCharacteristic(notifyUuid, notifyProperty, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** One piece that the app wrote to the write characteristic. */
    protected abstract void received(byte[] piece);

    /** The app has turned notifications (or indications) on. */
    protected void subscribed() {
    }

    /** Answers the first LE scan that an app starts, from this device. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        later(() -> {
            for (int i = 0; i < 500 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
                pause(10);
            }
            pause(DELAY_MS);
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        });
    }

    /** Sends each frame, later, in notifications of 20 bytes at most, each frame in fresh ones. */
    protected void send(List<byte[]> frames) {
        later(() -> {
            for (byte[] frame : frames) {
                for (int off = 0; off < frame.length; off += 20) {
                    notifier.setValue(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20)));
                    app.onCharacteristicChanged(gatt, notifier);
                }
            }
        });
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifier);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] piece = c.getValue().clone();
                Runnable take = () -> {
                    received(piece);
                    app.onCharacteristicWrite(g, c, status);
                };
                if (prompt) {
                    take.run();
                } else {
                    thread.execute(take);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                subscribed();
            }
        });
        later(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void later(Runnable step) {
        if (prompt) {
            step.run();
            return;
        }
        thread.execute(() -> {
            pause(DELAY_MS);
            step.run();
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
