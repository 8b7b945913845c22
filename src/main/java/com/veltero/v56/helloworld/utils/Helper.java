package com.veltero.v56.helloworld.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Helper {
    // The 4 bytes of the IEEE 754 float, little-endian like the clock's seconds.
    public static byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    public static float byteArray2Float(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }
}
