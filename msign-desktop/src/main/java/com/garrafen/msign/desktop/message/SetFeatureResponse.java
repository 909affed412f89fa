/*
 * Parses and re-encodes a fixed 9-byte frame: the header, a device id, a report id and a two-byte
 * big-endian report length, with no report body.
 */
package com.garrafen.msign.desktop.message;

public class SetFeatureResponse extends Message {
    private int deviceId;
    private int reportId;
    private int reportLength;

    public SetFeatureResponse(byte[] data) {
        super(data);

        this.deviceId     = (data[5] & 0xFF);
        this.reportId     = (data[6] & 0xFF);
        // Big-endian, so bytes 0x00 0x40 give a report length of 64.
        this.reportLength = ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);
    }

    @Override
    public byte[] getBytes() {
        byte[] headerData = super.getBytes();
        // The header comes from the parsed frame, so its length field is re-sent as received even
        // after the setters change the payload fields.
        byte[] outData    = new byte[headerData.length + 4];

        System.arraycopy(headerData, 0, outData, 0, headerData.length);

        int pos = headerData.length;

        outData[pos++] = (byte) deviceId;
        outData[pos++] = (byte) reportId;

        outData[pos++] = (byte) (reportLength >> 8 & 0xFF);
        outData[pos]   = (byte) (reportLength & 0xFF);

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

    public int getReportLength() {
        return reportLength;
    }

    public void setReportLength(int reportLength) {
        this.reportLength = reportLength;
    }
}
