/*
 * Builds or decodes a request for one device's feature report. The 4-byte payload holds device id
 * and report id bytes and a big-endian 16-bit report length, read from index 5 when parsing.
 */
package com.garrafen.msign.desktop.message;

public class GetFeatureRequest extends Message {
    private int deviceId;
    private int reportId;
    private int reportLength;

    public GetFeatureRequest(int deviceId, int reportId, int reportLength) {
        // 4 matches the payload bytes getBytes appends after the header.
        super(MESSAGE_TYPE_GET_FEATURE_REQUEST, 4);

        this.deviceId = deviceId;
        this.reportId = reportId;
        this.reportLength = reportLength;
    }

    public GetFeatureRequest(byte[] buf) {
        super(buf);

        deviceId = buf[5] & 0xFF;
        reportId = buf[6] & 0xFF;
        reportLength = ((buf[7] & 0xFF) << 8) + (buf[8] & 0xFF);
    }

    @Override
    public byte[] getBytes() {
        // reportLength keeps its low 16 bits, so 64 is written as 0x00, 0x40; the ids keep their
        // low 8 bits.
        byte[] header = super.getBytes();
        byte[] serialized = new byte[header.length + 4];

        System.arraycopy(header, 0, serialized, 0, header.length);

        int ind = header.length;

        serialized[ind++] = (byte) deviceId;
        serialized[ind++] = (byte) reportId;
        serialized[ind++] = (byte) ((reportLength >> 8) & 0xFF);
        serialized[ind] = (byte) (reportLength & 0xFF);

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

    public void setReportLength(int reportLength) {
        this.reportLength = reportLength;
    }
}
