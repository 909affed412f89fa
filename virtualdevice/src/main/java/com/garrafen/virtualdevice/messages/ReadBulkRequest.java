/*
 * Asks for up to a given number of reports from the device at a path in one round trip. After the
 * base header it encodes a length-prefixed UTF-8 path followed by a 4-byte big-endian report
 * limit.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadBulkRequest extends SerialMessage {

    private final String path;
    private final int maxReports;

    public ReadBulkRequest(int seqNum, String path, int maxReports) {
        super(SerialMessageType.READ_BULK_REQUEST, seqNum);
        this.path = path;
        this.maxReports = maxReports;
    }

    public ReadBulkRequest(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        int pathLen = readInt(in);
        path = new String(readBytes(in, pathLen), "utf-8");
        // The limit is decoded as a signed int and is not range-checked here, so a negative value
        // passes through unchanged.
        maxReports = readInt(in);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        // The path's byte length is measured after UTF-8 encoding, which is the value the reader
        // uses to know how many bytes to consume.
        byte[] pathBytes = path.getBytes("utf-8");
        writeInt(os, pathBytes.length);
        os.write(pathBytes);
        writeInt(os, maxReports);
    }

    public String getPath() {
        return path;
    }

    public int getMaxReports() {
        return maxReports;
    }
}
