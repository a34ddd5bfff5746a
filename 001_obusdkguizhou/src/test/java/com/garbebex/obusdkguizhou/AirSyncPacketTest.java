/*
 * Checks the AirSync and WeChat packet layers under Robolectric. Packets built by WatchWxProtoUtil
 * must parse back through WXProtoUtil.unPack with their command id, sequence and body intact.
 * WeChatProtocal pack and unpack must round-trip a 2100-byte message, and receiveData must gather
 * 20-byte pieces until the whole message is in. unPack must give null for input shorter than a
 * header.
 */
package com.garbebex.obusdkguizhou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbebex.obusdkguizhou.Tools.UtilTool;
import com.garbebex.obusdkguizhou.airsync.WXProtoUtil;
import com.garbebex.obusdkguizhou.airsync.WatchWxProtoUtil;
import com.garbebex.obusdkguizhou.airsync.bean.AirSyncPk;
import com.garbebex.obusdkguizhou.airsync.protobody.AuthResponseFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.RecvDataPushFactory;
import com.garbebex.obusdkguizhou.airsync.wx.EmCmdId;
import com.garbebex.obusdkguizhou.bluetooth.WeChatProtocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AirSyncPacketTest {

    @Test
    public void packetsMadeByWatchWxProtoUtilReadBack() {
        // Builds the default auth answer for sequence 0x1234, turns the string into bytes and
        // parses it back; its body must carry the error message "OK".
        AirSyncPk auth = WXProtoUtil.unPack(UtilTool.string2Bytes(WatchWxProtoUtil.getDefaultAuthResponseCmd(0x1234)));
        assertEquals(EmCmdId.ECI_resp_auth_Hex, auth.getEmCmId());
        assertEquals(0x1234, auth.getSeq());
        assertEquals("OK", ((AuthResponseFactory.AuthResponse) auth.getProtoBody()).getBaseResponse().getErrMsg());

        byte[] frame = UtilTool.string2Bytes("330080020A0B83");
        AirSyncPk push = WXProtoUtil.unPack(UtilTool.string2Bytes(WatchWxProtoUtil.getDefaultRecvDataPush(frame)));
        assertEquals(EmCmdId.ECI_push_recvData_Hex, push.getEmCmId());
        assertEquals(0, push.getSeq());
        assertArrayEquals(frame, ((RecvDataPushFactory.RecvDataPush) push.getProtoBody()).getData().toByteArray());
        // getTotalLen is a hex string, and parsed as base 16 it must equal the byte length of the
        // packet rebuilt from toString. So the length field counts the whole packet.
        assertEquals(Integer.parseInt(push.getTotalLen(), 16), UtilTool.string2Bytes(push.toString()).length);
    }

    @Test
    public void weChatProtocalTakesLongMessagesWhole() {
        // Byte values run 0 to 255 and then wrap, so a misplaced or dropped byte anywhere in the
        // 2100 shows in the comparison.
        byte[] data = new byte[2100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        WeChatProtocal protocol = new WeChatProtocal();
        assertArrayEquals(data, protocol.unpack(protocol.pack(data)));

        byte[] message = new byte[300];
        // Bytes 2 and 3 give 1*256+44 = 300, the whole message length; the rest of the message
        // stays zero.
        message[0] = (byte) 0xFE;
        message[1] = 1;
        message[2] = 1;
        message[3] = 44;
        // Fourteen 20-byte pieces bring in 280 bytes, short of 300, so each must report the
        // message incomplete; the fifteenth completes it.
        for (int off = 0; off < 280; off += 20) {
            assertFalse(protocol.receiveData(Arrays.copyOfRange(message, off, off + 20)));
        }
        assertTrue(protocol.receiveData(Arrays.copyOfRange(message, 280, 300)));
        assertEquals(300, protocol.getReceiveData().length);
    }

    @Test
    public void unPackOfLessThanAHeaderGivesNull() {
        assertNull(WXProtoUtil.unPack(new byte[7]));
    }
}
