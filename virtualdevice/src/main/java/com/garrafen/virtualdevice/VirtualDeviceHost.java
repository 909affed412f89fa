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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class acts as a host for VirtualDevice implementations and broadcasts them as USB devices to the IDS.
 *
 * Nb. Normal usage is to create this object and let it handle all of the network traffic.  If any IOExceptions are
 *     thrown, log them and continue.  The code should never crash due to network traffic exceptions.
 *
 */
public class VirtualDeviceHost implements AutoCloseable {
    /** For logging. */
    private static final Logger LOGGER = Logger.getLogger(VirtualDeviceHost.class.getName());

    /** The name of the message bus used for communication on this computer. */
    private static final String BUS_NAME = "garrafen-virtual-device-driver";

    /** The buffer size of the message bus in bytes. */
    private static final int BUS_BUFFER_SIZE = 2097152;

    /** The maximum number of messages that the bus can handle in a single buffer flush. */
    private static final int BUS_MESSAGES_SIZE = 2000;

    /** The maximum number of clients allowed on the bus. */
    private static final int BUS_CLIENT_SIZE = 100;

    /** This driver's major version, anything different is a backward compatibility clash. */
    private static final byte SERIAL_VERSION_MAJOR = 2;

    /**
     * This driver's minor version, anything different indicates compatibility but perhaps introducing of new features
     * that are unusable.  For example, if the driver is 2.0.0 and the IDS is 2.1.0, this just means the IDS had new
     * features and an older driver is unlikely to be interested in them.
     */
    private static final byte SERIAL_VERSION_MINOR = 0;

    /**
     * This driver's release version, anything different means mostly bug fixes have been introduced.
     */
    private static final byte SERIAL_VERSION_RELEASE = 0;

    /** MessageBus object. */
    private final MessageBus bus;

    /** The reading thread. */
    private final Thread readingThread;

    /** The hosted devices by path. */
    private final Map<String, VirtualDeviceState> DEVICES = new ConcurrentHashMap<>();

    /** The list of computers UUID listening for device information. */
    private final List<UUID> CONSUMER_LIST = new CopyOnWriteArrayList<>();

    /** List of listeners. */
    private final List<VirtualDeviceStatusListener> STATUS_LISTENERS = new ArrayList<>();

    /**
     * Listens for clients joining and leaving the network.  When they leave, all device handles are updated.
     */
    private final MessageBusPresenceListener STATUS_LISTENER;

    /**
     * Creates a virtual device host as a bus server.
     *
     * @throws IOException An IOException that occurs during initialization of the message bus.
     */
    public VirtualDeviceHost() throws IOException {
        // The client limit is passed before the message limit, the reverse of the order the
        // constants are declared in.
        bus = new MessageBus(BUS_NAME, BUS_BUFFER_SIZE, BUS_CLIENT_SIZE, BUS_MESSAGES_SIZE);

        // Clean up lost presences:
        // Each time a presence goes away, check the state and remove it if it's there.
        STATUS_LISTENER = new MessageBusPresenceListener() {
            // Arrivals need no action: a client becomes a consumer only when it sends a
            // PresenceInfo arrival as a consumer.
            @Override
            public void clientArrived(UUID client) { }

            // Drops a departed client from every device it holds open and from the consumer list,
            // so no later announcement or reply is addressed to it.
            @Override
            public void clientDeparted(UUID client) {
                // Close any devices opened by this client.  This is very ugly, super brute force but should work.
                for (Map.Entry<String, VirtualDeviceState> entry : DEVICES.entrySet()) {
                    VirtualDeviceState vds = entry.getValue();

                    // Only devices this client has open are touched. A removeOpen failure is
                    // logged and the loop goes on, so one bad device does not leave the client
                    // holding the others.
                    if (vds.getOpenBy().contains(client)) {
                        try {
                            vds.removeOpen(client);
                        } catch(IOException ex) {
                            LOGGER.log(Level.SEVERE, "Problem closing device as part of a presence callback.", ex);
                        }
                    }
                }

                CONSUMER_LIST.remove(client);
            }
        };

        // Registered before the reading thread starts and before the arrival broadcast, so
        // departures of clients that answer it are already seen.
        bus.addPresenceListener(STATUS_LISTENER);

        // Read buffer.
        readingThread = startReadingThread();

        // Announce our arrival.
        sendMessage(null, new PresenceInfo(0, bus.getUuid(), true, PresenceInfo.DIR_ARRIVAL, PresenceInfo.TYPE_PRODUCER));
    }

