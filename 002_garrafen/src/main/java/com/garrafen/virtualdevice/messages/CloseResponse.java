package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloseResponse extends SerialMessage {

    private final String path;
    private final boolean success;
    private final String error;

    public CloseResponse(int seqNum, String path, boolean success, String error) {
        super(SerialMessageType.CLOSE_RESPONSE, seqNum);
        this.path = path;
        this.success = success;
        this.error = error;
    }

    public CloseResponse(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int len = readInt(is);
        path = new String(readBytes(is, len), "utf-8");
        success = is.read() > 0;
        len = readInt(is);
        error = new String(readBytes(is, len), "utf-8");
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] data = (path != null) ? path.getBytes("utf-8") : new byte[0];
        writeInt(os, data.length);
        os.write(data);
        os.write(success ? 1 : 0);
        data = (error != null) ? error.getBytes("utf-8") : new byte[0];
        writeInt(os, data.length);
        os.write(data);
    }

    public String getPath() {
        return path;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
