/*
 * Turns AirSyncPk packets into hex command strings for sending and parses received byte arrays
 * back into AirSyncPk. packToCmd fills missing header defaults on the caller's packet and then
 * relies on its toString. unPack reads the eight header bytes through their hex text, and it
 * chooses a protobuf message type by the command id. It then parses everything after the header
 * into that type. Both directions share the UtilTool hex conversion, so header fields are kept as
 * uppercase hex strings except seq, which is held as an int.
 */
package com.garbebex.obusdkguizhou.airsync;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.garbebex.obusdkguizhou.Tools.UtilTool;
import com.garbebex.obusdkguizhou.airsync.bean.AirSyncPk;
import com.garbebex.obusdkguizhou.airsync.protobody.AuthRequestFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.AuthResponseFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.InitRequestFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.InitResponseFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.RecvDataPushFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.SendDataRequestFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.SendDataResponseFactory;
import com.garbebex.obusdkguizhou.airsync.wx.EmCmdId;

/*
 *   发送时， 需要：1.加上包头，2，打包protoBody，  3，计算长度
 *   接收时，  先将包头取出，然后使用 protoBody 反序列化，得到 解包后的 数据！
 * */

/**
 * 该类下的方法对数据进行打包和解析！
 * */
public class WXProtoUtil {

    final private static String TAG = "WXProtoUtil";

    /**
     * 将传入的AirSyncPk 实例转为 对应的 Hex16进制的 序列化后的数据，以用于发送
     * */
    public static String packToCmd(AirSyncPk pk) {
        // All three checks run before any field is touched, so a rejected packet is left
        // unchanged.
        if (pk == null || pk.getEmCmId() == null || pk.getProtoBody() == null) {
            throw new NullPointerException();
        }
        //拼包逻辑
        String proto = UtilTool.bytes2HEX(pk.getProtoBody().toByteArray());
        // Defaults are written into the caller's packet object, so it keeps them after this call
        // returns.
        if (pk.getMagicNumber() == null) {
            pk.setMagicNumber("FE");
        }
        if (pk.getVersion() == null) {
            pk.setVersion("01");
        }

        //总长度 = 8字节包头 + protoBody 字节数，补足为4位十六进制
        //每两个位数 作为 1个字节
        if (pk.getTotalLen() == null) {
            // A 12-byte body gives 24 hex characters, 8 + 12 = 20 = 0x14, padded to "0014". A
            // length that was already set is kept and not recomputed, and the loop only pads, so a
            // total above 0xFFFF would yield more than four digits.
            String totalLen = Integer.toHexString(8 + proto.length() / 2).toUpperCase();
            while (totalLen.length() < 4) {
                totalLen = "0" + totalLen;
            }
            pk.setTotalLen(totalLen);
        }
        return pk.toString();
    }

    /*
     *  对 byte[] 数组进行解包
     *  包头8字节：magicNumber(1) version(1) totalLen(2) cmdId(2) seq(2)，其后为 protoBody
     * */
    public static AirSyncPk unPack(byte[] data) {

        if (data == null) {
            throw new NullPointerException();
        }

        // Fewer than eight bytes cannot hold the header, so null is returned here rather than a
        // packet.
        if (data.length < 8) {
            Log.e(TAG, "the data to unpack is too short");
            return null;
        }

        // Offsets into tempData are in hex characters, two per byte, so substring(4,8) covers
        // bytes 2 and 3.
        String tempData = UtilTool.bytes2HEX(data);

        //创建实例，并对实例复制
        AirSyncPk airSyncPk = new AirSyncPk();
        airSyncPk.setMagicNumber(tempData.substring(0,2));
        airSyncPk.setVersion(tempData.substring(2,4));
        airSyncPk.setTotalLen(tempData.substring(4,8));
        airSyncPk.setEmCmId(tempData.substring(8,12));
        // Seq is kept as a number, parsed from its two bytes as hex; "0001" gives 1.
        airSyncPk.setSeq(Integer.valueOf(tempData.substring(12,16),16));

        // If the id cannot be parsed, the exception is swallowed and ECI_none falls through to the
        // default branch.
        int cmdId = EmCmdId.ECI_none;
        if (airSyncPk.getEmCmId() != null && airSyncPk.getEmCmId().length() >= 1) {
            try {
                // The id is hex on the wire and decimal in EmCmdId. "2711" parses to 10001,
                // "4E21" to 20001 and "7531" to 30001.
                cmdId = Integer.parseInt(airSyncPk.getEmCmId(), 16);
            } catch (Exception e) {

            }
        }

        Log.d(TAG, "cmdId=" + cmdId);

        GeneratedMessage generatedMessageMsg = null;
        switch (cmdId) {
            case EmCmdId.ECI_req_auth:
                //认证请求
                try {
                    // The body is every byte after the 8-byte header; the totalLen field is stored
                    // but not compared with data.length. ByteString.copyFrom copies that range.
                    generatedMessageMsg = AuthRequestFactory.AuthRequest
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));
                } catch (InvalidProtocolBufferException e) {

                    // On a parse failure only the stack trace is printed, and the packet is still
                    // returned with its header but without a body.
                    e.printStackTrace();
                }
                break;
            case EmCmdId.ECI_req_sendData:
                //发送数据请求
                try {
                    generatedMessageMsg = SendDataRequestFactory.SendDataRequest
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;
            case EmCmdId.ECI_req_init:
                //初始化请求
                try {
                    generatedMessageMsg = InitRequestFactory.InitRequest
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;

            case EmCmdId.ECI_resp_auth:
                //认证应答
                try {
                    generatedMessageMsg = AuthResponseFactory.AuthResponse
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));

                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;

            case EmCmdId.ECI_resp_sendData:
                //发送数据应答
                try {
                    generatedMessageMsg = SendDataResponseFactory.SendDataResponse
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));

                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;

            case EmCmdId.ECI_resp_init:
                //初始化应答
                try {
                    generatedMessageMsg = InitResponseFactory.InitResponse
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));

                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }

                break;

            case EmCmdId.ECI_push_recvData:
                //接收数据推送
                try {
                    generatedMessageMsg = RecvDataPushFactory.RecvDataPush
                            .parseFrom(ByteString.copyFrom(data,
                                    8,
                                    data.length - 8));

                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                break;

            // Recognised ids with no body parsing; the packet comes back with header fields only.
            case EmCmdId.ECI_push_switchView:
                Log.i(TAG, "功能暂未完善");
                break;

            case EmCmdId.ECI_push_switchBackgroud:
                Log.i(TAG, "功能暂未完善");
                break;

            default:
                Log.e(TAG, "the cmdId is not invalid");
                break;
        }

        // The body is set only when parsing produced a message, so callers must allow
        // getProtoBody() to be null.
        if (generatedMessageMsg != null) {
            airSyncPk.setProtoBody(generatedMessageMsg);
        }

        return airSyncPk;
    }
}
