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

    public ReadBulkRequest(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int len = readInt(is);
        path = new String(readBytes(is, len), "utf-8");
        maxReports = readInt(is);
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] data = path.getBytes("utf-8");
        writeInt(os, data.length);
        os.write(data);
        writeInt(os, maxReports);
    }

    public String getPath() {
        return path;
    }

    public int getMaxReports() {
        return maxReports;
    }
}
