package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.jalletix.bluetoothobu.android.UUIDType;
import com.jalletix.bluetoothobu.utils.Fonction;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OBU that part 002 talks to (a device is not rebuilt): service UUID_9 with the
 * write (UUID_7) and notify (UUID_12) characteristics. It takes request frames (sequence, type,
 * mode, length, data, check), answers a card reset and OBU settings with 9000 and each APDU from
 * {@link #card} (APDU hex to answer hex with its status word; 6D00 for an APDU not there), as
 * answer frames: sequence, 00, length n, n bytes, status word, check, 03.
 */
public class CardObu extends BleObu {
    public final Map<String, String> card = new HashMap<>();
    /** The hex of every request frame taken, in order. */
    public final List<String> frames = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();

    public CardObu(String address) {
        super(address, UUIDType.UUID_9, UUIDType.UUID_7, UUIDType.UUID_12, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void received(byte[] piece) {
        in.write(piece, 0, piece.length);
        byte[] request = in.toByteArray();
        if (request.length < 4 || request.length < 5 + (request[3] & 0xFF)) {
            return;
        }
        in.reset();
        String hex = Fonction.bytesToHex(request);
        frames.add(hex);
        String answer = request[1] == 1 && request[2] == 0 ? card.getOrDefault(hex.substring(8, hex.length() - 2), "6D00") : "9000";
        byte[] frame = Fonction.hexToBytes(String.format("%02X00%02X", request[0], answer.length() / 2 - 2) + answer + "0003");
        for (int i = 0; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        send(List.of(frame));
    }
}
