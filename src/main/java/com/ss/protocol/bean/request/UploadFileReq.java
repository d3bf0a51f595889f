/*
 * Encodes and decodes the upload-file request frame in either direction. The parsing constructor
 * lets Request split the raw frame, checks the command code, then reads the MD5, total size, start
 * position, end position and chunk bytes from the data section in that fixed order. The building
 * constructor writes the same fields in the same order with FrameBuilder and hands the bytes to
 * Request. Both constructors end with the same four checks, so every instance has a 16-byte MD5
 * and a non-empty chunk whose length equals endPosition minus startPosition.
 */
package com.ss.protocol.bean.request;

import com.ss.protocol.bean.Request;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 上传文件
 * <ul>
 *     <li>1.Cmd.UploadFile</li>
 *     <li>2.Data的数据如下：
 *          <ul>
 *              <li>1.文件MD5，16个字节</li>
 *              <li>2.文件大小，4个字节</li>
 *              <li>3.起始位置，4个字节</li>
 *              <li>4.结束位置，4个字节</li>
 *              <li>5.文件数据，{0~n}个字节</li>
 *          </ul>
 *     </li>
 * </ul>
 *
 * @see com.ss.protocol.bean.response.DownloadFileResp
 */
public class UploadFileReq extends Request {

    private final byte[] fileMD5;
    /**
     * Total size and the two positions are 4-byte fields in the layout above, held in long values.
     */
    private final long fileSize;
    private final long startPosition;
    private final long endPosition;
    private final byte[] fileData;

    public UploadFileReq(byte[] frame) throws ParseException {
        super(frame);

        // A frame with any other command code is refused before the data section is read, so this
        // layout is never applied to another message's payload.
        if (!Arrays.equals(getCmd(), Cmd.UploadFile.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        // The reads must follow the wire order, because each one advances the parser past the
        // previous field.
        fileMD5 = parser.getByte(16);
        fileSize = parser.getUInt();
        startPosition = parser.getUInt();
        endPosition = parser.getUInt();
        // The chunk length is not sent as its own field; it comes from the two positions. For
        // example, start 1024 and end 2048 reads 1024 bytes.
        fileData = parser.getByte((int) (endPosition - startPosition));

        if (fileMD5.length != 16)
            throw new IllegalArgumentException("fileMD5.length != 16");
        if (startPosition < 0)
            throw new IllegalArgumentException("startPosition < 0");
        // Equal positions are rejected, so every accepted chunk holds at least one byte.
        if (startPosition >= endPosition)
            throw new IllegalArgumentException("startPosition >= endPosition");
        if (fileData.length != (endPosition - startPosition))
            throw new IllegalArgumentException("fileData.length != (endPosition - startPosition)");
    }

    public UploadFileReq(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte[] fileMD5, long fileSize, long startPosition, long endPosition, byte[] fileData) {
        // Java requires the super call first, so the frame is encoded before the checks below run.
        // A failing check throws, and the encoded frame is dropped with the object.
        super(
                new FrameBuilder()
                        .putByte(fileMD5, 16)
                        .putUInt(fileSize)
                        .putUInt(startPosition)
                        .putUInt(endPosition)
                        .putByte(fileData, fileData.length)
                        .toBytes(),
                index, Cmd.UploadFile, srcDeviceId, destDeviceId
        );

        this.fileMD5 = fileMD5;
        this.fileSize = fileSize;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.fileData = fileData;

        // These are the same checks as the parsing constructor, here applied to caller values. For
        // example, start 0 and end 512 with a 512-byte array passes, while a 511-byte array
        // throws.
        if (fileMD5.length != 16)
            throw new IllegalArgumentException("fileMD5.length != 16");
        if (startPosition < 0)
            throw new IllegalArgumentException("startPosition < 0");
        if (startPosition >= endPosition)
            throw new IllegalArgumentException("startPosition >= endPosition");
        if (fileData.length != (endPosition - startPosition))
            throw new IllegalArgumentException("fileData.length != (endPosition - startPosition)");
    }

    public byte[] getFileMD5() {
        return fileMD5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public byte[] getFileData() {
        return fileData;
    }

    @Override
    public String toString() {
        return "UploadFileReq{" +
                "fileMD5=" + Arrays.toString(fileMD5) +
                ", fileSize=" + fileSize +
                ", startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                ", fileData=" + Arrays.toString(fileData) +
                '}';
    }
}
