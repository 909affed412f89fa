package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetFeatureResponse extends SerialMessage {

	private final String path;
	private final boolean success;
	private final String error;
	
	public SetFeatureResponse(int messageId, String path, boolean success, String error) {
		super(SerialMessageType.SET_FEATURE_RESPONSE, messageId);
		this.path = path;
		this.success = success;
		this.error = error;
	}

	public SetFeatureResponse(SerialMessageType type, InputStream in) throws IOException{
		super(type, in);
		int pathLen = readInt(in);
		path = new String(readBytes(in, pathLen), "utf-8");
		
		success = in.read() > 0;
		int errLen = readInt(in);
		error = new String(readBytes(in, errLen),"utf-8");
	}
	
	@Override
	public void write(OutputStream out) throws IOException {
		super.write(out);
		
		byte[] pathStrBuff = path.getBytes("utf-8");
		writeInt(out, pathStrBuff.length);
		out.write(pathStrBuff);
		
		out.write(success ? 1 : 0);
		
		byte[] errorStrBuff = error != null ? error.getBytes("utf-8") : new byte[0];
		writeInt(out, errorStrBuff.length);
		out.write(errorStrBuff);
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
