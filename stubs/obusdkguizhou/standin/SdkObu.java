package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.garbebex.obusdkguizhou.Tools.UtilTool;
import com.garbebex.obusdkguizhou.airsync.WXProtoUtil;
import com.garbebex.obusdkguizhou.airsync.bean.AirSyncPk;
import com.garbebex.obusdkguizhou.airsync.protobody.AuthRequestFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.InitRequestFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.RecvDataPushFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.SendDataRequestFactory;
import com.garbebex.obusdkguizhou.airsync.wx.EmCmdId;
import com.garbebex.obusdkguizhou.bluetooth.ObuProtocol;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OBU that part 001 talks to (a device is not rebuilt), plain (service fee9,
 * ObuProtocol transport frames) or WeChat AirSync (service fee7, AirSync packets). Inside both it
 * takes the frames that ObuSdkImpl builds: A3 (card) and A7 (ESAM) carry an APDU, answered as B3
 * and B7 from {@link #card} and {@link #esam} (APDU hex to answer hex with its status word; 6D00
 * for an APDU not there), and A8 (reset) is answered B8 00 00.
 */
public class SdkObu extends BleObu {
    private static final UUID PLAIN = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    private static final UUID WECHAT = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

    public final Map<String, String> card = new HashMap<>();
    public final Map<String, String> esam = new HashMap<>();
    /** Set once the app has answered the AirSync auth request. */
    public volatile boolean authenticated;
    /** When cleared before connecting, the WeChat OBU never asks the app to log in. */
    public boolean asksAuth = true;
    /** When set, an answer goes out in one frame of up to 255 data bytes rather than in ObuProtocol's frames of 95. */
    public boolean oneFrame;

    private final boolean weChat;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pushed = new ByteArrayOutputStream();
    private int seq;

    public SdkObu(String address, boolean weChat) {
        super(address, weChat ? WECHAT : PLAIN,
                UUID.fromString(weChat ? "0000fec7-0000-1000-8000-00805f9b34fb" : "d44bc439-abfd-45a2-b575-925416129600"),
                UUID.fromString(weChat ? "0000fec8-0000-1000-8000-00805f9b34fb" : "d44bc439-abfd-45a2-b575-925416129601"),
                weChat ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        this.weChat = weChat;
    }

    @Override
    protected void subscribed() {
        if (weChat && asksAuth) {
            send(List.of(packet(EmCmdId.ECI_req_auth_Hex, AuthRequestFactory.AuthRequest.newBuilder()
                    .setBaseRequest(AuthRequestFactory.AuthRequest.BaseRequest.newBuilder())
                    .setMacAddress(ByteString.copyFrom(UtilTool.string2Bytes(device.getAddress().replace(":", "")))).build())));
        }
    }

    @Override
    protected void received(byte[] piece) {
        in.write(piece, 0, piece.length);
        byte[] data = in.toByteArray();
        if (!weChat) {
            List<byte[]> transport = frames(data);
            if (transport != null) {
                in.reset();
                byte[] answer = answer(payload(frames(payload(transport))));
                send(frames(ObuProtocol.pack(ObuProtocol.pack(answer))));
            }
            return;
        }
        if (data.length < 4 || data.length < ((data[2] & 0xFF) << 8 | (data[3] & 0xFF))) {
            return;
        }
        in.reset();
        AirSyncPk pk = WXProtoUtil.unPack(data);
        if (EmCmdId.ECI_resp_auth_Hex.equals(pk.getEmCmId())) {
            authenticated = true;
            send(List.of(packet(EmCmdId.ECI_req_init_Hex, InitRequestFactory.InitRequest.newBuilder()
                    .setBaseRequest(InitRequestFactory.InitRequest.BaseRequest.newBuilder())
                    .setRespFieldFilter(ByteString.copyFrom(new byte[]{0x7F}))
                    .setChallenge(ByteString.copyFrom(new byte[]{1, 2, 3, 4})).build())));
        } else if (pk.getProtoBody() instanceof RecvDataPushFactory.RecvDataPush) {
            byte[] frame = ((RecvDataPushFactory.RecvDataPush) pk.getProtoBody()).getData().toByteArray();
            pushed.write(frame, 0, frame.length);
            List<byte[]> command = frames(pushed.toByteArray());
            if (command != null) {
                pushed.reset();
                List<byte[]> packets = new ArrayList<>();
                byte[] answer = answer(payload(command));
                for (byte[] f : oneFrame ? List.of(frame(answer)) : frames(ObuProtocol.pack(answer))) {
                    packets.add(packet(EmCmdId.ECI_req_sendData_Hex, SendDataRequestFactory.SendDataRequest.newBuilder()
                            .setBaseRequest(SendDataRequestFactory.SendDataRequest.BaseRequest.newBuilder())
                            .setData(ByteString.copyFrom(f)).build()));
                }
                send(packets);
            }
        }
    }

    /** The answer to one command: B8 00 00 to A8; B3 or B7, a length (low byte first) and TLV to A3 or A7. */
    private byte[] answer(byte[] command) {
        if ((command[0] & 0xFF) == 0xA8) {
            return UtilTool.string2Bytes("B80000");
        }
        String apdu = UtilTool.bytes2HEX(Arrays.copyOfRange(command, 8, 8 + (command[7] & 0xFF)));
        byte[] reply = UtilTool.string2Bytes(((command[0] & 0xFF) == 0xA3 ? card : esam).getOrDefault(apdu, "6D00"));
        int tlv = reply.length + 4;
        return UtilTool.string2Bytes(String.format("%02X0000%02X%02X80%02X01%02X", (command[0] & 0xFF) + 0x10,
                tlv & 0xFF, tlv >> 8, reply.length + 2, reply.length) + UtilTool.bytes2HEX(reply));
    }

    private byte[] packet(String cmdId, GeneratedMessage body) {
        return UtilTool.string2Bytes(WXProtoUtil.packToCmd(new AirSyncPk(null, cmdId, ++seq, body)));
    }

    /** The frames (33, sn, flag, length, data, check) in data, once the last of them is whole; else null. */
    private static List<byte[]> frames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        for (int off = 0; off + 4 <= data.length; ) {
            int end = off + 5 + (data[off + 3] & 0xFF);
            if (end > data.length) {
                return null;
            }
            frames.add(Arrays.copyOfRange(data, off, end));
            if ((data[off + 2] & 0x7F) == 0) {
                return frames;
            }
            off = end;
        }
        return null;
    }

    /** One frame: 33, sequence 0, flag 80, length, data, check. */
    private static byte[] frame(byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = 0x33;
        f[2] = (byte) 0x80;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        for (int i = 1; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    private static byte[] payload(List<byte[]> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            out.write(f, 4, f.length - 5);
        }
        return out.toByteArray();
    }
}
