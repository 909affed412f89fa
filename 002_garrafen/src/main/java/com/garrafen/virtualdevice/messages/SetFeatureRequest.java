package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetFeatureRequest extends SerialMessage {

	private final String path;
	private final byte[] report;

	public SetFeatureRequest(int messageId, String path, byte[] report) {
		super(SerialMessageType.SET_FEATURE_REQUEST, messageId);
		this.path = path;
		this.report = report;
	}

	public SetFeatureRequest(SerialMessageType type, InputStream in) throws IOException{
		super(type, in);
		int pathLen = readInt(in);
		path = new String(readBytes(in, pathLen), "utf-8");
		
		report = readBytes(in, readInt(in));
	}
	
	@Override
	public void write(OutputStream out) throws IOException {
		super.write(out);
		
		byte[] deviceStrBuff = path.getBytes("utf-8");
		writeInt(out, deviceStrBuff.length);
		out.write(deviceStrBuff);
		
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
