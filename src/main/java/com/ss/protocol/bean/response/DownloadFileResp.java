/*
 * Encodes and decodes the download-file response frame. It carries one file chunk behind a leading
 * status byte and otherwise shares the upload request's field layout. Parsing checks the command
 * code, then reads the status, the 16-byte MD5, the total size, the start and end positions and
 * the chunk in that order; building writes the same sequence with FrameBuilder. Both constructors
 * end with identical checks, so an instance exists only when the range is non-empty and the chunk
 * length matches endPosition minus startPosition.
 */
package com.ss.protocol.bean.response;

import com.ss.protocol.bean.Response;
import com.ss.protocol.frame.FrameBuilder;
import com.ss.protocol.frame.FrameParser;

import java.text.ParseException;
import java.util.Arrays;

/**
 * 下载文件
 * Cmd.DownloadFile
 * Data的数据如下：
 * 1.状态代码, 1个字节
 * 2.文件MD5, 16个字节
 * 3.文件大小, 4个字节
 * 4.起始位置, 4个字节
 * 5.结束位置, 4个字节
 * 6.文件数据, {0~n}个字节
 *
 * @see com.ss.protocol.bean.request.UploadFileReq
 */
public class DownloadFileResp extends Response {

    /**
     * Status byte that comes before the file fields in the data section.
     */
    private final Byte code;
    private final byte[] fileMD5;
    private final long fileSize;
    private final long startPosition;
    private final long endPosition;
    private final byte[] fileData;

    public DownloadFileResp(byte[] frame) throws ParseException {
        super(frame);

        if (!Arrays.equals(getCmd(), Cmd.DownloadFile.getCmd()))
            throw new ParseException(String.format("功能码错误%02x%02x", getCmd()[0], getCmd()[1]), 7);

        FrameParser parser = new FrameParser(getData());
        // The status byte must be read first, since it shifts every later field in the data
        // section by one byte.
        code = parser.getByte();
        fileMD5 = parser.getByte(16);
        fileSize = parser.getUInt();
        startPosition = parser.getUInt();
        endPosition = parser.getUInt();
        // The chunk size is derived from the positions. For example, start 4096 and end 5120 reads
        // 1024 bytes.
        fileData = parser.getByte((int) (endPosition - startPosition));

        if (fileMD5.length != 16)
            throw new IllegalArgumentException("fileMD5.length != 16");
        if (startPosition < 0)
            throw new IllegalArgumentException("startPosition < 0");
        // Equal positions throw, so an empty chunk cannot be represented by this response.
        if (startPosition >= endPosition)
            throw new IllegalArgumentException("startPosition >= endPosition");
        if (fileData.length != (endPosition - startPosition))
            throw new IllegalArgumentException("fileData.length != (endPosition - startPosition)");
    }

    public DownloadFileResp(byte[] srcDeviceId, byte[] destDeviceId, byte index, byte code, byte[] fileMD5, long fileSize, long startPosition, long endPosition, byte[] fileData) {
        // The super call comes first by language rule, so these fields are encoded before the
        // checks below run. The MD5 is written with a fixed width of 16.
        super(
                new FrameBuilder()
                        .putByte(code)
                        .putByte(fileMD5, 16)
                        .putUInt(fileSize)
                        .putUInt(startPosition)
                        .putUInt(endPosition)
                        .putByte(fileData, fileData.length)
                        .toBytes(),
                index, Cmd.DownloadFile, srcDeviceId, destDeviceId
        );

        this.code = code;
        this.fileMD5 = fileMD5;
        this.fileSize = fileSize;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.fileData = fileData;

        // These checks mirror the parsing constructor, so built and parsed responses obey the same
        // rules on MD5 length and position range.
        if (fileMD5.length != 16)
            throw new IllegalArgumentException("fileMD5.length != 16");
        if (startPosition < 0)
            throw new IllegalArgumentException("startPosition < 0");
        if (startPosition >= endPosition)
            throw new IllegalArgumentException("startPosition >= endPosition");
        if (fileData.length != (endPosition - startPosition))
            throw new IllegalArgumentException("fileData.length != (endPosition - startPosition)");
    }

    public Byte getCode() {
        return code;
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
        return "DownloadFileResp{" +
                "code=" + code +
                ", fileMD5=" + Arrays.toString(fileMD5) +
                ", fileSize=" + fileSize +
                ", startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                ", fileData=" + Arrays.toString(fileData) +
                '}';
    }
}
