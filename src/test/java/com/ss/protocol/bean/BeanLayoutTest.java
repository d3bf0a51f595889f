/*
 * Each test builds a message bean from its fields, serializes it with getBytes, and parses those
 * bytes back with the bean's byte-array constructor, then checks that the fields survive. Some
 * tests also pin exact byte positions in getData, where a layout has fixed-size fields, a length
 * prefix or a byte placed between floats. UploadFileReq is expected to reject a bad data range
 * with IllegalArgumentException when it is constructed. A bean given a frame for another command
 * is expected to fail with ParseException. SRC and DEST are the 16-byte ids shared by every test
 * that takes byte ids.
 */
package com.ss.protocol.bean;

import com.ss._913s.protocol.bean.message.CalibrationStateMsg;
import com.ss._913s.protocol.bean.message.InclinationMeasureStateMsg;
import com.ss._913s.protocol.bean.message.MainPinMeasureStateMsg;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.bean.request.CmdReq;
import com.ss.protocol.bean.request.UploadFileReq;
import com.ss.wmv.protocol.bean.message.VoltageMsg;
import com.ss.wmv.protocol.bean.request.WifiConfigReq;
import com.ss.wmv.protocol.bean.response.CallResp;
import com.ss.wmv.protocol.bean.response.GetInfoResp;
import com.ss.wmv.protocol.bean.response.GetStateResp;
import com.ss.wmv.protocol.bean.response.GetVoltageResp;
import com.ss.wmv.protocol.bean.response.WifiConfigResp;
import org.junit.Test;

import java.text.ParseException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The message beans whose layout has a variable part or an order of its own: built, then decoded. */
public class BeanLayoutTest {
    /**
     * Arrays.copyOf pads with zeros, so each id is one marker byte followed by fifteen zero bytes.
     */
    private static final byte[] SRC = Arrays.copyOf(new byte[]{1}, 16);
    private static final byte[] DEST = Arrays.copyOf(new byte[]{2}, 16);

    @Test
    public void reportSelfMsg2CarriesItsServerList() throws ParseException {
        // The server list has a variable length, so the decoded array having two entries shows the
        // count is carried in the bytes.
        ReportSelfMsg2 decoded = new ReportSelfMsg2(new ReportSelfMsg2(SRC, DEST, (byte) 1, new ReportSelfMsg2.ExtServer[]{
                new ReportSelfMsg2.ExtServer("com.ss.common", (byte) 1, "", 55556, (byte) 2),
                new ReportSelfMsg2.ExtServer("转发", (byte) 3, "192.168.43.7", 44445, (byte) 1)}).getBytes());
        assertEquals(1, decoded.getDeviceType());
        assertEquals(2, decoded.getExtServers().length);
        assertEquals("ExtServer{packageName='com.ss.common', serverType=1, host='0.0.0.0', post=55556, transportProtocol=2}",
                decoded.getExtServers()[0].toString());
        // A non-ASCII package name has to come back unchanged, so the name encoding must cope with
        // multibyte characters.
        assertEquals("ExtServer{packageName='转发', serverType=3, host='192.168.43.7', post=44445, transportProtocol=1}",
                decoded.getExtServers()[1].toString());
    }

    /**
     * File size and MD5 stay fixed and only the range and the data vary. The test passes only if
     * the constructor itself throws, before getBytes is ever called.
     */
    private static void assertInvalidUpload(long start, long end, byte[] data) {
        try {
            new UploadFileReq(SRC, DEST, (byte) 0, new byte[16], 1000, start, end, data);
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            // the range is checked
        }
    }

