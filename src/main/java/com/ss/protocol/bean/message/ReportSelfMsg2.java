/*
 * Encodes and decodes a self-report message that carries a device-type byte and a list of extra
 * servers. The data is laid out as: the device type; an unsigned 16-bit count; then, for each
 * server, a 16-bit length and that many UTF-8 bytes of package name, a server-type byte, four
 * address bytes, a 32-bit post and a transport-protocol byte. The parsing constructor reads this
 * layout into ExtServer objects, and the building constructor writes it through
 * FrameBuilder.forEach. If the layout changes, both constructors must be changed together.
 */
package com.ss.protocol.bean.message;

import com.ss.protocol.bean.Message;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

public class ReportSelfMsg2 extends Message {
    /**
     * Holds one server entry as plain values. The host is kept as a dotted string, while the wire
     * carries it as four raw bytes.
     */
    public static class ExtServer {
        String packageName;
        byte serverType;
        String host;
        int post;
        byte transportProtocol;

        public ExtServer(String packageName, byte serverType, String host, int post, byte transportProtocol) {
            this.packageName = packageName;
            this.serverType = serverType;
            this.host = host;
            this.post = post;
            this.transportProtocol = transportProtocol;
        }

        public String getPackageName() {
            return packageName;
        }

        public byte getServerType() {
            return serverType;
        }

        public String getHost() {
            return host;
        }

        public int getPost() {
            return post;
        }

        public byte getTransportProtocol() {
            return transportProtocol;
        }

        @Override
        public String toString() {
            return "ExtServer{" +
                    "packageName='" + packageName + '\'' +
                    ", serverType=" + serverType +
                    ", host='" + host + '\'' +
                    ", post=" + post +
                    ", transportProtocol=" + transportProtocol +
                    '}';
        }
    }

    private final byte deviceType;
    private final ExtServer[] extServers;


    public ReportSelfMsg2(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.ReportSelf2.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        deviceType = frameParser.getByte();
        // The count is unsigned 16-bit, so a frame can describe up to 65535 entries. A count of
        // zero gives an empty array.
        int count = frameParser.getUShort();
        extServers = new ExtServer[count];
        for (int i = 0; i < extServers.length; i++) {
            // Java evaluates constructor arguments left to right, so the reads happen in wire
            // order; reordering these arguments would misread the frame. Each address byte is
            // masked with 0xff so that a byte such as (byte) 0xC0 appears as 192 rather than -64.
            ExtServer extServer = new ExtServer(new String(frameParser.getByte(frameParser.getUShort()), StandardCharsets.UTF_8),
                    frameParser.getByte(),
                    String.format("%s.%s.%s.%s", 0xff & frameParser.getByte(), 0xff & frameParser.getByte(), 0xff & frameParser.getByte(), 0xff & frameParser.getByte()),
                    frameParser.getInt(),
                    frameParser.getByte());
            extServers[i] = extServer;
        }
    }

    public ReportSelfMsg2(byte[] srcDeviceId, byte[] destDeviceId, byte deviceType, ExtServer[] extServers) {
        super(new FrameBuilder().putByte(deviceType)
                .putUShort(extServers.length)
                .forEach(extServers.length, new FrameBuilder.IForEach() {
                    // This counter persists across calls: each call writes extServers[i] and then
                    // advances i, so successive calls write successive entries.
                    int i = 0;
                    @Override
                    public void action(FrameBuilder frameBuilder) {
                        ExtServer extServer = extServers[i];
                        byte[] packageName = extServer.getPackageName().getBytes(StandardCharsets.UTF_8);
                        // The prefix is the UTF-8 byte count, not the character count, and the
                        // parser uses it to size the name read.
                        frameBuilder.putUShort(packageName.length);
                        frameBuilder.putByte(packageName, packageName.length);
                        frameBuilder.putByte(extServer.serverType);
                        // Positions that are not filled stay 0, so a host of "10.1" becomes
                        // 10.1.0.0. Parts after the fourth are dropped.
                        byte[] host = new byte[4];
                        String[] splits = extServer.host.split("\\.");
                        for (int j = 0, count = Math.min(host.length, splits.length); j < count; j++) {
                            try {
                                if (!splits[j].isEmpty()) {
                                    // Each value is cut to 8 bits; for example, "300" gives 300 &
                                    // 0xff = 44. An empty part, as in "1..2.3", leaves its byte at
                                    // 0.
                                    host[j] = (byte) (0xff & Integer.parseInt(splits[j]));
                                }
                            } catch (NumberFormatException e) {
                                // A non-numeric part is logged and left as 0, and the rest of the
                                // message is still built.
                                e.printStackTrace();
                            }
                        }
                        frameBuilder.putByte(host, host.length);
                        frameBuilder.putInt(extServer.post);
                        frameBuilder.putByte(extServer.transportProtocol);
                        i++;
                    }
                })
                .toBytes(), (byte) 0, Cmd.ReportSelf2, srcDeviceId, destDeviceId);

        this.deviceType = deviceType;
        this.extServers = extServers;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public ExtServer[] getExtServers() {
        return extServers;
    }

    @Override
    public String toString() {
        return "ReportSelfMsg2{" +
                "deviceType=" + deviceType +
                ", extServers=" + Arrays.toString(extServers) +
                '}';
    }
}
