/*
 * Builds three ready-made outgoing commands: an authentication response, an initialisation
 * response and a data push. Each builds its protobuf body with fixed success values and wraps it
 * in an AirSyncPk with the matching hex command id. It then passes the result to
 * WXProtoUtil.packToCmd, which fills in magic number, version and total length and returns the hex
 * string.
 */
package com.garbebex.obusdkguizhou.airsync;

import com.google.protobuf.ByteString;
import com.garbebex.obusdkguizhou.Tools.UtilTool;
import com.garbebex.obusdkguizhou.airsync.bean.AirSyncPk;
import com.garbebex.obusdkguizhou.airsync.protobody.AuthResponseFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.InitResponseFactory;
import com.garbebex.obusdkguizhou.airsync.protobody.RecvDataPushFactory;
import com.garbebex.obusdkguizhou.airsync.wx.EmCmdId;

/**
 * 生成默认的认证应答、初始化应答和接收数据推送命令
 * */
public class WatchWxProtoUtil {

    /**
     * The caller supplies seq, so the reply carries the sequence number of the request it answers.
     */
    public static String getDefaultAuthResponseCmd(int seq){

        String aesSessionKey = "0";
        int errorCode = 0;

        AuthResponseFactory.AuthResponse authResponse = AuthResponseFactory.AuthResponse.newBuilder()
                .setAesSessionKey(ByteString.copyFrom(UtilTool.string2Bytes(aesSessionKey)))
                .setBaseResponse(
                        AuthResponseFactory.AuthResponse.BaseResponse.newBuilder()
                                .setErrCode(errorCode).setErrMsg("OK").build())
                .build();

        AirSyncPk airSyncPkAuthResponse = new AirSyncPk();
        airSyncPkAuthResponse.setEmCmId(EmCmdId.ECI_resp_auth_Hex);
        airSyncPkAuthResponse.setSeq(seq);
        airSyncPkAuthResponse.setProtoBody(authResponse);

        return WXProtoUtil.packToCmd(airSyncPkAuthResponse);
    }

    /**
     * Replies with user id high and low both 0 and a success base response, echoing the given seq.
     */
    public static String getDefaultInitResponseCmd(int seq){

        int userIdHigh = 0;
        int userIdLow = 0;
        int errorCode = 0;
        InitResponseFactory.InitResponse initResponse = InitResponseFactory.InitResponse.newBuilder()
                .setUserIdHigh(userIdHigh)
                .setUserIdLow(userIdLow)
                .setBaseResponse(
                        InitResponseFactory.InitResponse.BaseResponse.newBuilder()
                                .setErrCode(errorCode).setErrMsg("OK").build())
                .build();

        AirSyncPk airSyncPkInitResponse = new AirSyncPk();
        airSyncPkInitResponse.setSeq(seq);
        airSyncPkInitResponse.setEmCmId(EmCmdId.ECI_resp_init_Hex);
        airSyncPkInitResponse.setProtoBody(initResponse);

        return WXProtoUtil.packToCmd(airSyncPkInitResponse);
    }

    /**
     * Wraps the given bytes as a push whose device data type is EDDT_manufatureSvr, with an empty
     * BasePush.
     */
    public static String getDefaultRecvDataPush(byte[] data){

        RecvDataPushFactory.RecvDataPush.EmDeviceDataType emDeviceDataType =
                RecvDataPushFactory.RecvDataPush.EmDeviceDataType.EDDT_manufatureSvr;

        RecvDataPushFactory.RecvDataPush recvDataPush = RecvDataPushFactory.RecvDataPush.newBuilder()
                .setData(ByteString.copyFrom(data))
                .setType(emDeviceDataType)
                .setBasePush(RecvDataPushFactory.RecvDataPush.BasePush.newBuilder().build())
                .build();

        AirSyncPk airSyncPkRecvDataPush = new AirSyncPk();
        airSyncPkRecvDataPush.setEmCmId(EmCmdId.ECI_push_recvData_Hex);
        // Pushes are not replies to a request, so seq is fixed at 0 instead of being taken from a
        // caller.
        airSyncPkRecvDataPush.setSeq(0);
        airSyncPkRecvDataPush.setProtoBody(recvDataPush);

        return WXProtoUtil.packToCmd(airSyncPkRecvDataPush);

    }

}
