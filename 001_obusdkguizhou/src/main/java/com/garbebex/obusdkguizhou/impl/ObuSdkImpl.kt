/*
 * Gives an app a blocking interface to an OBU over Bluetooth, through one shared ObuManager that
 * the companion sets up and every instance uses. Call getInstance first, then connectDevice, then
 * sendApdu or reset, then disconnect. A command is built as a TLV hex string and given a type and
 * length header by pack. ObuProtocol then frames it, and in WeChat AirSync mode it is split into
 * 100-byte frames that are each wrapped as a push. Replies go the other way: AirSync packets are
 * unwrapped into hex, and unpackTTLV takes the APDU answer out of each frame.
 */
package com.garbebex.obusdkguizhou.impl

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Looper
import android.util.Log

import com.garbebex.obusdkguizhou.Tools.DataTypeUtils
import com.garbebex.obusdkguizhou.Tools.UtilTool
import com.garbebex.obusdkguizhou.airsync.WXProtoUtil
import com.garbebex.obusdkguizhou.airsync.WatchWxProtoUtil
import com.garbebex.obusdkguizhou.airsync.protobody.AuthRequestFactory
import com.garbebex.obusdkguizhou.airsync.protobody.SendDataRequestFactory
import com.garbebex.obusdkguizhou.airsync.wx.EmCmdId
import com.garbebex.obusdkguizhou.bluetooth.ObuManager
import com.garbebex.obusdkguizhou.bluetooth.ObuProtocol
import com.garbebex.obusdkguizhou.interf.ObuSdk

class ObuSdkImpl : ObuSdk {
    companion object {
        const val TAG = "ObuSdkImpl"

        @SuppressLint("StaticFieldLeak")
        lateinit var obuManager : ObuManager

        @JvmStatic
        fun getInstance(context: Context): ObuSdkImpl {
            // Every call builds a new ObuSdkImpl. Instances hold no state of their own, so they
            // are all interchangeable.
            obuManager = ObuManager.getInstance(context)
            return ObuSdkImpl()
        }
    }
    override fun getInstance(context: Context): ObuSdk = Companion.getInstance(context)

