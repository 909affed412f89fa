/*
 * Returns the list of known devices. After the base header it writes a 4-byte device count, and
 * then for each device it writes a length-prefixed path, a 2-byte product ID, a 2-byte vendor ID,
 * a length-prefixed model and a length-prefixed manufacturer. The stream constructor reads the
 * entries back in exactly this field order, so a change to either side must be mirrored in the
 * other.
 */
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

    public DeviceEnumResponse(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        int deviceLen = readInt(in);
        // A negative count can only come from a corrupt or mismatched stream, so decoding stops
        // with an error instead of quietly producing an empty list.
        if (deviceLen < 0) {
            throw new IOException("Invalid device count: " + deviceLen);
        }
        List<DeviceEnumDevice> deviceList = new ArrayList<DeviceEnumDevice>();
        for (int i = 0; i < deviceLen; i++) {
            int pathLen = readInt(in);
            String path = new String(readBytes(in, pathLen), "utf-8");
            // readShort yields an unsigned value, so bytes FF FE decode to 65534 and never to a
            // negative ID.
            int productId = readShort(in);
            int vendorId = readShort(in);
            int modelLen = readInt(in);
            String model = new String(readBytes(in, modelLen), "utf-8");
            int manuLen = readInt(in);
            String manufacturer = new String(readBytes(in, manuLen), "utf-8");
            deviceList.add(new DeviceEnumDevice(path, productId, vendorId, model, manufacturer));
        }
        // A count of zero gives an empty array rather than null, so getDevices is safe to iterate
        // over.
        devices = deviceList.toArray(new DeviceEnumDevice[0]);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        writeInt(os, devices.length);
        for (DeviceEnumDevice device : devices) {
            // Null text fields are sent as zero-length, so after a round trip they come back as
            // empty strings.
            byte[] pathBytes = device.getPath() != null ? device.getPath().getBytes("utf-8") : new byte[0];
            byte[] modelBytes = device.getModel() != null ? device.getModel().getBytes("utf-8") : new byte[0];
            byte[] manufacturerBytes = device.getManufacturer() != null ? device.getManufacturer().getBytes("utf-8") : new byte[0];
            writeInt(os, pathBytes.length);
            os.write(pathBytes);
            // writeShort keeps only the low 16 bits, so a product ID of 0x12345 goes out as
            // 0x2345.
            writeShort(os, device.getProductId());
            writeShort(os, device.getVendorId());
            writeInt(os, modelBytes.length);
            os.write(modelBytes);
            writeInt(os, manufacturerBytes.length);
            os.write(manufacturerBytes);
        }
    }

    public DeviceEnumDevice[] getDevices() {
        return devices;
    }
}
