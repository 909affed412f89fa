package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.ListInterface;
import com.garrafen.usbip.USBIPClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A peer's device served over USB/IP: it is leased to one {@link USBIPClient} at a time, which gets its input reports.
 */
public class USBIPDevice extends AbstractDevice {
    private static final Logger LOGGER = Logger.getLogger(USBIPDevice.class.getName());

    /** USB/IP's device record: path[256], busid[32], then the fixed fields. */
    private static final int DEVICE_RECORD_LENGTH = 312;

    /** USB full speed. */
    private static final int SPEED = 2;

    private USBIPClient client;

    public USBIPDevice(String endpointUuid, DeviceInformation devInfo, int busId, MSignServerConnection connection) {
        super(endpointUuid, devInfo, busId, connection);
    }

    /**
     * Leases the device to a client, or releases it with null.
     *
     * @param client The client.
     */
    public synchronized void setClient(USBIPClient client) {
        this.client = client;
    }

    /**
     * @return The USB/IP bus id of this device, "BUS-DEVICE".
     */
    @Override
    public String getBusId() {
        // For example, bus "1" and device 3 give "1-3".
        return super.getBusId() + "-" + getDevId();
    }

    /**
     * Builds the device's USB/IP device record.
     *
     * @param withInterfaces True to follow it with the interface records, as OP_REP_DEVLIST does.
     * @return The record.
     */
    public byte[] getListResponse(boolean withInterfaces) {
        DeviceInformation info = getDevInfo();
        List<ListInterface> interfaces = info.getInterfaces();
        // Each interface record adds 4 bytes; with two interfaces the buffer is 312 + 8 = 320
        // bytes.
        ByteBuffer record = ByteBuffer.allocate(DEVICE_RECORD_LENGTH + (withInterfaces ? 4 * interfaces.size() : 0));

        byte[] path = ("/sys/devices/msign/" + getEndpointUuid() + "/" + getDevId()).getBytes(StandardCharsets.US_ASCII);
        byte[] busId = getBusId().getBytes(StandardCharsets.US_ASCII);
        // At most 255 bytes are copied, so the zero-filled 256-byte field always ends with a NUL;
        // busid likewise keeps 31 of 32.
        record.put(path, 0, Math.min(path.length, 255));
        record.position(256);
        record.put(busId, 0, Math.min(busId.length, 31));
        record.position(288);
        // The base bus id must be a decimal number, or parseInt throws NumberFormatException.
        record.putInt(Integer.parseInt(super.getBusId()));
        record.putInt(getDevId());
        record.putInt(SPEED);
        // ByteBuffer is big-endian by default, which is USB/IP's network byte order; each value is
        // truncated to its field width.
        record.putShort((short) info.getVendorId());
        record.putShort((short) info.getProductId());
        record.putShort((short) info.getDeviceId());
        record.put((byte) info.getDeviceClass());
        record.put((byte) info.getDeviceSubClass());
        record.put((byte) info.getProtocol());
        // Configuration value, always 1.
        record.put((byte) 1);
        record.put((byte) info.getNumConfigurations());
        record.put((byte) interfaces.size());

        if (withInterfaces) {
            for (ListInterface iface : interfaces) {
                record.put((byte) iface.getInterfaceClass());
                record.put((byte) iface.getInterfaceSubClass());
                record.put((byte) iface.getInterfaceProtocol());
                // Padding byte that ends each 4-byte interface record.
                record.put((byte) 0);
            }
        }

        return record.array();
    }

    /**
     * Hands an input report to the client holding the device.
     */
    @Override
    public void sendInputReport(int reportId, byte[] report) {
        USBIPClient holder;

        // The holder is read under the lock and used outside it, so a slow send never blocks
        // setClient.
        synchronized (this) {
            holder = client;
        }

        // With no client holding the device the report is dropped; a send failure is logged, not
        // thrown.
        if (holder != null) {
            try {
                holder.sendOutputReport(report);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Problem sending input report to USB/IP client.", e);
            }
        }
    }
}
