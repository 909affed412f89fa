package com.garrafen.virtualdevice;

import com.garrafen.messagebus.Message;
import com.garrafen.messagebus.MessageBus;
import com.garrafen.messagebus.MessageBusPresenceListener;
import com.garrafen.virtualdevice.messages.CloseRequest;
import com.garrafen.virtualdevice.messages.CloseResponse;
import com.garrafen.virtualdevice.messages.DeviceAttach;
import com.garrafen.virtualdevice.messages.DeviceDetach;
import com.garrafen.virtualdevice.messages.DeviceEnumDevice;
import com.garrafen.virtualdevice.messages.DeviceEnumRequest;
import com.garrafen.virtualdevice.messages.DeviceEnumResponse;
import com.garrafen.virtualdevice.messages.GetFeatureRequest;
import com.garrafen.virtualdevice.messages.GetFeatureResponse;
import com.garrafen.virtualdevice.messages.OpenRequest;
import com.garrafen.virtualdevice.messages.OpenResponse;
import com.garrafen.virtualdevice.messages.Ping;
import com.garrafen.virtualdevice.messages.Pong;
import com.garrafen.virtualdevice.messages.PresenceInfo;
import com.garrafen.virtualdevice.messages.ReadBulkRequest;
import com.garrafen.virtualdevice.messages.ReadBulkResponse;
import com.garrafen.virtualdevice.messages.ReadRequest;
import com.garrafen.virtualdevice.messages.ReadResponse;
import com.garrafen.virtualdevice.messages.SerialMessage;
import com.garrafen.virtualdevice.messages.SerialMessageType;
import com.garrafen.virtualdevice.messages.SetFeatureRequest;
import com.garrafen.virtualdevice.messages.SetFeatureResponse;
import com.garrafen.virtualdevice.messages.SetOutputRequest;
import com.garrafen.virtualdevice.messages.SetOutputResponse;
import com.garrafen.virtualdevice.messages.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualDeviceHost implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(VirtualDeviceHost.class.getName());

    private static final String BUS_NAME = "garrafen-virtual-device-driver";

    private static final int BUS_BUFFER_SIZE = 2097152;
    private static final int BUS_MESSAGES_SIZE = 2000;
    private static final int BUS_CLIENT_SIZE = 100;

    private static final byte SERIAL_VERSION_MAJOR = 2;
    private static final byte SERIAL_VERSION_MINOR = 0;
    private static final byte SERIAL_VERSION_RELEASE = 0;

    private final MessageBus bus;
    private final Thread readingThread;

    private final Map<String, VirtualDeviceState> DEVICES = new HashMap<>();

    private final List<UUID> CONSUMER_LIST = new ArrayList<>();

    private final List<VirtualDeviceStatusListener> STATUS_LISTENERS = new ArrayList<>();
    private final MessageBusPresenceListener STATUS_LISTENER;

    public VirtualDeviceHost() throws IOException {
        this.bus = new MessageBus(BUS_NAME, BUS_BUFFER_SIZE, BUS_CLIENT_SIZE, BUS_MESSAGES_SIZE);
        this.STATUS_LISTENER = new MessageBusPresenceListener() {
            @Override
            public void clientArrived(UUID path) {
            }

            @Override
            public void clientDeparted(UUID path) {
                Iterator<Map.Entry<String, VirtualDeviceState>> it = DEVICES.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, VirtualDeviceState> next = it.next();
                    VirtualDeviceState state = next.getValue();
                    if (state.getOpenBy().contains(path)) {
                        try {
                            state.removeOpen(path);
                        } catch (IOException ex) {
                            LOGGER.log(Level.SEVERE, "Problem closing device as part of a presence callback.", ex);
                        }
                    }
                }
                CONSUMER_LIST.remove(path);
            }
        };
        bus.addPresenceListener(STATUS_LISTENER);
        this.readingThread = startReadingThread();
        // Broadcast presence as VirtualDeviceHost
        sendMessage(null, new PresenceInfo(0, bus.getUuid(), true, 0, 0));
    }

    @Override
    public void close() throws IOException, InterruptedException {
        // Broadcast that we're disconnecting from the bus.
        sendMessage(null, new PresenceInfo(0, bus.getUuid(), true, 1, 0));
        bus.removePresenceListener(STATUS_LISTENER);
        bus.close(); // Shutdown
        readingThread.join();
    }

    // ----------------------
    // --- Device Methods ---
    // ----------------------
    public void addDevice(VirtualDevice device) throws IOException {
        DEVICES.put(device.getPath(), new VirtualDeviceState(device));
        device.setVirtualDeviceHost(this);
        DeviceAttach attach = new DeviceAttach(0, device.getPath());
        for (UUID client : CONSUMER_LIST) {
            sendMessage(client, attach);
        }
    }

    public void removeDevice(String devicePath) throws IOException {
        DEVICES.remove(devicePath);
        DeviceDetach detach = new DeviceDetach(0, devicePath);
        for (UUID client : CONSUMER_LIST) {
            sendMessage(client, detach);
        }
    }

    public void sendInputReport(String devicePath, byte[] data) throws IOException {
        VirtualDeviceState device = DEVICES.get(devicePath);
        if (device == null) { // If device path is invalid then throw IOException. 
            throw new IOException("Device " + devicePath + " doesn't exist.");
        }
        device.queueInputReport(data);
    }

    protected void sendReadHandle(VirtualDeviceReadHandle read) throws IOException {
        if (read == null || read.getReports().length <= 0) {
            throw new IOException("Read handle cannot be null and must contain more than zero reports.");
        }

        if (read.getMaxReports() < read.getReports().length) {
            throw new IOException("Too many reports for read handle, " + read.getMaxReports() + " < " + read.getReports().length);
        }

        SerialMessage message;
        if (read.getMaxReports() == 1) {
            byte[] report = read.getReports()[0];
            message = new ReadResponse(
                    read.getSeqNum(),
                    read.getPath(),
                    !read.isError(),
                    report[0],
                    report,
                    read.getErrorMsg()
            );
        } else {
            message = new ReadBulkResponse(
                    read.getSeqNum(),
                    read.getPath(),
                    !read.isError(),
                    read.getReports(),
                    read.getErrorMsg()
            );
        }
        sendMessage(read.getReplyTo(), message);
    }

    // -------------------------
    // --- Handle Messages ---
    // -------------------------
    private void handleMessage(Message msg) throws IOException {
        try (ByteArrayInputStream in = new ByteArrayInputStream(msg.getData())) {
            SerialMessage message = SerialMessageType.readMessage(in);
            if (message instanceof PresenceInfo) {
                handlePresenceInfo(msg, (PresenceInfo) message);
            } else if (message instanceof CloseRequest) {
                handleCloseRequest(msg, (CloseRequest) message);
            } else if (message instanceof DeviceEnumRequest) {
                handleDeviceEnumRequest(msg, (DeviceEnumRequest) message);
            } else if (message instanceof GetFeatureRequest) {
                handleGetFeatureRequest(msg, (GetFeatureRequest) message);
            } else if (message instanceof OpenRequest) {
                handleOpenRequest(msg, (OpenRequest) message);
            } else if (message instanceof Ping) {
                handlePing(msg, (Ping) message);
            } else if (message instanceof ReadBulkRequest) {
                handleReadBulkRequest(msg, (ReadBulkRequest) message);
            } else if (message instanceof ReadRequest) {
                handleReadRequest(msg, (ReadRequest) message);
            } else if (message instanceof SetFeatureRequest) {
                handleSetFeatureRequest(msg, (SetFeatureRequest) message);
            } else if (message instanceof SetOutputRequest) {
                handleSetOutputRequest(msg, (SetOutputRequest) message);
            } else if (message instanceof VersionInfo) {
                handleVersionInfo(msg, (VersionInfo) message);
            } else {
                LOGGER.log(Level.WARNING, "Unsupported message: {0}", message);
            }
        }
    }

    private void handlePresenceInfo(Message msg, PresenceInfo message) throws IOException {
        if (message.getNodeType() == 1) { // Track consumers
            if (message.getDirection() == 0) {
                if (!CONSUMER_LIST.contains(msg.getSource())) {
                    CONSUMER_LIST.add(msg.getSource());
                }
            } else {
                CONSUMER_LIST.remove(msg.getSource());
            }
        }
        if (message.isBroadcast()) {
            sendMessage(msg.getSource(), new PresenceInfo(
                    message.getSeqNum(),
                    bus.getUuid(),
                    false,
                    0,
                    0));
        }
    }

    private void handlePing(Message msg, Ping ping) throws IOException {
        sendMessage(msg.getSource(), new Pong(ping.getSeqNum()));
    }

    private void handleVersionInfo(Message msg, VersionInfo version) throws IOException {
        sendMessage(
                msg.getSource(),
                new VersionInfo(version.getSeqNum(),
                        SERIAL_VERSION_MAJOR,
                        SERIAL_VERSION_MINOR,
                        SERIAL_VERSION_RELEASE,
                        true));
    }

    private void handleCloseRequest(Message msg, CloseRequest close) throws IOException {
        VirtualDeviceState device = DEVICES.get(close.getPath());
        if (device == null) {
            sendMessage(msg.getSource(), new CloseResponse(close.getSeqNum(), close.getPath(), false,
                    "Device at path " + close.getPath() + " doesn't exist."));
            return;
        }
        if (device.isOpen() && device.getOpenBy().contains(msg.getSource())) {
            boolean success = true;
            String errMsg = null;
            try {
                device.removeOpen(msg.getSource());
                notifyDeviceClosed(device.getDevice(), msg.getSource());
            } catch (IOException ex) {
                success = false;
                errMsg = ex.getMessage();
            }
            sendMessage(msg.getSource(), new CloseResponse(close.getSeqNum(), close.getPath(), success, errMsg));
        } else {
            sendMessage(msg.getSource(), new CloseResponse(close.getSeqNum(), close.getPath(), false,
                    "Device at path " + close.getPath() + " isn't currently open "
                    + "(or isn't opened by you)."));
        }
    }

    private void handleDeviceEnumRequest(Message msg, DeviceEnumRequest enumDevices) throws IOException {
        List<DeviceEnumDevice> list = new ArrayList<>();
        for (Map.Entry<String, VirtualDeviceState> entry : DEVICES.entrySet()) {
            VirtualDevice device = entry.getValue().getDevice();
            list.add(new DeviceEnumDevice(
                    device.getPath(),
                    device.getProductId(),
                    device.getVendorId(),
                    device.getModel(),
                    device.getManufacturer()
            ));
        }
        DeviceEnumDevice[] devices = new DeviceEnumDevice[list.size()];
        list.toArray(devices);
        sendMessage(msg.getSource(), new DeviceEnumResponse(enumDevices.getSeqNum(), devices));
    }

    private void handleGetFeatureRequest(Message msg, GetFeatureRequest feat) throws IOException {
        VirtualDevice device = lookupOpenDeviceByPath(feat.getPath(), msg.getSource());
        if (device == null) {
            sendMessage(msg.getSource(), new GetFeatureResponse(feat.getSeqNum(), feat.getPath(), false, null,
                    "Device at path " + feat.getPath() + " doesn't exist or is not open."));
            return;
        }
        if (feat.getReportLength() < 1 || feat.getReportLength() > BUS_BUFFER_SIZE) {
            sendMessage(msg.getSource(), new GetFeatureResponse(feat.getSeqNum(), feat.getPath(), false, null,
                    "Invalid feature report length: " + feat.getReportLength()));
            return;
        }
        boolean success = true;
        String errMsg = null;
        byte[] data = null;
        try {
            data = new byte[feat.getReportLength()];
            data[0] = feat.getReportId();
            device.getFeatureReport(data);
        } catch (IOException ex) {
            success = false;
            errMsg = ex.getMessage();
        }
        sendMessage(msg.getSource(), new GetFeatureResponse(feat.getSeqNum(), feat.getPath(), success, data, errMsg));
    }

    private void handleOpenRequest(Message msg, OpenRequest open) throws IOException {
        VirtualDeviceState device = DEVICES.get(open.getPath());
        if (device == null) {
            sendMessage(msg.getSource(), new OpenResponse(open.getSeqNum(), open.getPath(), false,
                    "Device at path " + open.getPath() + " doesn't exist."));
            return;
        }
        boolean success = true;
        String errMsg = null;
        try {
            device.addOpen(msg.getSource());
            notifyDeviceOpened(device.getDevice(), msg.getSource());
        } catch (IOException ex) {
            success = false;
            errMsg = ex.getMessage();
        }
        sendMessage(msg.getSource(), new OpenResponse(open.getSeqNum(), open.getPath(), success, errMsg));
    }

    private void handleReadBulkRequest(Message msg, ReadBulkRequest readBulk) throws IOException {
        VirtualDeviceState device = DEVICES.get(readBulk.getPath());
        VirtualDevice openDevice = lookupOpenDeviceByPath(readBulk.getPath(), msg.getSource());
        if (device == null || openDevice == null) {
            sendMessage(msg.getSource(), new ReadBulkResponse(
                    readBulk.getSeqNum(), readBulk.getPath(),
                    false, new byte[][]{},
                    "Device at path " + readBulk.getPath() + " doesn't exist or is not open."));
            return;
        }
        device.addHandle(new VirtualDeviceReadHandle(
                this,
                readBulk.getPath(),
                readBulk.getSeqNum(),
                msg.getSource(),
                readBulk.getMaxReports()
        ));
    }

    private void handleReadRequest(Message msg, ReadRequest read) throws IOException {
        VirtualDeviceState device = DEVICES.get(read.getPath());
        VirtualDevice openDevice = lookupOpenDeviceByPath(read.getPath(), msg.getSource());
        if (device == null || openDevice == null) {
            sendMessage(msg.getSource(), new ReadResponse(
                    read.getSeqNum(), read.getPath(),
                    false, (byte) 0, new byte[]{},
                    "Device at path " + read.getPath() + " doesn't exist or is not open."));
            return;
        }
        device.addHandle(new VirtualDeviceReadHandle(
                this,
                read.getPath(),
                read.getSeqNum(),
                msg.getSource(),
                1
        ));
    }

    private void handleSetFeatureRequest(Message msg, SetFeatureRequest feat) throws IOException {
        VirtualDevice device = lookupOpenDeviceByPath(feat.getPath(), msg.getSource());
        if (device == null) {
            sendMessage(msg.getSource(), new SetFeatureResponse(feat.getSeqNum(), feat.getPath(), false,
                    "Device at path " + feat.getPath() + " doesn't exist or is not open."));
            return;
        }
        boolean success = true;
        String errMsg = null;
        try {
            device.setFeatureReport(feat.getReport());
        } catch (IOException ex) {
            success = false;
            errMsg = ex.getMessage();
        }
        sendMessage(msg.getSource(), new SetFeatureResponse(feat.getSeqNum(), feat.getPath(), success, errMsg));
    }

    private void handleSetOutputRequest(Message msg, SetOutputRequest output) throws IOException {
        VirtualDevice device = lookupOpenDeviceByPath(output.getPath(), msg.getSource());
        if (device == null) {
            sendMessage(msg.getSource(), new SetOutputResponse(output.getSeqNum(), output.getPath(), false,
                    "Device at path " + output.getPath() + " doesn't exist or is not open."));
            return;
        }
        boolean success = true;
        String errMsg = null;
        try {
            device.getFeatureReport(output.getReport());
        } catch (IOException ex) {
            success = false;
            errMsg = ex.getMessage();
        }
        sendMessage(msg.getSource(), new SetOutputResponse(output.getSeqNum(), output.getPath(), success, errMsg));
    }

    // -------------------------
    // --- Private Functions ---
    // -------------------------
    private VirtualDevice lookupOpenDeviceByPath(String path, UUID opener) {
        VirtualDeviceState device = DEVICES.get(path);
        if (device != null && device.isOpen() && device.getOpenBy().contains(opener)) {
            return device.getDevice();
        }
        return null;
    }

    private void sendMessage(UUID target, SerialMessage message) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            message.write(out);
            out.flush();
            bus.write(target, out.toByteArray());
        }
    }

    private Thread startReadingThread() {
        class ReadingThread implements Runnable {

            @Override
            public void run() {
                try {
                    while (true) {
                        Message msg = bus.read();
                        handleMessage(msg);
                    }
                } catch (IOException ex) {
                    LOGGER.log(Level.INFO, "Reading thread closed with an exception.", ex);
                }
            }

        }
        Thread t = new Thread(new ReadingThread(), "Message Bus Reading Thread");
        t.start();
        return t;
    }

    // ---------------------
    // --- Status Update ---
    // ---------------------
    private void notifyDeviceOpened(VirtualDevice device, UUID opener) {
        for (VirtualDeviceStatusListener l : STATUS_LISTENERS) {
            l.virtualDeviceOpened(device, opener);
        }
    }

    private void notifyDeviceClosed(VirtualDevice device, UUID opener) {
        for (VirtualDeviceStatusListener l : STATUS_LISTENERS) {
            l.virtualDeviceClosed(device, opener);
        }
    }

    public void addStatusListener(VirtualDeviceStatusListener listener) {
        STATUS_LISTENERS.add(listener);
    }

    public void removeStatusListener(VirtualDeviceStatusListener listener) {
        STATUS_LISTENERS.remove(listener);
    }

}