    @Test
    public void uploadFileReqCarriesADataRange() throws ParseException {
        byte[] md5 = new byte[16];
        Arrays.fill(md5, (byte) 0x5A);
        // 3000000000 is larger than Integer.MAX_VALUE (2147483647), so it only comes back intact
        // if the size is not read as a signed 32-bit int.
        UploadFileReq decoded = new UploadFileReq(new UploadFileReq(SRC, DEST, (byte) 0, md5, 3000000000L, 400, 403, new byte[]{7, 8, 9}).getBytes());
        assertArrayEquals(md5, decoded.getFileMD5());
        assertEquals(3000000000L, decoded.getFileSize());
        assertEquals(400, decoded.getStartPosition());
        // 403 - 400 = 3, which matches the three data bytes, so the end position is one past the
        // last byte.
        assertEquals(403, decoded.getEndPosition());
        assertArrayEquals(new byte[]{7, 8, 9}, decoded.getFileData());
        // An empty range is expected to be rejected: 403 - 403 = 0 with no data.
        assertInvalidUpload(403, 403, new byte[0]);
        // 404 - 400 = 4 does not match the 3 bytes of data.
        assertInvalidUpload(400, 404, new byte[]{7, 8, 9});
        // The start is negative, and this case is rejected even though 2 - (-1) = 3 matches the
        // data length.
        assertInvalidUpload(-1, 2, new byte[]{7, 8, 9});
    }

    @Test
    public void cmdReqCarriesALengthPrefixedPayload() throws ParseException {
        // 300 does not fit in one byte, so both bytes of the length prefix are exercised.
        byte[] payload = new byte[300];
        Arrays.fill(payload, (byte) 0x33);
        CmdReq built = new CmdReq(SRC, DEST, (byte) 0, new byte[]{0x10, 0x20}, payload);
        // Two command bytes, then the length 300 = 0x012C, low byte first.
        assertArrayEquals(new byte[]{0x10, 0x20, 0x2C, 0x01}, Arrays.copyOf(built.getData(), 4));
        // Parsing splits the data back into the two command bytes and the payload, using the
        // length prefix to find where the payload ends.
        CmdReq decoded = new CmdReq(built.getBytes());
        assertArrayEquals(new byte[]{0x10, 0x20}, decoded.getExtCmd());
        assertArrayEquals(payload, decoded.getExtData());
    }

    @Test
    public void wifiConfigReqHasFixedSizeFields() throws ParseException {
        WifiConfigReq built = new WifiConfigReq((byte) 1, "SN0000000000002", "SN9999999999999", "热点-SSID", "12345678", "192.168.4.2", 44445);
        // 16 + 16 + 32 + 16 + 16 = 96 bytes of fields, plus 2 for the port, gives 98. 44445 =
        // 0xAD9D, so byte 96 is 0x9D and byte 97 is 0xAD. Both are negative as Java bytes, which
        // is why each is masked with 0xff before the shift.
        assertEquals(98, built.getData().length);
        // The port sits after 16 + 16 + 32 + 16 + 16 bytes, low byte first.
        assertEquals(44445, (built.getData()[96] & 0xff) | (built.getData()[97] & 0xff) << 8);
        WifiConfigReq decoded = new WifiConfigReq(built.getBytes());
        assertEquals("SN0000000000002", decoded.getDeviceSerialNo());
        assertEquals("SN9999999999999", decoded.getHostSerialNo());
        // A non-ASCII SSID inside a fixed-size field must decode to exactly the input, with none
        // of the field's unused bytes in the string.
        assertEquals("热点-SSID", decoded.getSsid());
        assertEquals("12345678", decoded.getPassword());
        assertEquals("192.168.4.2", decoded.getHost());
        assertEquals(44445, decoded.getPort());
    }

