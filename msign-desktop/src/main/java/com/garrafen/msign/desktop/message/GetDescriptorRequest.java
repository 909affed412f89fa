/*
 * Builds or decodes a request for one device's descriptor. The 9-byte payload holds device id,
 * descriptor id and index bytes, a big-endian 16-bit length and a big-endian 32-bit end point.
 * Parsing reads this layout from index 5, and getBytes writes it after the header.
 */
package com.garrafen.msign.desktop.message;

public class GetDescriptorRequest extends Message {
    private int deviceId;
    private int descriptorId;
    private int index;
    private int length;
    private int endPoint;

    public GetDescriptorRequest(int deviceId, int descriptorId, int index, int length, int endPoint) {
        // 9 matches the number of payload bytes getBytes appends after the header.
        super(MESSAGE_TYPE_GET_DESCRIPTOR_REQUEST, 9);

        this.deviceId = deviceId;
        this.descriptorId = descriptorId;
        this.index = index;
        this.length = length;
        this.endPoint = endPoint;
    }

    public GetDescriptorRequest(byte[] buf) {
        super(buf);

        deviceId = buf[5] & 0xFF;
        descriptorId = buf[6] & 0xFF;
        index = buf[7] & 0xFF;
        length = ((buf[8] & 0xFF) << 8) + (buf[9] & 0xFF);
        // The four bytes are combined high first; a first byte of 0x80 or more makes the int
        // negative, and getBytes writes the same four bytes back.
        endPoint = ((buf[10] & 0xFF) << 24) + ((buf[11] & 0xFF) << 16) + ((buf[12] & 0xFF) << 8) + (buf[13] & 0xFF);
    }

    @Override
    public byte[] getBytes() {
        byte[] header = super.getBytes();
        byte[] serialized = new byte[header.length + 9];

        System.arraycopy(header, 0, serialized, 0, header.length);

        int ind = header.length;

        serialized[ind++] = (byte) deviceId;
        serialized[ind++] = (byte) descriptorId;
        serialized[ind++] = (byte) index;
        serialized[ind++] = (byte) ((length >> 8) & 0xFF);
        serialized[ind++] = (byte) (length & 0xFF);
        serialized[ind++] = (byte) ((endPoint >> 24) & 0xFF);
        serialized[ind++] = (byte) ((endPoint >> 16) & 0xFF);
        serialized[ind++] = (byte) ((endPoint >> 8) & 0xFF);
        serialized[ind] = (byte) (endPoint & 0xFF);

        return serialized;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDescriptorId() {
        return descriptorId;
    }

    public void setDescriptorId(int descriptorId) {
        this.descriptorId = descriptorId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDescriptorLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(int endPoint) {
        this.endPoint = endPoint;
    }
}
