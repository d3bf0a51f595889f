/*
 * Builds and inspects device ids as byte arrays. A 16-byte id holds a six-byte serial number at
 * bytes 0 to 5, a one-byte role prefix at byte 6 (0 for host, 1 to 6 for modules), and zeros after
 * that. Random generators create six-byte serial numbers and four-byte part numbers that begin
 * with a role prefix. Every isX check reads only byte 6.
 */
package com.ss._913s;

import java.util.Arrays;
import java.util.Random;

public class DeviceIdTools {

    /**
     * Each one-byte prefix serves both as the id byte at index 6 and as the first byte of a part
     * number.
     */
    private static final byte[] Host = new byte[]{0x00};// 主控
    private static final byte[] Module1 = new byte[]{0x01};
    private static final byte[] Module2 = new byte[]{0x02};
    private static final byte[] Module3 = new byte[]{0x03};
    private static final byte[] Module4 = new byte[]{0x04};
    private static final byte[] Module5 = new byte[]{0x05};
    private static final byte[] Module6 = new byte[]{0x06};

    public static byte[] randomSerialNo() {
        // Bytes 0 and 1 are fixed. Byte 2 has a high nibble of 3 and a random low nibble, so a
        // random 0x0A gives 0x3A, with a range of 0x30 to 0x3F. Bytes 3 to 5 take any value from 0
        // to 255.
        byte[] serialNo = new byte[6];
        // A new Random is created on each call.
        Random random = new Random();
        serialNo[0] = (byte) 0x80;
        serialNo[1] = (byte) 0x20;
        serialNo[2] = (byte) (0x30 | random.nextInt(0x10));
        for (int i = 3; i < serialNo.length; i++) {
            serialNo[i] = (byte) random.nextInt(0x100);
        }
        return serialNo;
    }

    private static byte[] randomPartNo(byte[] fixedPart) {
        // copyOf pads the prefix with zeros to four bytes, and the loop then randomises every byte
        // after the prefix. For example, Module2 gives 02 xx xx xx.
        byte[] partNo = Arrays.copyOf(fixedPart, 4);
        Random random = new Random();
        for (int i = fixedPart.length; i < partNo.length; i++) {
            partNo[i] = (byte) random.nextInt(0x100);
        }
        return partNo;
    }

    public static byte[] randomHostPartNo() {
        return randomPartNo(Host);
    }

    public static byte[] randomModule1PartNo() {
        return randomPartNo(Module1);
    }

    public static byte[] randomModule2PartNo() {
        return randomPartNo(Module2);
    }

    public static byte[] randomModule3PartNo() {
        return randomPartNo(Module3);
    }

    public static byte[] randomModule4PartNo() {
        return randomPartNo(Module4);
    }

    public static byte[] randomModule5PartNo() {
        return randomPartNo(Module5);
    }

    public static byte[] randomModule6PartNo() {
        return randomPartNo(Module6);
    }

    public static byte[] getSerialNo(byte[] deviceId) {
        // The serial number is the first six bytes of the id. A shorter id is padded with zeros.
        return Arrays.copyOf(deviceId, 6);
    }

    private static byte[] getPartNoFixedPrefix(byte[] deviceId) {
        // Returns the single byte at index 6. An id of exactly six bytes yields {0} from the zero
        // padding and so counts as host. An id shorter than six bytes throws
        // ArrayIndexOutOfBoundsException.
        return Arrays.copyOfRange(deviceId, 6, 7);
    }

    public static boolean isHost(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Host);
    }

    public static boolean isModule(byte[] deviceId) {
        // Any byte other than 0 counts as a module, including values outside 1 to 6 that no
        // isModuleN method matches.
        return !isHost(deviceId);
    }

    public static boolean isModule1(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Module1);
    }

    public static boolean isModule2(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Module2);
    }

    public static boolean isModule3(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Module3);
    }

    public static boolean isModule4(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Module4);
    }

    public static boolean isModule5(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Module5);
    }

    public static boolean isModule6(byte[] deviceId) {
        return Arrays.equals(getPartNoFixedPrefix(deviceId), Module6);
    }

    public static byte[] getDeviceIdForHost(byte[] serialNo) {
        // copyOf truncates or zero-pads the serial number to 16 bytes, and byte 6 is then
        // overwritten with the prefix. For example, 80 20 3A b3 b4 b5 becomes 80 20 3A b3 b4 b5 00
        // followed by nine zeros. A serial number longer than six bytes loses its own byte 6.
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Host, 0, deviceId, 6, 1);
        return deviceId;
    }

    public static byte[] getDeviceIdForModule1(byte[] serialNo) {
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Module1, 0, deviceId, 6, 1);
        return deviceId;
    }

    public static byte[] getDeviceIdForModule2(byte[] serialNo) {
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Module2, 0, deviceId, 6, 1);
        return deviceId;
    }

    public static byte[] getDeviceIdForModule3(byte[] serialNo) {
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Module3, 0, deviceId, 6, 1);
        return deviceId;
    }

    public static byte[] getDeviceIdForModule4(byte[] serialNo) {
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Module4, 0, deviceId, 6, 1);
        return deviceId;
    }

    public static byte[] getDeviceIdForModule5(byte[] serialNo) {
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Module5, 0, deviceId, 6, 1);
        return deviceId;
    }

    /**
     * The layout is the same with prefix 0x06, so isModule6 and isModule return true for the
     * result, and isHost returns false.
     */
    public static byte[] getDeviceIdForModule6(byte[] serialNo) {
        byte[] deviceId = Arrays.copyOf(serialNo, 16);
        System.arraycopy(Module6, 0, deviceId, 6, 1);
        return deviceId;
    }

}
