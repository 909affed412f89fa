package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VersionInfo extends SerialMessage {
	private final int totalLen;
	private final byte versionMajor;
	private final byte versionMinor;
	private final byte versionRelease;
	private final boolean supportsBulk;

	public VersionInfo(int messageId, byte versionMajor, byte versionMinor, byte versionRelease, boolean supportsBulk) {
		super(SerialMessageType.VERSION_INFO, messageId);
		totalLen = 4;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.versionRelease = versionRelease;
		this.supportsBulk = supportsBulk;
	}

	public VersionInfo(SerialMessageType type, InputStream in) throws IOException{
		super(type, in);
		totalLen = readInt(in);
		
		byte[] data = readBytes(in, totalLen);
		versionMajor = data[0];
		versionMinor = data[1];
		versionRelease = data[2];
		supportsBulk = (data[3] & 0xFF) > 0;
	}
	
	@Override
	public void write(OutputStream out) throws IOException {
		super.write(out);

		writeInt(out, totalLen);
		out.write(versionMajor);
		out.write(versionMinor);
		out.write(versionRelease);
		out.write(supportsBulk ? 1 : 0);
	}

	public int getTotalLen() {
		return totalLen;
	}

	public byte getVersionMajor() {
		return versionMajor;
	}
	
	public byte getVersionMinor() {
		return versionMinor;
	}
	
	public byte getVersionRelease() {
		return versionRelease;
	}

	public boolean supportsBulk() {
		return supportsBulk;
	}
}
