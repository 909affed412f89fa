package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReadBulkResponse extends SerialMessage {

    private final String path;
    private final boolean success;
    private final byte[][] reports;
    private final String error;

    public ReadBulkResponse(int seqNum, String path, boolean success, byte[][] reports, String error) {
        super(SerialMessageType.READ_BULK_RESPONSE, seqNum);
        this.path = path;
        this.success = success;
        this.reports = reports;
        this.error = error;
    }

    public ReadBulkResponse(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int len = readInt(is);
        path = new String(readBytes(is, len), "utf-8");
        success = is.read() > 0;

        if (success) {
            int count = readInt(is);

            if (count < 0) {
                throw new IOException("Invalid report count: " + count);
            }

            List<byte[]> list = new ArrayList<byte[]>();

            for (int i = 0; i < count; i++) {
                len = readInt(is);
                list.add(readBytes(is, len));
            }

            reports = list.toArray(new byte[0][]);

            error = null;
        } else {
            reports = new byte[0][];
            len = readInt(is);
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
            writeInt(os, reports.length);

            for (byte[] report : reports) {
                os.write(report[0]);
                writeInt(os, report.length);
                os.write(report);
            }
        } else {
            data = (error != null) ? error.getBytes("utf-8") : new byte[0];
            writeInt(os, data.length);
            os.write(data);
        }
    }

    public String getPath() {
        return path;
    }

}