    override fun connectDevice(bluetoothDevice: BluetoothDevice):ServiceStatus {
        // The connect and send calls block on Bluetooth I/O, so a main-thread call returns -1
        // before the manager is touched.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return ServiceStatus(-1,"","方法不能在主线程中被调用")
        }
        val status = obuManager.connect(bluetoothDevice)
        // The result of authWX is dropped. The returned status reflects only whether connect
        // succeeded.
        if (status && obuManager.isWeChatProtocal) authWX()
        return if (!status) ServiceStatus(-2,"","连接失败") else ServiceStatus(0,"","")
    }
    /**
     * Answers the device's AirSync login. It reads the stored auth request and checks its command
     * id (hex characters 8–12, which are bytes 4–5). It then replies with a default auth response
     * carrying the same seq and waits for the init request. It returns false when a step yields
     * nothing or the id is not an auth request.
     */
    private fun authWX():Boolean {
        val authReq = obuManager.wxAuthReqResult ?: run {
            Log.e(TAG,"get authReq error")
            return false
        }
        if (authReq.size < 8) {
            Log.e(TAG,"get authReq info to short")
            return false
        }
        val type = UtilTool.bytes2HEX(authReq).substring(8,12)
        if (EmCmdId.ECI_req_auth_Hex != type) {
            Log.i(TAG,"设备已经初始化,不进行登录信息转换")
            return false
        }
        val authPk = WXProtoUtil.unPack(authReq) //解析 蓝牙设备发来的登录微信包
        if (authPk == null || EmCmdId.ECI_req_auth_Hex != authPk.emCmId) {
            if (authPk == null || EmCmdId.ECI_req_init_Hex != authPk.emCmId) {
                Log.d(TAG,"本次请求不是登录和初始化！")
            }
        } else {
            Log.i(TAG, "设备登录请求数据是" + UtilTool.bytes2HEX(authReq))
            Log.i(TAG, "设备登录请求数据长度是" + authPk.totalLen)
            Log.i(TAG, "蓝牙设备请求登录的编号是" + authPk.seq)

            val protoBody = authPk.protoBody
            if (protoBody is AuthRequestFactory.AuthRequest) {
                Log.i(TAG, "设备登录请求数据MacAddress=" + UtilTool.bytes2HEX(protoBody.macAddress.toByteArray()))
            }
            // The response reuses the request's seq so the device can match the reply to its
            // request.
            val s = WatchWxProtoUtil.getDefaultAuthResponseCmd(authPk.seq)
            Log.i(TAG, "App发给蓝牙设备的登录请求命令是" + s)
            val initReq = obuManager.sendAndReciveWX(UtilTool.string2Bytes(s)) ?: run{
                Log.e(TAG,"get initReq error")
                return false}
            Log.i(TAG,"蓝牙设备初始化请求数据是${UtilTool.bytes2HEX(initReq)}" )
            // The init request only has to unpack; nothing is sent back for it.
            WXProtoUtil.unPack(initReq) ?: return false
            Log.i(TAG, "本次不进行初始化!")
        }
        return true
    }
    private fun getRecvData(data:ByteArray?):String {
        if (data == null) {
            Log.e(TAG, "获取数据为null")
            return ""
        }
        // A plain OBU's bytes are already its answer frame; only AirSync packets need unwrapping.
        if (!obuManager.isWeChatProtocal) return UtilTool.bytes2HEX(data)
        if (data.size < 8) {
            Log.e(TAG,"获取的数据过短")
            return ""
        }
        // When the length read from the header equals the buffer size, the buffer holds one
        // packet. Otherwise the first len bytes are one packet, and the rest is parsed again by
        // recursion, with the results joined in order.
        val len = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        Log.i(TAG,"len=${len}")
        if (len == data.size) {
            Log.d(TAG,"返回数据只有一包")
            return unpackAirSyncPk(data)
        } else {
            Log.d(TAG,"返回的数据是多包")
            // For example, a 30-byte buffer whose header reads 0x0014 gives a 20-byte first
            // packet, and the remaining 10 bytes are parsed again.
            val data1 = ByteArray(len)
            val data2 = ByteArray(data.size - len)
            System.arraycopy(data,0,data1,0,len)
            System.arraycopy(data,len,data2,0,data2.size)
            return unpackAirSyncPk(data1) + getRecvData(data2)
        }
    }

    /**
     * Only a sendData request packet with a non-empty data field yields hex; every other packet
     * gives "", which the caller appends as nothing.
     */
    private fun unpackAirSyncPk(data: ByteArray?):String {
        if (data == null || data.size < 8) {
            Log.e(TAG, "获取的数据过短")
            return ""
        }
        val resPk = WXProtoUtil.unPack(data) ?: run {
            Log.e(TAG,"解析微信包出错")
            return ""
        }
        if (EmCmdId.ECI_req_sendData_Hex != resPk.emCmId || resPk.protoBody !is SendDataRequestFactory.SendDataRequest) {
            Log.e(TAG,"这个包不是设备返回数据的包！")
            return ""
        }
        val bytes = (resPk.protoBody as SendDataRequestFactory.SendDataRequest).data.toByteArray()
        if (bytes.isNotEmpty()) {
            return UtilTool.bytes2HEX(bytes)
        }
        Log.e(TAG,"微信包解析Protol出错！")
        return ""
    }

    private fun sendAndReciveByWX(cmd:String):ByteArray {
        val tmp = ObuProtocol.pack(UtilTool.string2Bytes(cmd))
        val tmpHex = UtilTool.bytes2HEX(tmp)
        Log.d(TAG,"----------发送指令是：$tmpHex")
        if (obuManager.isWeChatProtocal) {
            // The third byte is the frame flag. "80" means a single frame. Otherwise its low 7 bits
            // are the number of extra frames, so the frame count is that number plus one.
            val seqStr = tmpHex.substring(4,6)
            // Only logged; the branch below tests the full two-character flag.
            val seqInt = seqStr.substring(1,2)
            Log.d(TAG,"包长度FLAG $seqInt")
            //seq为0x80时只有一帧
            if (seqStr == "80"){
                val wxPack = WatchWxProtoUtil.getDefaultRecvDataPush(UtilTool.string2Bytes(tmpHex))
                Log.i(TAG,"微信协议打包后的数据是$wxPack")
                return obuManager.sendAndReciveWX(UtilTool.string2Bytes(wxPack))
            }else{
                // For example, flag "82" gives 0x82 & 0x7F = 2, so there are 3 frames.
                val realSeqCount = (seqStr.toInt(16) and 0x7F) + 1
                Log.d(TAG,"多帧需要解析，数量 $realSeqCount")
                val wxPackList = arrayListOf<String>()
                for (i in 1..realSeqCount) {
                    Log.d(TAG,"第${i}次解析,循环次数 $realSeqCount")
                    var t:String
                    if (i == realSeqCount) {
                        Log.d(TAG,"最终解析包")
                        // Frames are 200 hex characters (100 bytes), and the last frame takes the
                        // rest. For example, 250 characters split into characters 0–199 and 200–249.
                        t = tmpHex.substring((i-1)*200)
                    }else {
                        Log.d(TAG,"第$i 次解析")
                        t = tmpHex.substring((i-1)*200,i*200)
                    }
                    Log.d(TAG,"每帧数据 $t")
                    val wxPack = WatchWxProtoUtil.getDefaultRecvDataPush(UtilTool.string2Bytes(t))
                    Log.d(TAG,"每帧微信封装后的数据:$wxPack")
                    wxPackList.add(wxPack)
                }
                Log.d(TAG,"微信协议发送总数据$wxPackList")
                // The first wrapped frame is sent, then each of the others in turn.
                return obuManager.sendAndReciveWXTest(UtilTool.string2Bytes(wxPackList[0]), *wxPackList.drop(1).map { UtilTool.string2Bytes(it) }.toTypedArray())
            }
        }else{
            // Outside WeChat mode the ObuProtocol frame is sent as-is, with no splitting.
            return obuManager.sendAndReceive(tmp)
        }
    }

    override fun disconnect() {
        obuManager.disconnect()
    }

    /**
     * num 1 selects file 3F00 over the A3 channel and succeeds when the answer ends with status
     * word 9000. num 2 sends command A8 and succeeds when the reply payload is B80000. Any other
     * num, any mismatch and any exception on this path return -1.
     */
    override fun reset(num:Int):ServiceStatus {
        if (num == 1) {
            var status = sendApdu("00A40000023F00",1)
            if (status.serviceInfo.endsWith("9000")) {
                return ServiceStatus(0,"","")
            }
        } else if (num == 2) {
            try {
                //0xA8命令字
                val tmp = sendAndReciveByWX("A8")
                val res = getRecvData(tmp)
                Log.d(TAG,"----------收到指令为：$res")
                // Hex characters 6–8 give the payload length in bytes. For example, "…03B80000"
                // means 3 bytes, so characters 8–14 are "B80000".
                val dataLen = res.substring(6,8)
                val data = res.substring(8,8+(2*(Integer.parseInt(dataLen,16))))
                if (data =="B80000") {
                    return ServiceStatus(0,"","")
                }
                return ServiceStatus(-2,data,"复位失败")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ServiceStatus(-1,"","复位失败")
    }

    /**
     * 发送APDU指令
     */
    override fun sendApdu(cmd:String, num:Int):ServiceStatus {
        try {
            // num 1 gives head A3 and num 2 gives A7. Any other value leaves the head empty, and
            // pack still adds "00" and a length.
            var head = ""
            if (num == 1) {
                head = "A3"
            } else if (num == 2) {
                head = "A7"
            }
            val tlvCmd = packSingleCmdToTlv(cmd)
            val tmp = pack(head,tlvCmd)
            Log.d(TAG,"TLV 组好的指令：$tmp")
            val tmpResult = sendAndReciveByWX(tmp)
            Log.d(TAG,"--------收到字节长度 :"+ tmpResult.size + " 数据："+UtilTool.bytes2HEX(tmpResult))
            val res = getRecvData(tmpResult)
            Log.d(TAG,"----------收到指令为：$res")
            // The reply carries the same frame flag in its third byte as the request does. "80"
            // means one frame, which is decoded in mode 0.
            val seqStr = res.substring(4,6)
            val multiFlag = seqStr.substring(1,2)
            Log.d(TAG, "包FLAG" + multiFlag)
            if (seqStr == "80"){
                Log.d(TAG, "只有一帧不需要解析")
                val finalResultHexFinal = unpackTTLV(res, 0)
                return ServiceStatus(0, finalResultHexFinal, "success")
            }else{
                val realSeqCount = (seqStr.toInt(16) and 0x7F) + 1
                var finalResultHex = ""
                Log.d(TAG,"多帧需要解析，数量 $realSeqCount")
                for (i in 1..realSeqCount) {
                    Log.d(TAG,"第${i}次解析,循环次数 $realSeqCount")
                    var t:String
                    if (i == realSeqCount) {
                        Log.d(TAG,"最终解析包")
                        t = res.substring((i-1)*200)
                    }else {
                        Log.d(TAG,"第$i 次解析")
                        t = res.substring((i-1)*200,i*200)
                    }
                    Log.d(TAG,"多帧数据$t")
                    var finalResultHex1: String?
                    finalResultHex1 = if (i==1) {
                        unpackTTLV(t, 1)
                    }else{
                        unpackTTLV(t, 2)
                    }
                    Log.d(TAG, "unpack:$finalResultHex1")
                    finalResultHex += finalResultHex1
                }
                return ServiceStatus(0, finalResultHex, "success")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ServiceStatus(-1,"","fail")
    }
    /**
     * Every mode first takes the payload: its length byte is at hex characters 6–8 and the bytes
     * start at character 8. Mode 0 then reads a two-byte length at payload characters 6–10 and
     * steps through two nested tag/length/value layers, cutting each layer to its length. Mode 1
     * skips the same headers but does not cut to the lengths, because the value continues in later
     * frames. Mode 2 returns the payload unchanged.
     */
    private fun unpackTTLV(res: String, multi: Int):String {
        var finalResultHex = ""
        val dataLen = res.substring(6, 8)
        val data =
            res.substring(8, 8 + (2 * (Integer.parseInt(dataLen, 16))))

        //解析TTLV
        Log.d(TAG, "解析包1 $data")

        if (multi == 1) {
            // The lengths read in this branch are only logged. Each substring runs to the end of
            // the frame.
            val TLVHexLen = data.substring(6, 10)
            val TLVLen = DataTypeUtils.getShort(UtilTool.string2Bytes(TLVHexLen)).toInt()
            Log.d(TAG, "数据长度 $TLVLen")
            val TLVHexData = data.substring(10)
            Log.d(TAG, "解析包2 $TLVHexData")
            val TLVHexData1Len = Integer.parseInt(TLVHexData.substring(2, 4), 16)
            Log.d(TAG, "数据长度 $TLVHexData1Len")
            val TLVHexData1 = TLVHexData.substring(4)
            Log.d(TAG, "解析包3 $TLVHexData1")
            val TLVHexData2LenHex = TLVHexData1.substring(2, 4)
            val TLVHexData2Len = Integer.parseInt(TLVHexData2LenHex, 16)
            Log.d(TAG, "数据长度$TLVHexData2Len")
            finalResultHex = TLVHexData1.substring(4)
            Log.d(TAG, "解析包4 $finalResultHex")

        } else if(multi == 2){
            //其他帧
            finalResultHex = data

        }else {
            val TLVHexLen = data.substring(6, 10)
            val TLVLen = DataTypeUtils.getShort(UtilTool.string2Bytes(TLVHexLen)).toInt()
            Log.d(TAG, "数据长度 $TLVLen")
            // Each layer is cut to its stated length, so bytes that follow it are dropped.
            val TLVHexData = data.substring(10, 10 + (2 * TLVLen))
            Log.d(TAG, "解析包2 $TLVHexData")
            val TLVHexData1Len = Integer.parseInt(TLVHexData.substring(2, 4), 16)
            Log.d(TAG, "数据长度 $TLVHexData1Len")
            val TLVHexData1 = TLVHexData.substring(4, 4 + (2 * TLVHexData1Len))
            Log.d(TAG, "解析包3$TLVHexData1")
            val TLVHexData2LenHex = TLVHexData1.substring(2, 4)
            val TLVHexData2Len = Integer.parseInt(TLVHexData2LenHex, 16)
            Log.d(TAG, "数据长度$TLVHexData2Len")
            finalResultHex = TLVHexData1.substring(4, 4 + (2 * TLVHexData2Len))
            Log.d(TAG, "解析包4 $finalResultHex")
        }
        return finalResultHex
    }

    /**
     * 单条命令的封装TLV
     */
    private fun packSingleCmdToTlv(cmd: String): String {
        if (cmd.isNotEmpty()) {
            // For example, "00A40000023F00" is 7 bytes, giving val1 "07" and val2 "09" and the
            // result "8009" + "01" + "07" + cmd. The outer length counts the two inner header
            // bytes plus the command. A single-digit length gets one leading zero, and an empty
            // cmd gives "".
            var val1 = (cmd.length/2).toString(16)
            var val2 = (cmd.length/2 + 2).toString(16)
            if (val1.length == 1) {
                val1 = "0$val1"
            }
            if (val2.length == 1) {
                val2 = "0$val2"
            }
            return "80$val2"+"01"+val1+cmd
        } else {
            Log.e(TAG,"cmd is null")
        }
        return ""
    }
    private fun pack(type: String, data: String): String {
        var s = "00"
        // The body length is written as hex, then padded on the right with zeros to four
        // characters. A 9-byte body gives "09" and then "0900", so for lengths below 256 the
        // length is the first byte and zero is the second.
        val len = (data.length/2).toString(16)
        var dataLen = len
        if (len.length == 1) {
            dataLen = "0$len"
        }
        // For type A5 the "00" separator is left out and the length stays at two characters.
        if ("A5" == type) {
            s = ""
        } else if (dataLen.length < 4) {
            do {
                dataLen = "$dataLen" + "0"
            } while (dataLen.length < 4)
        }

        return type + s + dataLen + data
    }
}
