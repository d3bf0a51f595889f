/*
 * Firmware-info request that has no data of its own. Parsing only confirms that the command is
 * Cmd.FirmwareInfo. Building sends an empty data array with the caller's index and device ids.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;

import java.text.ParseException;
import java.util.Arrays;

public class FirmwareInfoReq extends Request {


    public FirmwareInfoReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.FirmwareInfo.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
    }

    public FirmwareInfoReq(byte[] srcDeviceId, byte[] destDeviceId, byte index) {
        super(new byte[0], index, Cmd.FirmwareInfo, srcDeviceId, destDeviceId);

    }


}
