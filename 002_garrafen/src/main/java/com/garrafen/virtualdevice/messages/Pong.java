package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Pong extends SerialMessage {

    public Pong(int seq) {
        super(SerialMessageType.PONG, seq);
    }

    public Pong(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
    }
}