    /**
     * Order matters: the departure notice must be written while the bus is still open, and join()
     * comes last. The reading loop has no exit except bus.read() throwing an IOException, so
     * join() returns only once that happens.
     */
    @Override
    public void close() throws IOException, InterruptedException {
        // Tell everyone we're leaving.
        sendMessage(null, new PresenceInfo(0, bus.getUuid(), true, PresenceInfo.DIR_DEPARTURE, PresenceInfo.TYPE_PRODUCER));

        bus.removePresenceListener(STATUS_LISTENER);

        bus.close();
        readingThread.join();
    }

    /**
     * Adds a device to the host.
     */
    public void addDevice(VirtualDevice device) throws IOException {
        // The state is stored before the device is given the host, so a sendInputReport made from
        // setVirtualDeviceHost already finds it. A device already at this path is replaced, its
        // state discarded, and no DeviceDetach is sent for it.
        DEVICES.put(device.getPath(), new VirtualDeviceState(device));
        device.setVirtualDeviceHost(this);
        DeviceAttach announce = new DeviceAttach(0, device.getPath());

        // Announce the device to all consumers.
        for (UUID consumer : CONSUMER_LIST) {
            sendMessage(consumer, announce);
        }
    }

    /**
     * Removes a device from the host.
     */
    public void removeDevice(String path) throws IOException {
        // An unknown path is not an error; the detach is announced anyway.
        DEVICES.remove(path);
        DeviceDetach announce = new DeviceDetach(0, path);

        // Announce the removal to all consumers.
        for (UUID consumer : CONSUMER_LIST) {
            sendMessage(consumer, announce);
        }
    }

    /**
     * Sends an input report to all the clients who have opened the device and are waiting.
     */
    public void sendInputReport(String path, byte[] report) throws IOException {
        VirtualDeviceState vds = DEVICES.get(path);

        if (vds == null) {
            throw new IOException("Device " + path + " doesn't exist.");
        }

        vds.queueInputReport(report);
    }

    /**
     * Sends the response for a read handle.
     */
    protected void sendReadHandle(VirtualDeviceReadHandle vdrh) throws IOException {
        // At least one report is required even for an error reply, because a single-report reply
        // reads report[0] as its report id.
        if (vdrh == null || vdrh.getReports().length <= 0) {
            throw new IOException("Read handle cannot be null and must contain more than zero reports.");
        }
        // maxReports is the limit the client asked for, and a reply must not exceed it.
        if (vdrh.getMaxReports() < vdrh.getReports().length) {
            throw new IOException("Too many reports for read handle, " + vdrh.getMaxReports() + " < " + vdrh.getReports().length);
        }

        SerialMessage sm;

        // A maxReports of 1 is what a plain ReadRequest creates, and it gets a ReadResponse. A
        // ReadBulkRequest asking for 1 report is answered the same way; any larger limit gets a
        // ReadBulkResponse.
        if (vdrh.getMaxReports() == 1) {
            byte [] report = vdrh.getReports()[0];
            // The first byte of the report is sent as its report id.
            sm = new ReadResponse(vdrh.getSeqNum(), vdrh.getPath(), !vdrh.isError(), report[0], report, vdrh.getErrorMsg());
        } else {
            sm = new ReadBulkResponse(vdrh.getSeqNum(), vdrh.getPath(), !vdrh.isError(), vdrh.getReports(), vdrh.getErrorMsg());
        }

        sendMessage(vdrh.getReplyTo(), sm);
    }

