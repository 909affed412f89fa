package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceEnumResponse extends SerialMessage {

    private final DeviceEnumDevice[] devices;

    public DeviceEnumResponse(int seqNum, DeviceEnumDevice[] devices) {
        super(SerialMessageType.DEVICEENUM_RESPONSE, seqNum);
        this.devices = devices;
    }

    public DeviceEnumResponse(SerialMessageType type, InputStream is) throws IOException {
        super(type, is);
        int count = readInt(is);

        if (count < 0) {
            throw new IOException("Invalid device count: " + count);
        }

        List<DeviceEnumDevice> list = new ArrayList<DeviceEnumDevice>();

        for (int i = 0; i < count; i++) {
            int len = readInt(is);
            String path = new String(readBytes(is, len), "utf-8");
            int pid = readShort(is);
            int vid = readShort(is);
            len = readInt(is);
            String model = new String(readBytes(is, len), "utf-8");
            len = readInt(is);
            String manufacturer = new String(readBytes(is, len), "utf-8");
            list.add(new DeviceEnumDevice(path, pid, vid, model, manufacturer));
        }

        devices = list.toArray(new DeviceEnumDevice[0]);
    }

    public void write(OutputStream os) throws IOException {
        super.write(os);
        writeInt(os, devices.length);

        for (DeviceEnumDevice device : devices) {
            byte[] pathData = (device.getPath() != null) ? device.getPath().getBytes("utf-8") : new byte[0];
            byte[] modelData = (device.getModel() != null) ? device.getModel().getBytes("utf-8") : new byte[0];
            byte[] manufacturerData = (device.getManufacturer() != null) ? device.getManufacturer().getBytes("utf-8") : new byte[0];

            writeInt(os, pathData.length);
            os.write(pathData);
            writeShort(os, device.getProductId());
            writeShort(os, device.getVendorId());
            writeInt(os, modelData.length);
            os.write(modelData);
            writeInt(os, manufacturerData.length);
            os.write(manufacturerData);
        }
    }

    public DeviceEnumDevice[] getDevices() {
        return devices;
    }
}
