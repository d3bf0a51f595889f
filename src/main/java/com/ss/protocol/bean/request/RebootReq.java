/*
 * Reboot request with no payload. The parsing constructor accepts only Cmd.Reboot. The building
 * constructor sends empty data with the caller's index and device ids.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;

import java.text.ParseException;
import java.util.Arrays;

public class RebootReq extends Request {


    public RebootReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.Reboot.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
    }

    public RebootReq(byte[] srcDeviceId, byte[] destDeviceId, byte index) {
        super(new byte[0], index, Cmd.Reboot, srcDeviceId, destDeviceId);

    }


}
