package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetFeatureResponse extends SerialMessage {

    private final String path;
    private final boolean success;
    private final byte[] report;
    private final String error;

    public GetFeatureResponse(int seqNum, String path, boolean success, byte[] report, String error) {
        super(SerialMessageType.GET_FEATURE_RESPONSE, seqNum);
        this.path = path;
        this.success = success;
        this.report = report;
        this.error = error;
    }

    public GetFeatureResponse(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int len = readInt(is);
        path = new String(readBytes(is, len), "utf-8");
        success = is.read() > 0;
        len = readInt(is);

        if (success) {
            report = readBytes(is, len);
            error = null;
        } else {
            report = new byte[0];
            error = new String(readBytes(is, len), "utf-8");
        }
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] data = path.getBytes("utf-8");
        writeInt(os, data.length);
        os.write(data);
        os.write(success ? 1 : 0);

        if (success) {
            writeInt(os, report.length);
            os.write(report);
        } else {
            data = (error != null) ? error.getBytes("utf-8") : new byte[0];
            writeInt(os, data.length);
            os.write(data);
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isSuccess() {
        return success;
    }

    public byte[] getReport() {
        return report;
    }

    public String getError() {
        return error;
    }
}
