/*
 * Bound Android service that links to one OBU over BLE GATT, writes hex commands to it and
 * broadcasts each complete answer frame as hex. connect opens the link. On connection the callback
 * discovers services, turns on notifications for the UUID_12 characteristic, keeps UUID_7 for
 * writes and broadcasts ACTION_GATT_SERVICES_DISCOVERED; only then do writes reach the OBU. Long
 * commands go out in 20-byte pieces, each one sent from the previous write's callback.
 * Notifications collect in mFrame until the frame's length byte says it is complete.
 */
package com.jalletix.bluetoothobu.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalletix.bluetoothobu.android.UUIDType;
import com.jalletix.bluetoothobu.utils.Fonction;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * 
 * @ClassName: BluetoothLeService
 * @Description:与OBU的蓝牙连接，写命令，并把OBU返回的整帧数据广播出去
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	public final static String ACTION_GATT_CONNECTED = "com.jalletix.bluetoothobu.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.jalletix.bluetoothobu.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.jalletix.bluetoothobu.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.jalletix.bluetoothobu.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.jalletix.bluetoothobu.EXTRA_DATA";
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902); writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the characteristic send notifications.
	 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set only after service discovery and cleared on disconnect; while it is null, write drops
	 * data with a warning.
	 */
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private ByteArrayOutputStream mFrame = new ByteArrayOutputStream(); // 正在接收的应答帧
	/**
	 * mOffset is the index of the next unsent byte in mPieces; a null mPieces means no segmented
	 * write is under way.
	 */
	private byte[] mPieces; // writeMoreCommend 分段写入的数据
	private int mOffset;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 连接OBU，连接后发现服务并打开通知
	 */
	public boolean connect(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// autoConnect is false, so this is a direct attempt. The outcome arrives later in
		// onConnectionStateChange, so true only means the attempt started.
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	/**
	 * 一次写入整帧命令
	 */
	public void writeCommend(String hex) {
		// Clearing mPieces stops onCharacteristicWrite from sending leftover pieces of an earlier
		// segmented command after this one.
		mPieces = null;
		write(Fonction.hexToBytes(hex));
	}

	/**
	 * 按20字节分段写入，上一段写完(onCharacteristicWrite)再写下一段
	 */
	public void writeMoreCommend(String hex) {
		mPieces = Fonction.hexToBytes(hex);
		mOffset = 0;
		writeNextPiece();
	}

	private void writeNextPiece() {
		// Example: a 45-byte command goes out as 20, 20 and 5 bytes. mOffset moves to end before
		// the write, so the callback sees the progress.
		int end = Math.min(mPieces.length, mOffset + 20);
		byte[] piece = new byte[end - mOffset];
		System.arraycopy(mPieces, mOffset, piece, 0, piece.length);
		mOffset = end;
		write(piece);
	}

	private void write(byte[] data) {
		if (mBluetoothGatt == null || mWriteCharacteristic == null) {
			Log.w(TAG, "OBU not connected");
			return;
		}
		mWriteCharacteristic.setValue(data);
		mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
	}

	private void broadcastUpdate(String action, String data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				// The write characteristic exists only after discovery, so commands sent before
				// ACTION_GATT_SERVICES_DISCOVERED are dropped by write.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Clearing the characteristic makes later writes return early in write rather than
				// go to a closed link.
				mWriteCharacteristic = null;
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only the first entry of UUIDType.SERVICE_UUIDS is looked up.
			BluetoothGattService service = gatt.getService(UUIDType.SERVICE_UUIDS[0]);
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			BluetoothGattCharacteristic notify = service.getCharacteristic(UUIDType.UUID_12);
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			mWriteCharacteristic = service.getCharacteristic(UUIDType.UUID_7);
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed write ends the sequence; the remaining pieces stay unsent until a new
			// command replaces mPieces.
			if (status == BluetoothGatt.GATT_SUCCESS && mPieces != null && mOffset < mPieces.length) {
				writeNextPiece();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// 通知最多20字节：收齐 序号、结果、长度n、n字节数据、状态字、校验、03 共n+7字节后才是整帧
			byte[] value = characteristic.getValue();
			// Example: an answer with n = 18 is 25 bytes. After a 20-byte notification, 20 < 25,
			// so it waits; after the next 5 bytes, 25 ≥ 25 and the frame is broadcast.
			mFrame.write(value, 0, value.length);
			byte[] frame = mFrame.toByteArray();
			if (frame.length >= 3 && frame.length >= (frame[2] & 0xFF) + 7) {
				// Reset before broadcasting so the next notification starts a new frame; bytes
				// past n+7 that came in the same notification go out with this frame.
				mFrame.reset();
				broadcastUpdate(ACTION_DATA_AVAILABLE, Fonction.bytesToHex(frame));
			}
		}
	};
}
