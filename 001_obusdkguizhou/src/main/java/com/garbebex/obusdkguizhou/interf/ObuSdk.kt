/*
 * Declares a Bluetooth device SDK contract. Connecting, resetting and sending a command string
 * each return a ServiceStatus, while disconnect returns nothing.
 */
package com.garbebex.obusdkguizhou.interf

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.garbebex.obusdkguizhou.impl.ServiceStatus

/**
 * Both reset and sendApdu take an Int num beside their other input.
 */
interface ObuSdk {
    /**
     * 获取单例
     */
    fun getInstance(context: Context): ObuSdk

    /**
     * 连接设备
     */
    fun connectDevice(bluetoothDevice: BluetoothDevice): ServiceStatus

    /**
     * 关闭连接
     */
    fun disconnect()

    /**
     * 复位
     */
    fun reset(num: Int): ServiceStatus

    /**
     * 发送指令
     */
    fun sendApdu(cmd: String, num: Int): ServiceStatus

}
