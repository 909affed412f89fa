/*
 * Requests a single report from the device at a path. Its body is just a 4-byte big-endian byte
 * count and the path in UTF-8, written and read back in that order after the base header.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadRequest extends SerialMessage {

    private final String path;

    public ReadRequest(int seqNum, String path) {
        super(SerialMessageType.READ_REQUEST, seqNum);
        this.path = path;
    }

    public ReadRequest(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        int pathLen = readInt(in);
        path = new String(readBytes(in, pathLen), "utf-8");
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        // Because the path is converted to bytes here, a null path causes a failure at write time
        // rather than at construction.
        byte[] pathBytes = path.getBytes("utf-8");
        writeInt(os, pathBytes.length);
        os.write(pathBytes);
    }

    public String getPath() {
        return path;
    }
}
