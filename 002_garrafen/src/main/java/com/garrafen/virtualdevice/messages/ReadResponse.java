package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadResponse extends SerialMessage {

    private final String path;
    private final boolean success;
    private final byte reportId;
    private final byte[] report;
    private final String error;

    public ReadResponse(int seqNum, String path, boolean success, byte reportId, byte[] report, String error) {
        super(SerialMessageType.READ_RESPONSE, seqNum);
        this.path = path;
        this.success = success;
        this.reportId = reportId;
        this.report = report;
        this.error = error;
    }

    public ReadResponse(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int len = readInt(is);
        path = new String(readBytes(is, len), "utf-8");
        success = is.read() > 0;
        reportId = (byte) is.read();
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
        os.write(reportId);

        if (success) {
            writeInt(os, report.length);
            os.write(report);
        } else {
            data = (error != null) ? error.getBytes("utf-8") : new byte[0];
            writeInt(os, data.length);
            os.write(data);
        }
    }
}
