/*
 * Carries the result of a single read. After the path it encodes a success flag, a report ID byte
 * and one length-prefixed field, which holds the report bytes on success or the UTF-8 error text
 * on failure. The report ID is written in both cases.
 */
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

    public ReadResponse(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        int pathLen = readInt(in);
        path = new String(readBytes(in, pathLen), "utf-8");
        success = in.read() > 0;
        // The report ID sits before the length on both success and failure, so it is always
        // consumed even when the read failed.
        reportId = (byte) in.read();
        // This length belongs to whichever payload follows, so decoding interprets it as a report
        // size or an error size according to the flag read just before.
        int reportLen = readInt(in);
        if (success) {
            this.report = readBytes(in, reportLen);
            this.error = null;
        } else {
            // A failed read leaves an empty report rather than null, and a successful read leaves
            // a null error.
            this.report = new byte[0];
            this.error = new String(readBytes(in, reportLen), "utf-8");
        }
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] pathBytes = path.getBytes("utf-8");
        writeInt(os, pathBytes.length);
        os.write(pathBytes);
        os.write(success ? 1 : 0);
        // The ID is written whatever the outcome, which keeps the layout fixed up to the length
        // field.
        os.write(reportId);
        if(success) {
            writeInt(os, report.length);
            os.write(report);
        } else {
            byte[] errorBytes = error != null ? error.getBytes("utf-8") : new byte[0];
            writeInt(os, errorBytes.length);
            os.write(errorBytes);
        }
    }
}
