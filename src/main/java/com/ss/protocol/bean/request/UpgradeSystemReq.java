/*
 * System upgrade request that shares the same layout as the firmware upgrade: one state byte, then
 * an unsigned 16-bit length, then that many FTP path bytes. Parsing accepts only Cmd.UpgradeSystem
 * and reads the fields in that order. Building writes them with the caller's index.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class UpgradeSystemReq extends Request {

    /**
     * The state value for starting a system upgrade. Neither constructor checks upgradeState
     * against it.
     */
    public static final byte STATE_START = 1;

    private final byte upgradeState;
    private final byte[] ftpPath;


    public UpgradeSystemReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.UpgradeSystem.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        upgradeState = frameParser.getByte();
        // The path length comes from the preceding unsigned short. The path is stored as undecoded
        // bytes, so a zero length gives an empty array.
        ftpPath = frameParser.getByte(frameParser.getUShort());
    }

    public UpgradeSystemReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte upgradeState, byte[] ftpPath) {
        super(new FrameBuilder().putByte(upgradeState)
                .putUShort(ftpPath.length)
                .putByte(ftpPath, ftpPath.length)
                .toBytes(), index, Cmd.UpgradeSystem, srcDeviceId, destDeviceId);

        this.upgradeState = upgradeState;
        this.ftpPath = ftpPath;

    }

    public byte getUpgradeState() {
        return upgradeState;
    }

    public byte[] getFtpPath() {
        return ftpPath;
    }

    @Override
    public String toString() {
        return "UpgradeSystemReq{" +
                "upgradeState=" + upgradeState +
                ", ftpPath=" + Arrays.toString(ftpPath) +
                '}';
    }
}
