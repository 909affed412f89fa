/*
 * Carries a three-part version number and a bulk-transfer flag as four single bytes after the
 * common header. It can both parse them from a received frame and encode them for sending.
 */
package com.garrafen.msign.desktop.message;

public class ProtocolVersion extends Message {
    private int versionMajor;
    private int versionMinor;
    private int versionRelease;
    private boolean supportsBulk;

    public ProtocolVersion(int versionMajor, int versionMinor, int versionRelease, boolean supportsBulk) {
        // The length field is fixed at 9, which equals the 5-byte header plus the 4 payload bytes
        // that getBytes writes.
        super(MESSAGE_TYPE_PROTOCOL_VERSION, 9);

        this.versionMajor   = versionMajor;
        this.versionMinor   = versionMinor;
        this.versionRelease = versionRelease;
        this.supportsBulk   = supportsBulk;
    }

    public ProtocolVersion(byte[] data) {
        super(data);

        versionMajor   = (data[5] & 0xFF);
        versionMinor   = (data[6] & 0xFF);
        versionRelease = (data[7] & 0xFF);
        // Only the lowest bit of byte 8 is read, so 0x03 counts as true and 0x02 as false.
        supportsBulk   = (data[8] & 1) > 0;
    }

    @Override
    public byte[] getBytes() {
        byte[] header = super.getBytes();
        byte[] data   = new byte[header.length + 4];

        System.arraycopy(header, 0, data, 0, header.length);
        int pos = header.length;

        // Each version part is cast to a byte, so values above 255 keep only their low 8 bits; 256
        // is sent as 0.
        data[pos++] = (byte) getVersionMajor();
        data[pos++] = (byte) getVersionMinor();
        data[pos++] = (byte) getVersionRelease();
        data[pos]   = (byte) (supportsBulk ? 1 : 0);

        return data;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }

    public int getVersionRelease() {
        return versionRelease;
    }

    public void setVersionRelease(int versionRelease) {
        this.versionRelease = versionRelease;
    }

    public boolean supportsBulk() {
        return supportsBulk;
    }

    public void setSupportsBulk(boolean bulk) {
        this.supportsBulk = bulk;
    }
}
