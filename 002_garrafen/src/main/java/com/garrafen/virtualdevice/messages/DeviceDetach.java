package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceDetach extends SerialMessage {

    private final String path;

    public DeviceDetach(int seqNum, String path) {
        super(SerialMessageType.DEVICE_DETACH, seqNum);
        this.path = path;
    }

    public DeviceDetach(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int len = readInt(is);
        path = new String(readBytes(is, len), "utf-8");
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] data = path.getBytes("utf-8");
        writeInt(os, data.length);
        os.write(data);
    }

    public String getPath() {
        return path;
    }
}
