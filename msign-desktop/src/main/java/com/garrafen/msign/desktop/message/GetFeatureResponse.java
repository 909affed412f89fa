/*
 * Decodes and re-encodes a feature report reply: device id and report id bytes at indexes 5 and 6,
 * a big-endian 16-bit length at 7 and 8, and that many report bytes from index 9.
 */
package com.garrafen.msign.desktop.message;

public class GetFeatureResponse extends Message {
    private int deviceId;
    private int reportId;
    private byte[] report;

    public GetFeatureResponse(byte[] buf) {
        super(buf);

        deviceId = buf[5] & 0xFF;
        reportId = buf[6] & 0xFF;

        int len = ((buf[7] & 0xFF) << 8) + (buf[8] & 0xFF);

        report = new byte[len];

        // A length of 0 gives an empty report.
        System.arraycopy(buf, 9, report, 0, report.length);
    }

    @Override
    public byte[] getBytes() {
        byte[] header = super.getBytes();
        // The 4 covers the two id bytes and the two length bytes, so an 8-byte report yields
        // header length + 12 bytes.
        byte[] serialized = new byte[report.length + header.length + 4];

        System.arraycopy(header, 0, serialized, 0, header.length);

        int ind = header.length;

        serialized[ind++] = (byte) deviceId;
        serialized[ind++] = (byte) reportId;
        serialized[ind++] = (byte) ((report.length >> 8) & 0xFF);
        serialized[ind++] = (byte) (report.length & 0xFF);

        System.arraycopy(report, 0, serialized, ind, report.length);

        return serialized;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public byte[] getReport() {
        return report;
    }

    public void setReport(byte[] report) {
        this.report = report;
    }
}