    /**
     * Main method for handling messages.  This method is blocking and doesn't use locks.
     */
    private void handleMessage(Message busMessage) throws IOException {
        // Called only from the reading thread, so handlers run one at a time. Each bus message
        // holds one serialized message, and anything after it is not read.
        try (ByteArrayInputStream in = new ByteArrayInputStream(busMessage.getData())) {
            SerialMessage msg = SerialMessageType.readMessage(in);

            if (msg instanceof PresenceInfo) {
                handlePresenceInfo(busMessage, (PresenceInfo) msg);
            } else if (msg instanceof CloseRequest) {
                handleCloseRequest(busMessage, (CloseRequest) msg);
            } else if (msg instanceof DeviceEnumRequest) {
                handleDeviceEnumRequest(busMessage, (DeviceEnumRequest) msg);
            } else if (msg instanceof GetFeatureRequest) {
                handleGetFeatureRequest(busMessage, (GetFeatureRequest) msg);
            } else if (msg instanceof OpenRequest) {
                handleOpenRequest(busMessage, (OpenRequest) msg);
            } else if (msg instanceof Ping) {
                handlePing(busMessage, (Ping) msg);
            } else if (msg instanceof ReadBulkRequest) {
                handleReadBulkRequest(busMessage, (ReadBulkRequest) msg);
            } else if (msg instanceof ReadRequest) {
                handleReadRequest(busMessage, (ReadRequest) msg);
            } else if (msg instanceof SetFeatureRequest) {
                handleSetFeatureRequest(busMessage, (SetFeatureRequest) msg);
            } else if (msg instanceof SetOutputRequest) {
                handleSetOutputRequest(busMessage, (SetOutputRequest) msg);
            } else if (msg instanceof VersionInfo) {
                handleVersionInfo(busMessage, (VersionInfo) msg);
            } else {
                // Unknown message types are logged and left unanswered, so the sender gets no
                // error reply.
                LOGGER.log(Level.WARNING, "Unsupported message: {0}", msg);
            }
        }
    }

    /* ****************************************************************************************************************
     * Message Handlers
     */

    private void handlePresenceInfo(Message msg, PresenceInfo info) throws IOException {
        // Only consumers are tracked. Producers and other node types can still get the broadcast
        // reply below, but they are never added to the consumer list.
        if (info.getNodeType() == PresenceInfo.TYPE_CONSUMER) {
            // If they are only looking, don't add them.
            if (info.getDirection() == PresenceInfo.DIR_ARRIVAL && !CONSUMER_LIST.contains(msg.getSource())) {
                CONSUMER_LIST.add(msg.getSource());
            } else if (info.getDirection() != PresenceInfo.DIR_ARRIVAL) {
                // Any direction other than arrival counts as a departure.
                CONSUMER_LIST.remove(msg.getSource());
            }
        }

        // On broadcast discovery, reply.
        if (info.isBroadcast()) {
            // The reply goes only to the sender, keeps its sequence number and is marked
            // non-broadcast. Another host running this code therefore does not answer it, so two
            // hosts do not keep replying to each other.
            sendMessage(msg.getSource(), new PresenceInfo(info.getSeqNum(), bus.getUuid(), false, PresenceInfo.DIR_ARRIVAL, PresenceInfo.TYPE_PRODUCER));
        }
    }

    private void handlePing(Message msg, Ping request) throws IOException {
        sendMessage(msg.getSource(), new Pong(request.getSeqNum()));
    }

    /**
     * Replies whatever version the sender gave; no compatibility check is made here.
     */
    private void handleVersionInfo(Message msg, VersionInfo request) throws IOException {
        // Reply with our own version for negotiation.
        sendMessage(msg.getSource(), new VersionInfo(request.getSeqNum(), SERIAL_VERSION_MAJOR, SERIAL_VERSION_MINOR, SERIAL_VERSION_RELEASE, true));
    }

    private void handleCloseRequest(Message msg, CloseRequest request) throws IOException {
        VirtualDeviceState vds = DEVICES.get(request.getPath());

        // Every outcome is answered: an unknown path, a close by a client holding it open, or a
        // refusal when the sender has not opened it.
        if (vds == null) {
            sendMessage(msg.getSource(), new CloseResponse(request.getSeqNum(), request.getPath(), false, "Device at path " + request.getPath() + " doesn't exist."));
        } else if (vds.isOpen() && vds.getOpenBy().contains(msg.getSource())) {
            boolean success = true;
            String error = null;

            try {
                vds.removeOpen(msg.getSource());
                // Listeners are told only after removeOpen succeeds.
                notifyDeviceClosed(vds.getDevice(), msg.getSource());
            } catch (IOException e) {
                success = false;
                error = e.getMessage();
            }

            sendMessage(msg.getSource(), new CloseResponse(request.getSeqNum(), request.getPath(), success, error));
        } else {
            sendMessage(msg.getSource(), new CloseResponse(request.getSeqNum(), request.getPath(), false, "Device at path " + request.getPath() + " isn't currently open (or isn't opened by you)."));
        }
    }

