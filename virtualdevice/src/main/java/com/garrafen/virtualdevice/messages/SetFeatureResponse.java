/*
 * Reports the outcome of a feature write for a path: a length-prefixed UTF-8 path, one status
 * byte, then a length-prefixed UTF-8 error text. The stream constructor reads these fields in
 * exactly the order write emits them.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetFeatureResponse extends SerialMessage {

    private final String path;
    private final boolean success;
    private final String error;

    public SetFeatureResponse(int seqNum, String path, boolean success, String error) {
        super(SerialMessageType.SET_FEATURE_RESPONSE, seqNum);
        this.path = path;
        this.success = success;
        this.error = error;
    }

    public SetFeatureResponse(SerialMessageType type, InputStream in) throws IOException {
        super(type,in);
        int pathLen = readInt(in);
        path = new String(readBytes(in,pathLen),"utf-8");
        // The status byte is 1 for true and 0 for false; -1 at end of stream also reads as false.
        success = in.read()>0;
        int errorLen = readInt(in);
        error = new String(readBytes(in,errorLen),"utf-8");
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        byte[] pathBytes = path.getBytes("utf-8");
        this.writeInt(os,pathBytes.length);
        os.write(pathBytes);
        os.write(success?1:0);
        // A null error is sent with length 0, so after a round trip it comes back as an empty
        // string, not null.
        byte[] errorBytes = error!=null?error.getBytes("utf-8"):new byte[0];
        this.writeInt(os,errorBytes.length);
        os.write(errorBytes);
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
