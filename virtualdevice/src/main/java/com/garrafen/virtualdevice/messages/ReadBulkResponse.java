/*
 * Carries the result of a bulk read. After the path and a one-byte success flag, a successful
 * response holds a 4-byte report count and, for each report, one leading byte, a 4-byte length and
 * the report bytes. A failed response instead holds a single length-prefixed UTF-8 error. The
 * reader and writer switch on the success flag in the same way.
 */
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

    public ReadBulkResponse(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        int pathLen = readInt(in);
        path = new String(readBytes(in, pathLen), "utf-8");
        success = in.read() > 0;
        // The flag decides the whole rest of the layout, because failure responses carry no count
        // at all.
        if(success) {
            int reportCount = readInt(in);
            // A negative count means the stream is out of step, so decoding fails instead of
            // treating it as zero reports.
            if(reportCount < 0) {
                throw new IOException("Invalid report count: " + reportCount);
            }
            List<byte[]> reportList = new ArrayList<byte[]>();
            for(int i = 0; i < reportCount; i++) {
                in.read(); // Each report is written after its report id.
                int reportLen = readInt(in);
                reportList.add(readBytes(in, reportLen));
            }
            // On success the error is null, and on failure the reports array is empty rather than
            // null.
            reports = reportList.toArray(new byte[0][]);
            error = null;
        } else {
            reports = new byte[0][];
            int errorLen = readInt(in);
            error = new String(readBytes(in, errorLen), "utf-8");
        }
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] pathBytes = path.getBytes("utf-8");
        writeInt(os, pathBytes.length);
        os.write(pathBytes);
        os.write(success ? 1 : 0);
        if(success) {
            writeInt(os, reports.length);
            for(byte[] report : reports) {
                // The leading byte is a copy of the report's own first byte, and the full report,
                // including that byte, follows its length. A report starting with 0x05 and 3 bytes
                // long is therefore written as 05, 00 00 00 03, 05 xx xx.
                os.write(report[0]);
                writeInt(os, report.length);
                os.write(report);
            }
        } else {
            byte[] errorBytes = error != null ? error.getBytes("utf-8") : new byte[0];
            writeInt(os, errorBytes.length);
            os.write(errorBytes);
        }
    }

    public String getPath() {
        return path;
    }
}
