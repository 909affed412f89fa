/*
 * Requests a feature report from the device at a path. After the base header it encodes a
 * length-prefixed UTF-8 path, then a single report ID byte, then a 4-byte big-endian report
 * length. The read and write methods handle these fields in the same order.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetFeatureRequest extends SerialMessage {

    private final String path;
    private final byte reportId;
    private final int reportLength;

    public GetFeatureRequest(int seqNum, String path, byte reportId, int reportLength) {
        super(SerialMessageType.GET_FEATURE_REQUEST, seqNum);
        this.path = path;
        this.reportId = reportId;
        this.reportLength = reportLength;
    }

    public GetFeatureRequest(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        int pathLen = readInt(in);
        path = new String(readBytes(in, pathLen), "utf-8");
        // The ID is a single raw byte, so a value of 0xF0 comes back as the signed byte -16. This
        // is the same bit pattern that write emits.
        reportId = (byte) in.read();
        // The report length is passed through as given. It is not checked against anything during
        // decoding.
        reportLength = readInt(in);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] pathBytes = path.getBytes("utf-8");
        writeInt(os, pathBytes.length);
        os.write(pathBytes);
        os.write(reportId);
        writeInt(os, reportLength);
    }

    public String getPath() {
        return path;
    }

    public byte getReportId() {
        return reportId;
    }

    public int getReportLength() {
        return reportLength;
    }
}
