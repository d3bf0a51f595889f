/*
 * Requests a byte range of a file identified by a 16-byte MD5 digest. The data is the digest,
 * followed by the start and end positions as unsigned 32-bit values. Both constructors apply the
 * same rules once the frame work is done: the digest must be 16 bytes, the start must not be
 * negative, and the start must be strictly below the end.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

public class DownloadFileReq extends Request {

    private final byte[] fileMD5;
    private final long startPosition;
    private final long endPosition;


    public DownloadFileReq(byte[] bytes) throws ParseException {
        super(bytes);
        if (!Arrays.equals(getCmd(), Cmd.DownloadFile.getCmd())) {
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);
        }
        FrameParser frameParser = new FrameParser(getData());
        fileMD5 = frameParser.getByte(16);
        startPosition = frameParser.getUInt();
        endPosition = frameParser.getUInt();
        if (fileMD5.length != 16) {
            throw new IllegalArgumentException("fileMD5.length != 16");
        }
        if (startPosition < 0) {
            throw new IllegalArgumentException("startPosition < 0");
        }
        // An empty range is refused as well: start 100 with end 100 throws, while start 0 with end
        // 1 passes.
        if (startPosition >= endPosition) {
            throw new IllegalArgumentException("startPosition >= endPosition");
        }
    }

    public DownloadFileReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] fileMD5, long startPosition, long endPosition) {
        // Java requires the super call to come first, so the arguments are checked only after the
        // frame is built. Bad values then surface as an IllegalArgumentException thrown from this
        // constructor.
        super(new FrameBuilder().putByte(fileMD5, 16)
                .putUInt(startPosition)
                .putUInt(endPosition)
                .toBytes(), index, Cmd.DownloadFile, srcDeviceId, destDeviceId);

        this.fileMD5 = fileMD5;
        this.startPosition = startPosition;
        this.endPosition = endPosition;

        // These are the same checks the parsing constructor applies, so objects made either way
        // obey the same range rules.
        if (fileMD5.length != 16) {
            throw new IllegalArgumentException("fileMD5.length != 16");
        }
        if (startPosition < 0) {
            throw new IllegalArgumentException("startPosition < 0");
        }
        if (startPosition >= endPosition) {
            throw new IllegalArgumentException("startPosition >= endPosition");
        }
    }

    public byte[] getFileMD5() {
        return fileMD5;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    @Override
    public String toString() {
        return "DownloadFileReq{" +
                "fileMD5=" + Arrays.toString(fileMD5) +
                ", startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                '}';
    }
}
