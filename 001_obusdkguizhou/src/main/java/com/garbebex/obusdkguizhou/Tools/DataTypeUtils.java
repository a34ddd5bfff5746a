package com.garbebex.obusdkguizhou.Tools;

/**
 * Reads the fields of an OBU answer. Lengths come low byte first, the order in which
 * ObuSdkImpl.pack writes them: 0B 00 is 11.
 */
public final class DataTypeUtils {

    public static short getShort(byte[] data) {
        return UtilTool.bytes2shortLE(data, 0);
    }
}
