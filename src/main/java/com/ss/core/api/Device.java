/*
 * Holds what is known about one device: a name, a byte-array id, a type byte and the extension
 * servers from a self-report. The id alone decides equality. This lets sets of devices, and the
 * code that builds their keys from the id, treat a device whose type or servers change as the same
 * entry.
 */
package com.ss.core.api;

import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.frame.FrameUtils;

import java.io.Serializable;
import java.util.Arrays;

public class Device implements Serializable {
    public static final byte[] ALL_DEVICE_ID = new byte[16];
    /**
     * Values for deviceType; DeviceScan also passes HOST in its discovery broadcast.
     */
    public static final byte HOST = 0;
    public static final byte MODULE = 1;
    private final String name;
    private final byte[] deviceId;
    private final byte deviceType;
    private final ReportSelfMsg2.ExtServer[] extServers;

    public Device(String name, byte[] deviceId, byte deviceType) {
        // Defaults to an empty array, not null, so getExtServers and toString work on devices
        // built without servers.
        this(name, deviceId, deviceType, new ReportSelfMsg2.ExtServer[0]);
    }

    public Device(String name, byte[] deviceId, byte deviceType, ReportSelfMsg2.ExtServer[] extServers) {
        this.name = name;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.extServers = extServers;
    }

    public String getName() {
        return name;
    }

    public byte[] getDeviceId() {
        return deviceId;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public ReportSelfMsg2.ExtServer[] getExtServers() {
        return extServers;
    }

    @Override
    public String toString() {
        return "Device{" +
                "name='" + name + '\'' +
                ", deviceId=0x" + FrameUtils.toHex(deviceId) +
                ", deviceType=" + deviceType +
                ", extServers=" + Arrays.toString(extServers) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        // Only the id bytes are compared, so name, type and extServers never affect equality.
        return Arrays.equals(deviceId, device.deviceId);
    }
}
