/*
 * Static helpers that convert between Java primitives and raw bytes in either byte order, between
 * byte arrays and uppercase hex text, and that format small numbers and the current time. Readers
 * take a source array and offset and combine a fixed count of bytes. Writers store into a
 * caller-supplied array at an offset, so the caller must leave room for 2, 4 or 8 bytes or an
 * ArrayIndexOutOfBoundsException follows. The float and double helpers reuse the integer ones on
 * the IEEE bit pattern, and both hex writers share one digit table.
 */
package com.garbebex.obusdkguizhou.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class UtilTool {

    public static long bytes2longLE(byte[] data, int off) {
        long r = 0;
        for (int i = 0; i < 8; i++)
            r += (long) (data[off + i] & 0xff) << (8 * i);
        return r;
    }

    public static long bytes2longBE(byte[] data, int off) {
        long r = 0;
        for (int i = 0; i < 8; i++)
            r += (long) (data[off + i] & 0xff) << (8 * (7 - i));
        return r;
    }

    public static int bytes2intLE(byte[] data, int off) {
        int r = 0;
        for (int i = 0; i < 4; i++)
            r += (data[off + i] & 0xff) << (8 * i);
        return r;
    }

    public static int bytes2intBE(byte[] data, int off) {
        int r = 0;
        for (int i = 0; i < 4; i++)
            r += (data[off + i] & 0xff) << (8 * (3 - i));
        return r;
    }

    public static short bytes2shortLE(byte[] data, int off) {
        short r = 0;
        for (int i = 0; i < 2; i++)
            r += (data[off + i] & 0xff) << (8 * i);
        return r;
    }

    public static short bytes2shortBE(byte[] data, int off) {
        short r = 0;
        for (int i = 0; i < 2; i++)
            r += (data[off + i] & 0xff) << (8 * (1 - i));
        return r;
    }

    public static void long2bytesBE(long val, byte[] data, int off) {
        for (int i = 0; i < 8; i++)
            data[off + 7 - i] = (byte) (val >>> (i * 8));
    }

    public static void long2bytesLE(long val, byte[] data, int off) {
        for (int i = 0; i < 8; i++)
            data[off + i] = (byte) (val >>> (i * 8));
    }

    public static void int2bytesBE(int val, byte[] data, int off) {
        for (int i = 0; i < 4; i++)
            data[off + 3 - i] = (byte) (val >>> (i * 8));
    }

    public static void int2bytesLE(int val, byte[] data, int off) {
        for (int i = 0; i < 4; i++)
            data[off + i] = (byte) (val >>> (i * 8));
    }

    public static void short2bytesBE(short val, byte[] data, int off) {
        // val is widened to int before shifting, but only its low 16 bits reach the two bytes
        // written.
        for (int i = 0; i < 2; i++)
            data[off + 1 - i] = (byte) (val >>> (i * 8));
    }

    public static void double2bytes(double val, byte[] data, int off) {
        // The IEEE bits are written big-endian, the same layout that long2bytesBE produces.
        long temp = Double.doubleToLongBits(val);
        for (int i = 0; i < 8; i++)
            data[off + 7 - i] = (byte)(temp >>> (i * 8));
    }

    public static void float2bytesBE(float val, byte[] data, int off) {
        int temp = Float.floatToIntBits(val);
        int2bytesBE(temp, data, off);
    }
    public static void float2bytesLE(float val, byte[] data, int off) {
        int temp = Float.floatToIntBits(val);
        int2bytesLE(temp, data, off);
    }

    public static float bytes2FloatBE(byte[] data, int off) {
        int intBits = bytes2intBE(data, off);
        return Float.intBitsToFloat(intBits);
    }

    public static float bytes2FloatLE(byte[] data, int off) {
        int intBits = bytes2intLE(data, off);
        return Float.intBitsToFloat(intBits);
    }

    /**
     * Allocating big-endian form; bytes2doubleBE reads the result back.
     */
    public static byte[] double2bytes(double val) {
        long temp = Double.doubleToLongBits(val);
        byte[] data = new byte[8];
        long2bytesBE(temp, data, 0);
        return data;
    }

    public static double bytes2doubleLE(byte[] data, int off) {
        long temp = bytes2longLE(data, off);
        return Double.longBitsToDouble(temp);
    }

    public static double bytes2doubleBE(byte[] data, int off) {
        long temp = bytes2longBE(data, off);
        return Double.longBitsToDouble(temp);
    }

    public static byte[] string2Bytes(String data) {
        // Two hex characters make one byte and an odd trailing character is dropped: "FE01" gives
        // {0xFE, 0x01}, the cast storing 254 as -2; a non-hex pair makes parseInt throw
        // NumberFormatException.
        int len = data.length()/2;
        byte[] dataByte = new byte[len];
        for (int i = 0; i < len; i++) {
            dataByte[i] = (byte)Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }
        return dataByte;
    }

    /**
     * Uppercase digits, so every hex string built here is uppercase.
     */
    private final static char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A','B', 'C', 'D', 'E', 'F'};

    public static String bytes2HEX(byte[] data, int offset, int len) {
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = offset; i < offset + len; i++) {
                // The & 0x0f is needed because a negative byte sign-extends: 0xFE >> 4 is -1,
                // masked to 15 gives 'F', and the low nibble 14 gives 'E'.
                sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
            }
            return sb.toString();
        } else {
            throw new IllegalArgumentException("data is null");
        }
    }

    public static String bytes2HEX(byte[] data) {
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
            }
            return sb.toString();
        } else {
            throw new IllegalArgumentException("data is null");
        }
    }

    /**
     * Builds hex digits by repeated division for non-negative d: 255 gives 15 ('F') twice, so
     * "FF"; 10 gives "A", then padded to "0A"; 0 gives "00".
     */
    public static String IntToHex(int d) {
        int m = 0;
        StringBuilder sResult = new StringBuilder();
        if (d == 0) {
            sResult = new StringBuilder("0");
        } else {
            while (d != 0) {
                m = d % 16;
                d = (d - d % 16) / 16;
                if (m < 10)
                    sResult.insert(0, (char)(m + 48));
                else
                    sResult.insert(0, (char)(m + 65 - 10));
            }
        }
        // Only single-digit results are padded, so 256 stays "100".
        if (sResult.length() == 1) {
            sResult.insert(0, "0");
        }
        return sResult.toString();
    }

    /**
     * Strips only leading and trailing '\n', not '\r' or spaces; an empty string returns "".
     */
    public static String trimNewLine(String str) {
        int i = 0;
        while (i < str.length() && str.charAt(i) == '\n')
            i++;
        int j = str.length() - 1;
        while (j >= 0 && str.charAt(j) == '\n')
            j--;
        return str.substring(i, j + 1);
    }

    public static String getTime() {
        // A new formatter on each call, using the default locale and, through Calendar, the
        // default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(Calendar.getInstance().getTime());
    }

    /**
     * Packs a decimal value 0 to 99 as BCD: 45 becomes 4*16 + 5 = 0x45; 99 gives the bits 0x99,
     * which a byte holds as -103.
     */
    public static byte dec2Hex(byte dec) {
        byte temp;
        temp = (byte) (dec % 10);
        temp += (dec / 10) * 16;
        return temp;
    }
}
