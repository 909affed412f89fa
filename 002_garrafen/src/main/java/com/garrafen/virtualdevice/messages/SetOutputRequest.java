package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetOutputRequest extends SerialMessage {

	private final String path;
	private final byte[] report;

	public SetOutputRequest(int messageId, String path, byte[] report) {
		super(SerialMessageType.SET_OUTPUT_REQUEST, messageId);
		this.path = path;
		this.report = report;
	}

	public SetOutputRequest(SerialMessageType type, InputStream in) throws IOException{
		super(type, in);
		int pathLen = readInt(in);
		path = new String(readBytes(in, pathLen), "utf-8");
		
		report = readBytes(in, readInt(in));
	}
	
	@Override
	public void write(OutputStream out) throws IOException {
		super.write(out);
		
		byte[] pathStrBuff = path.getBytes("utf-8");
		writeInt(out, pathStrBuff.length);
		out.write(pathStrBuff);
		
		writeInt(out, report.length);
		out.write(report);
	}

	public String getPath() {
		return path;
	}

	public byte[] getReport() {
		return report;
	}

}
