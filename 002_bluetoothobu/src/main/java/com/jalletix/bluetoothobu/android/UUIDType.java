/*
 * Bluetooth UUID constants, each parsed once from a fixed string when the class first loads. The
 * class is final and has only static fields, so callers read the constants directly and never
 * create an instance. SERVICE_UUIDS gathers UUID_9 alone into an array.
 */
package com.jalletix.bluetoothobu.android;

import java.util.UUID;

public final class UUIDType {
    //OBU 常用蓝牙 UUID
    public static final UUID UUID_1 = UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_2 = UUID.fromString("013784cf-f7e3-55b4-6c4c-9fd140100a16");
    public static final UUID UUID_3 = UUID.fromString("003784cf-f7e3-55b4-6c4c-9fd140100a16");
    public static final UUID UUID_4 = UUID.fromString("1193439d-c7cf-4494-83ce-7dc7079c7b3f");
    public static final UUID UUID_5 = UUID.fromString("b80ef097-5332-482a-a0bb-795402319a2f");
    public static final UUID UUID_6 = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString accepts upper- or lower-case hex and UUID.equals compares numeric value, so
     * this upper-case spelling matches the same value written in lower case; UUID_7 and UUID_12 to
     * UUID_18 differ only in the last hex digit.
     */
    public static final UUID UUID_7 = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");
    public static final UUID UUID_8 = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID UUID_9 = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_10 = UUID.fromString("0055AABB-0000-1000-8000-00805f9b3434");
    public static final UUID UUID_11 = UUID.fromString("75c11303-82fe-44aa-9aa9-4c7ebf639f17");

    public static final UUID UUID_12 = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129601");
    public static final UUID UUID_13 = UUID.fromString("d44bc439-abfd-45a2-b575-925416129602");
    public static final UUID UUID_14 = UUID.fromString("d44bc439-abfd-45a2-b575-925416129603");
    public static final UUID UUID_15 = UUID.fromString("d44bc439-abfd-45a2-b575-925416129604");
    public static final UUID UUID_16 = UUID.fromString("d44bc439-abfd-45a2-b575-925416129605");
    public static final UUID UUID_17 = UUID.fromString("d44bc439-abfd-45a2-b575-925416129606");
    public static final UUID UUID_18 = UUID.fromString("d44bc439-abfd-45a2-b575-925416129607");

    /**
     * final fixes only the array reference; its single element can still be overwritten, and the
     * change would be seen by every reader.
     */
    public static final UUID[] SERVICE_UUIDS = new UUID[]{UUID_9}; //自定义服务 SERVICE

}
