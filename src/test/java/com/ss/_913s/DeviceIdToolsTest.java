/*
 * Checks that each of DeviceIdTools' seven id builders, host and modules 1 to 6, puts the serial
 * first and then a part byte equal to its position. Each id must also be recognised by its own
 * predicate and by no other.
 */
package com.ss._913s;

import com.ss.protocol.frame.FrameUtils;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DeviceIdToolsTest {
    @Test
    public void idsAreTheSerialThenThePartByte() {
        byte[] serialNo = FrameUtils.fromHexNoSpace("123456789123");
        // The position in this list is the part number: 0 for the host, 1 to 6 for the modules;
        // checks below uses the same order.
        List<Function<byte[], byte[]>> builders = Arrays.asList(DeviceIdTools::getDeviceIdForHost,
                DeviceIdTools::getDeviceIdForModule1, DeviceIdTools::getDeviceIdForModule2, DeviceIdTools::getDeviceIdForModule3,
                DeviceIdTools::getDeviceIdForModule4, DeviceIdTools::getDeviceIdForModule5, DeviceIdTools::getDeviceIdForModule6);
        List<Predicate<byte[]>> checks = Arrays.asList(DeviceIdTools::isHost,
                DeviceIdTools::isModule1, DeviceIdTools::isModule2, DeviceIdTools::isModule3,
                DeviceIdTools::isModule4, DeviceIdTools::isModule5, DeviceIdTools::isModule6);
        for (int part = 0; part < builders.size(); part++) {
            byte[] deviceId = builders.get(part).apply(serialNo);
            // Six serial bytes, one part byte and nine zero bytes give 16 bytes; for part 3 the id
            // starts 12345678912303 followed by eighteen hex zeros.
            assertArrayEquals(FrameUtils.fromHexNoSpace("123456789123" + String.format("%02X", part) + "000000000000000000"), deviceId);
            assertArrayEquals(serialNo, DeviceIdTools.getSerialNo(deviceId));
            // isModule is false only for the host's id, part 0.
            assertEquals(part != 0, DeviceIdTools.isModule(deviceId));
            for (int check = 0; check < checks.size(); check++) {
                // Each predicate must accept the id of its own part and reject the other six.
                assertEquals(check == part, checks.get(check).test(deviceId));
            }
        }
    }
}