    @Test
    public void wmvAnswersBuiltFromSerialsKeepHostAndDevice() throws ParseException {
        String host = "SN9999999999999";
        String device = "SN0000000000002";
        // These answers are built from serial-number strings instead of byte ids, and are checked
        // only for the host and device serials.
        VoltageMsg voltage = new VoltageMsg(new VoltageMsg(host, device, 11.5f, 42f, (byte) 1).getBytes());
        // A single compare covers both serials and their order: the two serials differ, so a
        // swapped pair gives a different concatenation.
        assertEquals(host + device, voltage.getHostSerialNo() + voltage.getDeviceSerialNo());
        CallResp call = new CallResp(new CallResp(host, device, (byte) 0).getBytes());
        assertEquals(host + device, call.getHostSerialNo() + call.getDeviceSerialNo());
        WifiConfigResp wifi = new WifiConfigResp(new WifiConfigResp(host, device, (byte) 0).getBytes());
        assertEquals(host + device, wifi.getHostSerialNo() + wifi.getDeviceSerialNo());
        GetInfoResp info = new GetInfoResp(new GetInfoResp(host, device, (byte) 0, "V2.3.4", "P9").getBytes());
        assertEquals(host + device, info.getHostSerialNo() + info.getDeviceSerialNo());
        GetStateResp state = new GetStateResp(new GetStateResp(host, device, (byte) 0, (byte) 2, (byte) 3).getBytes());
        assertEquals(host + device, state.getHostSerialNo() + state.getDeviceSerialNo());
        GetVoltageResp battery = new GetVoltageResp(new GetVoltageResp(host, device, (byte) 0, 11.5f, 42f).getBytes());
        assertEquals(host + device, battery.getHostSerialNo() + battery.getDeviceSerialNo());
    }

    @Test
    public void mainPinStateHasItsByteBetweenFloats() throws ParseException {
        MainPinMeasureStateMsg built = new MainPinMeasureStateMsg(SRC, DEST, 1.5f, -2.25f, 3f, 4f, (byte) 7, -6.65f);
        // Four floats (16 bytes), one state byte and one more float (4 bytes) give 21. The byte at
        // index 16 is the one right after the fourth float.
        assertEquals(21, built.getData().length);
        assertEquals(7, built.getData()[16]);
        MainPinMeasureStateMsg decoded = new MainPinMeasureStateMsg(built.getBytes());
        // A delta of 0 works because each float is written and read back bit for bit; -6.65f is
        // not exact in binary, but it still compares equal to the same literal.
        assertEquals(1.5f, decoded.getValue_SAI_LF(), 0);
        assertEquals(-2.25f, decoded.getValue_SAI_RF(), 0);
        assertEquals(3f, decoded.getValue_CASTER_LF(), 0);
        assertEquals(4f, decoded.getValue_CASTER_RF(), 0);
        assertEquals(7, decoded.getStateCode());
        assertEquals(-6.65f, decoded.getAngle(), 0);
    }

    @Test
    public void inclinationStateHas34FloatsThenTwoCodes() throws ParseException {
        // Each float argument equals its position, so every getter's expected value shows which
        // slot it reads.
        InclinationMeasureStateMsg decoded = new InclinationMeasureStateMsg(new InclinationMeasureStateMsg(SRC, DEST,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, (byte) 5, (byte) 6).getBytes());
        // 34 floats of 4 bytes plus the two code bytes give 138.
        assertEquals(34 * 4 + 2, decoded.getData().length);
        assertEquals(1f, decoded.getValue_TOE_TOTAL_F(), 0);
        // 17 means the AXLE_Offset_D getter reads the 17th float, in the middle of the block.
        assertEquals(17f, decoded.getValue_AXLE_Offset_D(), 0);
        assertEquals(34f, decoded.getValue_STEERING_ANGLE_MAX(), 0);
        assertEquals(5, decoded.getStateCode());
        assertEquals(6, decoded.getErrorCode());
    }

    @Test(expected = ParseException.class)
    public void frameOfAnotherCommandIsRejected() throws ParseException {
        // The bytes come from a MainPinMeasureStateMsg, so their command differs from
        // CalibrationStateMsg's and parsing must throw ParseException.
        new CalibrationStateMsg(new MainPinMeasureStateMsg(SRC, DEST, 0, 0, 0, 0, (byte) 1, 0).getBytes());
    }
}
