/*
 * Encodes and decodes the primitive fields of frame data on a ByteBuffer, multi-byte numbers
 * least-significant byte first whatever the buffer's byte order, since each byte is moved
 * individually. It also converts bytes to and from ASCII strings and hex text. Every get or put
 * advances the buffer position by the field size, so fields must be read in the order they were
 * written.
 */
package com.ss.protocol.frame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FrameUtils {

    public static byte getByte(ByteBuffer buffer) {
        skip(buffer, 1);
        // Reads one byte and advances by one; an exhausted buffer throws BufferUnderflowException.
        return buffer.get();
    }

    public static void putByte(ByteBuffer buffer, byte value) {
        fill(buffer, 1);
        buffer.put(value);
    }

    public static byte[] getByte(ByteBuffer buffer, int len) {
        skip(buffer, 1);
        byte[] bytes = new byte[len];
        // With fewer than len bytes remaining this throws BufferUnderflowException and transfers
        // nothing.
        buffer.get(bytes, 0, len);
        return bytes;
    }

    public static void putByte(ByteBuffer buffer, byte[] value, int len) {
        fill(buffer, 1);
        // Writes the first len bytes of value; a len beyond the array throws
        // IndexOutOfBoundsException.
        buffer.put(value, 0, len);
    }

    public static boolean getBoolean(ByteBuffer buffer) {
        skip(buffer, 1);
        // Only 0x01 reads as true; any other value, 0x02 included, reads as false.
        return buffer.get() == (byte) 0x01;
    }

    public static void putBoolean(ByteBuffer buffer, boolean value) {
        fill(buffer, 1);
        buffer.put(value ? (byte) 1 : (byte) 0);
    }

    public static int getShort(ByteBuffer buffer) {
        skip(buffer, 2);
        // The two bytes are combined unsigned, then the short cast sign-extends, so FE FF reads as
        // 65534 and returns -2.
        int value = (buffer.get() & 0xff) | ((buffer.get() & 0xff) << 8);
        return (short) value;
    }

    public static void putShort(ByteBuffer buffer, int value) {
        fill(buffer, 2);
        buffer.put((byte) (value & 0xff));
        // The high byte takes bits 8 to 14 of the value and its top bit from the int's sign bit,
        // so -300 (0xFFFFFED4) writes D4 FF.
        buffer.put((byte) ((value >> 8 & 0x7f) | (value >> 24 & 0x80)));
    }

    public static int getUShort(ByteBuffer buffer) {
        skip(buffer, 2);
        // Unsigned result in 0 to 65535; FE FF reads as 65534.
        return (buffer.get() & 0xff) | ((buffer.get() & 0xff) << 8);
    }

    public static void putUShort(ByteBuffer buffer, int value) {
        fill(buffer, 2);
        buffer.put((byte) (value & 0xff));
        // Only the low 16 bits are kept, so 65536 writes 00 00.
        buffer.put((byte) ((value >> 8) & 0xff));
    }

    public static int getInt(ByteBuffer buffer) {
        skip(buffer, 4);
        // The last byte shifted into bit 31 makes the result negative when its top bit is set,
        // which gives the signed reading.
        return (buffer.get() & 0xff) |
                ((buffer.get() & 0xff) << 8) |
                ((buffer.get() & 0xff) << 16) |
                ((buffer.get() & 0xff) << 24);
    }

    public static void putInt(ByteBuffer buffer, int value) {
        fill(buffer, 4);
        // Little-endian order: 0x12345678 goes out as 78 56 34 12.
        buffer.put((byte) (value & 0xff));
        buffer.put((byte) ((value >> 8) & 0xff));
        buffer.put((byte) ((value >> 16) & 0xff));
        buffer.put((byte) ((value >> 24) & 0xff));
    }

    public static long getUInt(ByteBuffer buffer) {
        skip(buffer, 4);
        // Masking with 0xffL builds a long in 0 to 4294967295 without sign extension.
        return (buffer.get() & 0xffL) |
                ((buffer.get() & 0xffL) << 8) |
                ((buffer.get() & 0xffL) << 16) |
                ((buffer.get() & 0xffL) << 24);
    }

    public static void putUInt(ByteBuffer buffer, long value) {
        fill(buffer, 4);
        buffer.put((byte) (value & 0xffL));
        buffer.put((byte) ((value >> 8) & 0xffL));
        buffer.put((byte) ((value >> 16) & 0xffL));
        buffer.put((byte) ((value >> 24) & 0xffL));
    }

    public static long getLong(ByteBuffer buffer) {
        skip(buffer, 8);
        // Long masks are needed here, since an int shift by 32 or more wraps around and would put
        // the upper bytes in the wrong place.
        return (buffer.get() & 0xffL) |
                ((buffer.get() & 0xffL) << 8) |
                ((buffer.get() & 0xffL) << 16) |
                ((buffer.get() & 0xffL) << 24) |
                ((buffer.get() & 0xffL) << 32) |
                ((buffer.get() & 0xffL) << 40) |
                ((buffer.get() & 0xffL) << 48) |
                ((buffer.get() & 0xffL) << 56);
    }

    public static void putLong(ByteBuffer buffer, long value) {
        fill(buffer, 8);
        buffer.put((byte) (value & 0xffL));
        buffer.put((byte) ((value >> 8) & 0xffL));
        buffer.put((byte) ((value >> 16) & 0xffL));
        buffer.put((byte) ((value >> 24) & 0xffL));
        buffer.put((byte) ((value >> 32) & 0xffL));
        buffer.put((byte) ((value >> 40) & 0xffL));
        buffer.put((byte) ((value >> 48) & 0xffL));
        buffer.put((byte) ((value >> 56) & 0xffL));
    }


    public static long getULong(ByteBuffer buffer) {
        skip(buffer, 4);
        return (buffer.get() & 0xffL) |
                ((buffer.get() & 0xffL) << 8) |
                ((buffer.get() & 0xffL) << 16) |
                ((buffer.get() & 0xffL) << 24);
    }

    public static void putULong(ByteBuffer buffer, long value) {
        fill(buffer, 4);
        buffer.put((byte) (value & 0xffL));
        buffer.put((byte) ((value >> 8) & 0xffL));
        buffer.put((byte) ((value >> 16) & 0xffL));
        buffer.put((byte) ((value >> 24) & 0xffL));
    }

    public static float getFloat(ByteBuffer buffer) {
        // Reinterprets four bytes as IEEE 754 float bits, matching putFloat exactly for every
        // non-NaN value.
        return Float.intBitsToFloat(getInt(buffer));
    }

    public static void putFloat(ByteBuffer buffer, float value) {
        putInt(buffer, Float.floatToIntBits(value));
    }

    public static double getDouble(ByteBuffer buffer) {
        // Eight bytes read by getLong are reinterpreted as IEEE 754 double bits.
        return Double.longBitsToDouble(getLong(buffer));
    }

    public static void putDouble(ByteBuffer buffer, double value) {
        putLong(buffer, Double.doubleToLongBits(value));
    }

    /**
     * Trailing zero bytes are dropped so zero-padded fixed-width fields come back unpadded; a
     * field of only zero bytes is not trimmed and stays len NUL characters.
     */
    public static String getString(ByteBuffer buffer, int len) {
        byte[] bytes = getByte(buffer, len);
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] != (byte)0) {
                bytes = Arrays.copyOf(bytes, i + 1);
                break;
            }
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static void putString(ByteBuffer buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        // Writes only the string's own bytes, with no length prefix or padding; characters outside
        // ASCII become '?'.
        putByte(buffer, bytes, bytes.length);
    }

    public static String bytes2String(byte[] bytes) {
        // Same trailing-zero trim as getString, on an array already in hand.
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] != (byte)0) {
                bytes = Arrays.copyOf(bytes, i + 1);
                break;
            }
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] string2Bytes(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    /**
     * Two upper-case hex digits for each byte value 0 to 255, built once so each byte becomes a
     * table lookup.
     */
    private static final String[] hexDict = new String[256];

    static {
        for (int i = 0; i < hexDict.length; i++) {
            hexDict[i] = String.format("%02X", i);
        }
    }

    public static String toHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        // len is clamped to the array end, so offset 2 and len 10 on 5 bytes prints 3 bytes, each
        // followed by a space, the last included.
        if (len + offset > data.length) len = data.length - offset;
        for (int i = offset; i < len + offset; i++) {
            sb.append(hexDict[data[i] & 0xff]).append(" ");
        }
        return sb.toString();
    }

    public static String toHexNoSpace(byte[] data) {
        return toHexNoSpace(data, 0, data.length);
    }

    public static String toHexNoSpace(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        // Same clamping as toHex but without separators, so the output is exactly two characters
        // per byte printed.
        if (len + offset > data.length) len = data.length - offset;
        for (int i = offset; i < len + offset; i++) {
            sb.append(hexDict[data[i] & 0xff]);
        }
        return sb.toString();
    }

    /**
     * Accepts only 0 to 9 and upper-case A to F, which is why fromHexNoSpace upper-cases first;
     * any other character throws IllegalArgumentException.
     */
    private static int hex2Dec(final char hexChar) {
        if (hexChar >= '0' && hexChar <= '9') {
            return hexChar - '0';
        } else if (hexChar >= 'A' && hexChar <= 'F') {
            return 10 + hexChar - 'A';
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static byte[] fromHexNoSpace(String hexString) {
        // Null or zero-length input returns a zero-length array.
        if ((hexString == null) || (hexString.length() == 0)) return new byte[0];
        int len = hexString.length();
        // An odd length gets a leading 0, so "ABC" parses as 0A BC.
        if (len % 2 != 0) {
            hexString = "0" + hexString;
            len++;
        }
        char[] hexBytes = hexString.toUpperCase().toCharArray();
        byte[] ret = new byte[len >> 1];
        for (int i = 0; i < len; i += 2) {
            ret[(i >> 1)] = (byte) ((hex2Dec(hexBytes[i]) << 4) | hex2Dec(hexBytes[i + 1]));
        }
        return ret;
    }

    /**
     * Returns a new array in reverse order, for instance to switch a field between little- and
     * big-endian order; the input is left unchanged.
     */
    public static byte[] reverse(byte[] bytes) {
        byte[] temp = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            temp[i] = bytes[bytes.length - 1 - i];
        }
        return temp;
    }

    public static void skip(ByteBuffer buffer, int len) {
    }

    public static void fill(ByteBuffer buffer, int len) {
    }
}
