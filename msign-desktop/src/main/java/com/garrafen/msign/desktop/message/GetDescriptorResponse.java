/*
 * Decodes and re-encodes a descriptor reply: a device id byte at index 5, a big-endian 16-bit
 * length at 6 and 7, and that many descriptor bytes from index 8.
 */
package com.garrafen.msign.desktop.message;

public class GetDescriptorResponse extends Message {
    private int deviceId;
    private byte[] descriptor;

    public GetDescriptorResponse(byte[] buf) {
        super(buf);

        deviceId = buf[5] & 0xFF;

        int len = ((buf[6] & 0xFF) << 8) + (buf[7] & 0xFF);

        descriptor = new byte[len];

        System.arraycopy(buf, 8, descriptor, 0, descriptor.length);
    }

    @Override
    public byte[] getBytes() {
        byte[] header = super.getBytes();
        // The 3 covers the device id and the two length bytes; the length field keeps only the low
        // 16 bits of descriptor.length.
        byte[] serialized = new byte[descriptor.length + header.length + 3];

        System.arraycopy(header, 0, serialized, 0, header.length);

        int ind = header.length;

        serialized[ind++] = (byte) deviceId;
        serialized[ind++] = (byte) ((descriptor.length >> 8) & 0xFF);
        serialized[ind++] = (byte) (descriptor.length & 0xFF);

        System.arraycopy(descriptor, 0, serialized, ind, descriptor.length);

        return serialized;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public byte[] getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(byte[] descriptor) {
        this.descriptor = descriptor;
    }
}
