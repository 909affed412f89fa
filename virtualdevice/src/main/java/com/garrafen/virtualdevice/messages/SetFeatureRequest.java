/*
 * Carries a feature report addressed to a path, encoded as a length-prefixed UTF-8 path followed
 * by a length-prefixed raw report.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetFeatureRequest extends SerialMessage {

    private final String path;
    private final byte[] report;

    public SetFeatureRequest(int seqNum, String path, byte[] report) {
        super(SerialMessageType.SET_FEATURE_REQUEST, seqNum);
        this.path = path;
        this.report = report;
    }

    public SetFeatureRequest(SerialMessageType type, InputStream in) throws IOException {
        // The base constructor reads first, so the path length is read only after whatever it
        // consumes; the field order below must mirror write.
        super(type,in);
        int pathLen = readInt(in);
        path = new String(readBytes(in,pathLen),"utf-8");
        int reportLen = readInt(in);
        report = readBytes(in,reportLen);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] pathBytes = path.getBytes("utf-8");
        this.writeInt(os,pathBytes.length);
        os.write(pathBytes);
        this.writeInt(os,report.length);
        // The report array is written, stored and returned as the same reference, without copying.
        os.write(report);
    }

    public String getPath() {
        return path;
    }

    public byte[] getReport() {
        return report;
    }
}
