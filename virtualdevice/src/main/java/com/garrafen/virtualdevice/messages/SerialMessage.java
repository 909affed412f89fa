/*
 * Base for every message. It holds the message type and the sequence number, and it encodes them
 * as a header of one type byte plus a 4-byte sequence number. Subclasses call the base write first
 * and then append their own fields, and their stream constructors call the base stream constructor
 * first. The base also supplies length-checked byte reading and fixed-width integer helpers, so
 * header and body are always read in the order they were written.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialMessage {

    /**
     * Caps the first allocation in readBytes, so a large declared length only costs memory as data
     * actually arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private final SerialMessageType type;
    private final int seqNum;

    public SerialMessage(SerialMessageType type, int seqNum) {
        this.type = type;
        this.seqNum = seqNum;
    }

    /**
     * The type byte that write emits first is not read here. The caller must already have consumed
     * it and passes it in as type.
     */
    public SerialMessage(SerialMessageType type, InputStream in) throws IOException {
        this.type = type;
        byte[] seq = readBytes(in, 4);
        // The sequence number is little-endian, unlike the other integer fields.
        seqNum = (seq[0] & 0xff) +
                ((seq[1] & 0xff) << 8) +
                ((seq[2] & 0xff) << 16) +
                ((seq[3] & 0xff) << 24);
    }

    public void write(OutputStream os) throws IOException {
        os.write(type.getId());
        // The bytes go out lowest first. For example, 258 is written as 02 01 00 00, which is the
        // order the stream constructor reassembles.
        os.write(seqNum & 0xff);
        os.write((seqNum >> 8) & 0xff);
        os.write((seqNum >> 16) & 0xff);
        os.write((seqNum >> 24) & 0xff);
    }

    /**
     * Reads exactly readLen bytes, looping because a single read may return fewer than requested.
     * A length of 0 returns an empty array without reading, and a negative length fails.
     */
    protected final byte[] readBytes(InputStream in, int readLen) throws IOException {
        if(readLen < 0) {
            throw new IOException("Invalid length: " + readLen);
        }
        byte[] arr = new byte[Math.min(readLen, READ_CHUNK_SIZE)];
        int offset = 0;
        while(readLen > offset) {
            if(offset == arr.length) {
                // The buffer doubles, but never past readLen. For 20000 bytes it starts at 8192,
                // grows to 16384 and then to 20000. The long cast keeps the doubling from
                // overflowing int.
                arr = Arrays.copyOf(arr, (int) Math.min(readLen, (long) arr.length * 2));
            }
            int len = in.read(arr, offset, arr.length - offset);
            // On end of stream the loop stops early, and the length check below turns the short
            // read into an error.
            if(len < 0) break;
            offset += len;
        }
        if(readLen != offset) {
            throw new IOException("Unexpected end of stream, was expecting " + readLen + ", got " + offset);
        }
        return arr;
    }

    protected final int readInt(InputStream in) throws IOException {
        byte[] arr = readBytes(in, 4);
        // Body integers are big-endian, so bytes 00 00 01 02 decode to 258, the reverse of the
        // sequence number's byte order.
        return ((arr[0] & 0xff) << 24) + ((arr[1] & 0xff) << 16) + ((arr[2] & 0xff) << 8) + (arr[3] & 0xff);
    }

    protected final int readShort(InputStream in) throws IOException {
        byte[] arr = readBytes(in, 2);
        // Returns an unsigned value from 0 to 65535 held in an int, since the bytes are masked
        // before being combined.
        return ((arr[0] & 0xff) << 8) + (arr[1] & 0xff);
    }

    /**
     * Writes the four bytes most significant first, mirroring readInt, so writeInt(os, -1) emits
     * FF FF FF FF.
     */
    protected final void writeInt(OutputStream os, int write) throws IOException {
        os.write((write >> 24) & 0xff);
        os.write((write >> 16) & 0xff);
        os.write((write >> 8) & 0xff);
        os.write(write & 0xff);
    }

    /**
     * Only the low 16 bits are kept, so any higher bits of the value are lost on the wire.
     */
    protected final void writeShort(OutputStream os, int write) throws IOException {
        os.write((write >> 8) & 0xff);
        os.write(write & 0xff);
    }

    public SerialMessageType getType() {
        return type;
    }

    public int getSeqNum() {
        return seqNum;
    }

}