    private void handleDeviceEnumRequest(Message msg, DeviceEnumRequest request) throws IOException {
        List<DeviceEnumDevice> list = new ArrayList<>();
        
        for (Map.Entry<String, VirtualDeviceState> entry : DEVICES.entrySet()) {
            VirtualDevice vd = entry.getValue().getDevice();
            // Every hosted device is listed, open or not, whoever asks.
            list.add(new DeviceEnumDevice(vd.getPath(), vd.getProductId(), vd.getVendorId(), vd.getModel(), vd.getManufacturer()));
        }
        
        DeviceEnumDevice [] arr = new DeviceEnumDevice[list.size()];
        list.toArray(arr);
        
        sendMessage(msg.getSource(), new DeviceEnumResponse(request.getSeqNum(), arr));
    }

    private void handleGetFeatureRequest(Message msg, GetFeatureRequest request) throws IOException {
        VirtualDevice vd = lookupOpenDeviceByPath(request.getPath(), msg.getSource());

        if (vd != null) {
            boolean success = true;
            String error = null;
            byte[] rpt = null;
            
            try {
                // Under 1 leaves no room for the report id in rpt[0]. The cap at the bus buffer
                // size (2097152 bytes) keeps a request from allocating more than the bus could
                // carry.
                if (request.getReportLength() < 1 || request.getReportLength() > BUS_BUFFER_SIZE) {
                    throw new IOException("Invalid report length: " + request.getReportLength());
                }
                rpt = new byte[request.getReportLength()];
                // The device fills rpt in place, with byte 0 already holding the requested report
                // id.
                rpt[0] = request.getReportId();
                vd.getFeatureReport(rpt);
            } catch (IOException e) {
                success = false;
                error = e.getMessage();
            }
            
            // On failure rpt is null when the length was refused, or whatever the device wrote
            // before throwing.
            sendMessage(msg.getSource(), new GetFeatureResponse(request.getSeqNum(), request.getPath(), success, rpt, error));
        } else {
            sendMessage(msg.getSource(), new GetFeatureResponse(request.getSeqNum(), request.getPath(), false, null, "Device at path " + request.getPath() + " doesn't exist or is not open."));
        }
    }

    private void handleOpenRequest(Message msg, OpenRequest request) throws IOException {
        VirtualDeviceState vds = DEVICES.get(request.getPath());

        if (vds != null) {
            boolean success = true;
            String error = null;
            
            try {
                // Nothing here checks who else has the device open; an exception from addOpen
                // becomes the error reply.
                vds.addOpen(msg.getSource());
                notifyDeviceOpened(vds.getDevice(), msg.getSource());
            } catch (IOException e) {
                success = false;
                error = e.getMessage();
            }
            
            sendMessage(msg.getSource(), new OpenResponse(request.getSeqNum(), request.getPath(), success, error));
        } else {
            sendMessage(msg.getSource(), new OpenResponse(request.getSeqNum(), request.getPath(), false, "Device at path " + request.getPath() + " doesn't exist."));
        }
    }

    private void handleReadBulkRequest(Message msg, ReadBulkRequest request) throws IOException {
        VirtualDeviceState vds = DEVICES.get(request.getPath());
        // Both lookups must succeed, since vd is non-null only when the sender has the device
        // open.
        VirtualDevice vd = lookupOpenDeviceByPath(request.getPath(), msg.getSource());

        // A limit under 1 is refused at once: such a handle could never be answered, because
        // sendReadHandle needs at least one report.
        if (vds != null && vd != null && request.getMaxReports() < 1) {
            sendMessage(msg.getSource(), new ReadBulkResponse(request.getSeqNum(), request.getPath(), false, new byte[0][], "Invalid maximum report count: " + request.getMaxReports()));
        } else if (vds != null && vd != null) {
            // Queue the handle; it is answered with the queued reports as soon as any are available.
            vds.addHandle(new VirtualDeviceReadHandle(this, request.getPath(), request.getSeqNum(), msg.getSource(), request.getMaxReports()));            
        } else {
            sendMessage(msg.getSource(), new ReadBulkResponse(request.getSeqNum(), request.getPath(), false, new byte[0][], "Device at path " + request.getPath() + " doesn't exist or is not open."));
        }
    }

    private void handleReadRequest(Message msg, ReadRequest request) throws IOException {
        VirtualDeviceState vds = DEVICES.get(request.getPath());
        VirtualDevice vd = lookupOpenDeviceByPath(request.getPath(), msg.getSource());

        if (vds != null && vd != null) {
            // A plain read is a handle capped at one report, which sendReadHandle answers with a
            // ReadResponse.
            vds.addHandle(new VirtualDeviceReadHandle(this, request.getPath(), request.getSeqNum(), msg.getSource(), 1));
        } else {
            // The failure reply carries report id 0 and an empty report.
            sendMessage(msg.getSource(), new ReadResponse(request.getSeqNum(), request.getPath(), false, (byte) 0, new byte[0], "Device at path " + request.getPath() + " doesn't exist or is not open."));
        }
    }

