/*
 * Carries a device id, a report id and a report byte array. After the header they are laid out as
 * two id bytes, a two-byte big-endian report size, then the report bytes.
 */
package com.garrafen.msign.desktop.message;

public class SetFeatureRequest extends Message {
    private int deviceId;
    private int reportId;
    private byte[] report;

    public SetFeatureRequest(int deviceId, int reportId, byte[] report) {
        // Here the header length counts the payload only: two id bytes, two size bytes and the
        // report.
        super(MESSAGE_TYPE_SET_FEATURE_REQUEST, 4 + report.length);

        this.deviceId = deviceId;
        this.reportId = reportId;
        this.report   = report;
    }

    public SetFeatureRequest(byte[] data) {
        super(data);

        this.deviceId = (data[5] & 0xFF);
        this.reportId = (data[6] & 0xFF);

        // The size is taken from bytes 7 and 8, not from the header length. For example, 0x01 0x02
        // gives 258, and 258 bytes are copied from offset 9; a shorter array makes arraycopy
        // throw.
        int reportSize = ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);
        this.report = new byte[reportSize];

        System.arraycopy(data, 9, this.report, 0, reportSize);
    }

    @Override
    public byte[] getBytes() {
        byte[] headerData = super.getBytes();
        byte[] outData    = new byte[report.length + headerData.length + 4];

        System.arraycopy(headerData, 0, outData, 0, headerData.length);

        int pos = headerData.length;

        outData[pos++] = (byte) deviceId;
        outData[pos++] = (byte) reportId;

        // Only the low 16 bits of the report length are written, while every report byte is still
        // copied.
        outData[pos++] = (byte) (report.length >> 8 & 0xFF);
        outData[pos++] = (byte) (report.length & 0xFF);

        System.arraycopy(report, 0, outData, pos, report.length);

        return outData;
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
