/*
 * Carries a sender's major, minor and release version bytes plus a bulk-support flag. On the wire
 * the payload is an int length followed by that many bytes, of which only the first four are
 * interpreted. Instances built locally always declare length 4.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VersionInfo extends SerialMessage{

    private final int totalLen;
    private final byte versionMajor;
    private final byte versionMinor;
    private final byte versionRelease;
    private final boolean supportsBulk;

    public VersionInfo(int seqNum, byte versionMajor, byte versionMinor, byte versionRelease, boolean supportsBulk) {
        super(SerialMessageType.VERSION_INFO, seqNum);

        // Four bytes: major, minor, release and the flag, matching what write emits after the
        // length.
        this.totalLen = 4;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.versionRelease = versionRelease;
        this.supportsBulk = supportsBulk;
    }

    public VersionInfo(SerialMessageType type, InputStream in) throws IOException {
        super(type,in);

        totalLen = readInt(in);

        // The whole declared length is consumed, so any bytes past the fourth are skipped; fewer
        // than four bytes makes the indexing below throw ArrayIndexOutOfBoundsException.
        byte version[] = readBytes(in, totalLen);

        versionMajor = version[0];
        versionMinor = version[1];
        versionRelease = version[2];
        // Masking to 0..255 means any nonzero byte counts as true; for example 0x80, which is -128
        // as a signed byte, still gives true.
        supportsBulk = (version[3]&0xff)>0;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        writeInt(os,totalLen);
        // OutputStream.write(int) keeps only the low eight bits, so a version byte of -1 goes out
        // as 0xFF and reads back as -1.
        os.write(versionMajor);
        os.write(versionMinor);
        os.write(versionRelease);
        os.write(supportsBulk?1:0);
    }

    public int getTotalLen() {
        return totalLen;
    }

    public byte getVersionMajor() {
        return versionMajor;
    }

    public byte getVersionMinor() {
        return versionMinor;
    }

    public byte getVersionRelease() {
        return versionRelease;
    }

    public boolean supportsBulk() {
        return supportsBulk;
    }
}