    private void handleSetFeatureRequest(Message msg, SetFeatureRequest request) throws IOException {
        VirtualDevice vd = lookupOpenDeviceByPath(request.getPath(), msg.getSource());

        if (vd != null) {
            boolean success = true;
            String error = null;
            
            try {
                // The report is passed on as received; its length and id are not checked here.
                vd.setFeatureReport(request.getReport());
            } catch (IOException e) {
                success = false;
                error = e.getMessage();
            }
            
            sendMessage(msg.getSource(), new SetFeatureResponse(request.getSeqNum(), request.getPath(), success, error));
        } else {
            sendMessage(msg.getSource(), new SetFeatureResponse(request.getSeqNum(), request.getPath(), false, "Device at path " + request.getPath() + " doesn't exist or is not open."));
        }
    }

    private void handleSetOutputRequest(Message msg, SetOutputRequest request) throws IOException {
        VirtualDevice vd = lookupOpenDeviceByPath(request.getPath(), msg.getSource());

        if (vd != null) {
            boolean success = true;
            String error = null;
            
            try {
                vd.setOutputReport(request.getReport());
            } catch (IOException e) {
                success = false;
                error = e.getMessage();
            }
            
            sendMessage(msg.getSource(), new SetOutputResponse(request.getSeqNum(), request.getPath(), success, error));
        } else {
            sendMessage(msg.getSource(), new SetOutputResponse(request.getSeqNum(), request.getPath(), false, "Device at path " + request.getPath() + " doesn't exist or is not open."));
        }
    }

    /* ****************************************************************************************************************
     * Helper Methods
     */

    /**
     * Lookup a device, but validate that a) it's open and b) the client has access to it (i.e., is the same client who
     * opened it).
     *
     * @param path The device's path.
     * @param whosAsking The client who sent the message and to whom the reply will be returned.
     * @return The device or null if it can't found.
     */
    private VirtualDevice lookupOpenDeviceByPath(String path, UUID whosAsking) {
        VirtualDeviceState vds = DEVICES.get(path);

        return (vds != null && vds.isOpen() && vds.getOpenBy().contains(whosAsking) ? vds.getDevice() : null);
    }

    /**
     * Send a message to the specified client.
     *
     * @param dest The destination UUID to receive the message.  Null broadcasts to all clients.
     * @param message The SerialMessage to send.
     * @throws IOException An error that occurs while serializing or writing the message.
     */
    private void sendMessage(UUID dest, SerialMessage message) throws IOException {
        // The message is serialized fully before writing, so a failing message.write puts nothing
        // on the bus.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            message.write(os);
            os.flush();

            bus.write(dest, os.toByteArray());
        }
    }

    /**
     * Reads messages from the message bus and handles them
     * @return A thread that will handle incoming messages.
     */
    private Thread startReadingThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException from one message is logged and the loop goes on. Only a
                    // failing bus.read() ends the loop normally, and close() waits for that; a
                    // RuntimeException from a handler also ends the thread.
                    while (true) {
                        Message message = bus.read();

                        try {
                            handleMessage(message);
                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Problem handling a message.", e);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Reading thread closed with an exception.", e);
                }
            }
        }, "Message Bus Reading Thread");

        t.start();

        return t;
    }

    private void notifyDeviceOpened(VirtualDevice device, UUID uuid) {
        for (VirtualDeviceStatusListener vdsl : STATUS_LISTENERS) {
            vdsl.virtualDeviceOpened(device, uuid);
        }
    }

    private void notifyDeviceClosed(VirtualDevice device, UUID uuid) {
        for (VirtualDeviceStatusListener vdsl : STATUS_LISTENERS) {
            vdsl.virtualDeviceClosed(device, uuid);
        }
    }

    /* ****************************************************************************************************************
     * Getter and Setters
     */

    public void addStatusListener(VirtualDeviceStatusListener vdsl) {
        STATUS_LISTENERS.add(vdsl);
    }

    public void removeStatusListener(VirtualDeviceStatusListener vdsl) {
        STATUS_LISTENERS.remove(vdsl);
    }
}
