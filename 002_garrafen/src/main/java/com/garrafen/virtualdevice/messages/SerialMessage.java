package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialMessage {
    private static final int READ_CHUNK_SIZE = 8192;

    private final SerialMessageType type;
    private final int seqNum;

    public SerialMessage(SerialMessageType type, int seqNum) {
        this.type = type;
        this.seqNum = seqNum;
    }

    public SerialMessage(SerialMessageType type, InputStream is) throws IOException {
        this.type = type;
        // The sequence number is little-endian, unlike the other integer fields.
        byte[] data = readBytes(is, 4);
        seqNum = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 24);
    }

    public void write(OutputStream os) throws IOException {
        os.write(type.getId());
        os.write(seqNum & 0xFF);
        os.write((seqNum >> 8) & 0xFF);
        os.write((seqNum >> 16) & 0xFF);
        os.write((seqNum >> 24) & 0xFF);
    }

    protected final byte[] readBytes(InputStream is, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }

        byte[] data = new byte[Math.min(len, READ_CHUNK_SIZE)];
        int header = 0;

        while (len > header) {
            if (header == data.length) {
                data = Arrays.copyOf(data, (int) Math.min((long) len, (long) data.length * 2));
            }

            int n = is.read(data, header, data.length - header);

            if (n < 0) {
                break;
            }

            header += n;
        }

        if (len != header) {
            throw new IOException("Unexpected end of stream, was expecting " + len + ", got " + header);
        }

        return data;
    }

    protected final int readInt(InputStream is) throws IOException {
        byte[] data = readBytes(is, 4);
        return ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
    }

    protected final int readShort(InputStream is) throws IOException {
        byte[] data = readBytes(is, 2);
        return ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
    }

    protected final void writeInt(OutputStream os, int i) throws IOException {
        os.write((i >> 24) & 0xFF);
        os.write((i >> 16) & 0xFF);
        os.write((i >> 8) & 0xFF);
        os.write(i & 0xFF);
    }

    protected final void writeShort(OutputStream os, int i) throws IOException {
        os.write((i >> 8) & 0xFF);
        os.write(i & 0xFF);
    }

    public SerialMessageType getType() {
        return type;
    }

    public int getSeqNum() {
        return seqNum;
    }
}
