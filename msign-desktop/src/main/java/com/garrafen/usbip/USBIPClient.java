package com.garrafen.usbip;

import com.garrafen.msign.desktop.USBIPDevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class USBIPClient extends Thread {

    private static final Logger DEBUG = Logger.getLogger(USBIPClient.class.getName());

    private final Socket client;

    private final InputStream in;
    private final OutputStream out;

    private boolean running = true;

    private final List<URBRequest> outSeqs = new ArrayList<>();
    private final List<InputReport> outQueue = new ArrayList<>();

    private static final int OP_REQ_DEVLIST = 0x00008005;
    private static final int OP_REP_DEVLIST = 0x00000005;

    private static final int OP_REQ_IMPORT = 0x00008003;
    private static final int OP_REP_IMPORT = 0x00000003;

    private static final int USBIP_CMD_SUBMIT = 0x00000001;
    private static final int USBIP_RET_SUBMIT = 0x00000003;

    private static final int USBIP_CMD_UNLINK = 0x00000002;
    private static final int USBIP_RET_UNLINK = 0x00000004;

    private static final int STATUS_OK = 0x00000000;
    private static final int STATUS_ERROR = 0x00000001;

    private static final int USBIP_DIR_OUT = 0x00000000;

    private static final int REQUEST_GET_STATUS = 0x00;
    private static final int REQUEST_CLEAR_FEATURE = 0x01;
    private static final int REQUEST_SET_FEATURE = 0x03;
    private static final int REQUEST_SET_ADDRESS = 0x05;
    private static final int REQUEST_GET_DESCRIPTOR = 0x06;
    private static final int REQUEST_SET_DESCRIPTOR = 0x07;
    private static final int REQUEST_GET_CONFIGURATION = 0x08;
    private static final int REQUEST_SET_CONFIGURATION = 0x09;
    private static final int REQUEST_GET_INTERFACE = 0x0A;
    private static final int REQUEST_SET_INTERFACE = 0x0B;
    private static final int REQUEST_SYNCH_FRAME = 0x0C;

    private USBIPDevice device;

    private final USBIPListener parent;

    private int usbipVersion;

    USBIPClient(final Socket client, USBIPListener parent) throws IOException {

        this.client = client;
        this.parent = parent;

        this.in = new BufferedInputStream(client.getInputStream());
        this.out = new BufferedOutputStream(client.getOutputStream());

        setName("USBIP Client Connection Thread - " + client.getRemoteSocketAddress().toString());
    }

    @Override
    public void run() {

        while (running) {

            try {

                int command;

                try {
                    usbipVersion = readShort();
                    command = readShort();
                } catch (IOException ex) {
                    DEBUG.log(Level.INFO, "Client " + getClient().getRemoteSocketAddress() + " shut down connection gracefully.", ex);
                    close();
                    break;
                }

                switch (command) {

                    case OP_REQ_IMPORT:

                        readInt();

                        final byte[] devBase = new byte[32];

                        readBytes(devBase);

                        int busIdLen = devBase.length;

                        for (int i = 0; i < devBase.length; i++) {
                            if (devBase[i] == 0x00) {
                                busIdLen = i;
                                i = devBase.length;
                            }
                        }

                        final String busId = (new String(devBase, 0, busIdLen, "US-ASCII")).trim();

                        DEBUG.log(Level.FINE, "Client {0} requested import of {1}.", new Object[]{getClient().getRemoteSocketAddress(), busId});

                        importDevice(busId);

                        break;
                    case OP_REQ_DEVLIST:

                        DEBUG.log(Level.FINE, "Client {0} requested a device list.", getClient().getRemoteSocketAddress());

                        readInt();

                        sendDeviceList();

                        break;
                    case USBIP_CMD_SUBMIT:

                        DEBUG.log(Level.FINEST, "Client {0} submitted command to {1}.", new Object[]{getClient().getRemoteSocketAddress(), device.getBusId()});

                        readCommand();

                        break;
                    case USBIP_CMD_UNLINK:

                        DEBUG.log(Level.WARNING, "Client {0} requested unlink.", new Object[]{getClient().getRemoteSocketAddress()});

                        readUnlink();

                        break;
                    default:
                        DEBUG.log(Level.WARNING, "Unknown command id coming from client, got {0}. Disconnecting.", command);
                        close();
                        break;
                }

            } catch (IOException ex) {
                DEBUG.log(Level.WARNING, "Problem reading from client socket.", ex);
                close();
            }

        }

        if (device != null) {
            DeviceManager.releaseDevice(device);
        }

        parent.clientClosed(this);
    }

    private void readUnlink() throws IOException {

        final int seqNum = readInt();
        final int devId = readInt();
        final int direction = readInt();
        final int ep = readInt();
        final int unlinkSeqNum = readInt();

        readBytes(new byte[24]);

        synchronized (outSeqs) {
            List<URBRequest> outSeqsBuf = new ArrayList<>();
            for (URBRequest item : outSeqs) {
                if (unlinkSeqNum == item.getSeqNum()) {
                    outSeqsBuf.add(item);
                }
            }

            for (URBRequest item : outSeqsBuf) {
                outSeqs.remove(item);
            }
        }

        byte[] cmdBack = new byte[48];

        writeInt(cmdBack, USBIP_RET_UNLINK, 0);
        writeInt(cmdBack, seqNum, 4);
        writeInt(cmdBack, devId, 8);
        writeInt(cmdBack, direction, 12);
        writeInt(cmdBack, ep, 16);
        writeInt(cmdBack, STATUS_OK, 20);

        synchronized (out) {
            out.write(cmdBack);
            out.flush();
        }

    }

    private void readCommand() throws IOException {

        final int seqNum = readInt();
        final int devId = readShort();
        final int busnum = readShort();
        final int direction = readInt();
        final int ep = readInt();
        final int transferFlags = readInt();
        final int transferBufferLength = readInt();
        final int startFrame = readInt();
        final int numberOfpackets = readInt();
        final int interval = readInt();

        byte[] setupBuffer;

        setupBuffer = new byte[8];

        readBytes(setupBuffer);

        final byte bRequest = setupBuffer[1];
        final int wValue = ((setupBuffer[3] & 0xFF) << 8) + (setupBuffer[2] & 0xFF);
        final int wLength = ((setupBuffer[7] & 0xFF) << 8) + (setupBuffer[6] & 0xFF);

        // Requests to the control endpoint are handled by their setup packet.
        if (ep == 0) {

            switch (bRequest) {
                case REQUEST_GET_STATUS:

                    break;
                case REQUEST_CLEAR_FEATURE: {

                    final int featureId = wValue & 0xFF;
                    byte[] featureBuffer = new byte[wLength];

                    device.getFeatureReport(featureId, featureBuffer, (len, report) -> {
                        try {
                            sendCmdResponse(seqNum, ep, new byte[8], report);
                            flushOutputQueue();
                        } catch (IOException ex) {
                            Logger.getLogger(USBIPClient.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });

                    break;
                }
                case REQUEST_SET_FEATURE:

                    DEBUG.log(Level.INFO, "Client {0} requested set feature -- UNIMPLEMENTED.", new Object[]{getClient().getRemoteSocketAddress()});

                    break;
                case REQUEST_SET_ADDRESS:

                    DEBUG.log(Level.INFO, "Client {0} requested set address -- UNIMPLEMENTED.", new Object[]{getClient().getRemoteSocketAddress()});

                    break;
                case REQUEST_GET_DESCRIPTOR:

                    final int descType = (wValue >> 8);
                    final int descIndex = wValue & 0xFF;

                    device.getDescriptor(ep, descType, descIndex, transferBufferLength, (byte[] descriptor) -> {
                        if (descriptor != null) {

                            final int realLength = transferBufferLength < descriptor.length ? transferBufferLength : descriptor.length;

                            byte[] realData = new byte[realLength];

                            System.arraycopy(descriptor, 0, realData, 0, realLength);

                            try {
                                sendCmdResponse(seqNum, ep, new byte[8], realData);
                                flushOutputQueue();
                            } catch (IOException ex) {
                                Logger.getLogger(USBIPClient.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });

                    break;
                case REQUEST_SET_DESCRIPTOR:

                    DEBUG.log(Level.INFO, "Client {0} requested set descriptor -- UNIMPLEMENTED.", new Object[]{getClient().getRemoteSocketAddress()});

                    break;
                case REQUEST_GET_CONFIGURATION:

                    DEBUG.log(Level.INFO, "Client {0} requested get configuration -- UNIMPLEMENTED.", new Object[]{getClient().getRemoteSocketAddress()});

                    break;
                case REQUEST_SET_CONFIGURATION:

                    final int reportId = wValue & 0xFF;
                    byte[] buffer = new byte[wLength];

                    readBytes(buffer);

                    device.setFeatureReport(reportId, buffer, (int p, int len) -> {
                        try {
                            sendCmdResponse(seqNum, ep, new byte[8], new byte[0], wLength);
                            flushOutputQueue();
                        } catch (IOException ex) {
                            Logger.getLogger(USBIPClient.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });

                    break;
                case REQUEST_GET_INTERFACE:

                    sendCmdResponse(seqNum, ep, new byte[8], new byte[0]);

                    break;
                case REQUEST_SET_INTERFACE:

                    sendCmdResponse(seqNum, ep, new byte[8], new byte[0]);

                    break;
                case REQUEST_SYNCH_FRAME:

                    DEBUG.log(Level.INFO, "Client {0} requested synch frame -- UNIMPLEMENTED.", new Object[]{getClient().getRemoteSocketAddress()});

                    break;
                default:
                    DEBUG.log(Level.WARNING, "Client {0} requested unknown command {1}.", new Object[]{client.getRemoteSocketAddress(), (int) bRequest});
            }

        } else {

            synchronized (outSeqs) {
                outSeqs.add(new URBRequest(seqNum, wLength));
            }

            flushOutputQueue();

        }

    }

    private void sendCmdResponse(final int seqNumReq, final int ep, byte[] setup, byte[] data) throws IOException {
        sendCmdResponse(seqNumReq, ep, setup, data, data.length);
    }

    private void sendCmdResponse(final int seqNumReq, final int ep, byte[] setup, byte[] data, final int realLength) throws IOException {

        final int status = STATUS_OK;
        final int errorCount = 0x00000000;

        final byte[] cmdTmpl = new byte[48 + data.length];

        writeShort(cmdTmpl, 0x0000, 0);
        writeShort(cmdTmpl, USBIP_RET_SUBMIT, 2);
        writeInt(cmdTmpl, seqNumReq, 4);
        writeInt(cmdTmpl, 0x00000000, 8);
        writeInt(cmdTmpl, 0x00000000, 12);
        writeInt(cmdTmpl, ep, 16);
        writeInt(cmdTmpl, status, 20);
        writeInt(cmdTmpl, realLength, 24);
        writeInt(cmdTmpl, 0x00000000, 28);
        writeInt(cmdTmpl, 0x00000000, 32);
        writeInt(cmdTmpl, errorCount, 36);

        System.arraycopy(setup, 0, cmdTmpl, 40, setup.length);
        System.arraycopy(data, 0, cmdTmpl, 48, data.length);

        synchronized (out) {
            out.write(cmdTmpl);
            out.flush();
        }

    }

    public void sendOutputReport(byte[] data) throws IOException {
        synchronized (outQueue) {
            outQueue.add(new InputReport(data));
        }
        flushOutputQueue();
    }
    private void flushOutputQueue() throws IOException {
        synchronized (outQueue) {
            synchronized (outSeqs) {
                if (!outSeqs.isEmpty() && !outQueue.isEmpty()) {
                    URBRequest req = outSeqs.remove(0);
                    InputReport rep = outQueue.remove(0);
                    sendCmdResponse(req.getSeqNum(), USBIP_DIR_OUT, new byte[8], rep.getReport());
                }
            }
        }
    }

    private void importDevice(final String devBusId) throws IOException {

        USBIPDevice ldev = (USBIPDevice) DeviceManager.leaseDevice(this, devBusId);

        if (ldev != null) {

            final byte[] reply = new byte[8];

            writeShort(reply, usbipVersion, 0);
            writeShort(reply, OP_REP_IMPORT, 2);
            writeInt(reply, STATUS_OK, 4);

            synchronized (out) {
                out.write(reply);
                out.write(ldev.getListResponse(false));
                this.device = ldev;
                out.flush();
            }

        } else {

            final byte[] reply = new byte[8];

            writeShort(reply, usbipVersion, 0);
            writeShort(reply, OP_REP_IMPORT, 2);
            writeInt(reply, STATUS_ERROR, 4);

            synchronized (out) {
                out.write(reply);
                out.flush();
            }
        }

    }

    private void sendDeviceList() {

        final List<DeviceInterface> devList = DeviceManager.getDevices();

        final byte[] header = new byte[12];

        writeShort(header, usbipVersion, 0);
        writeShort(header, OP_REP_DEVLIST, 2);
        writeInt(header, STATUS_OK, 4);
        writeInt(header, devList.size(), 8);

        synchronized (out) {
            try {
                out.write(header);

                for (DeviceInterface item : devList) {
                    final USBIPDevice dev = (USBIPDevice) item;
                    out.write(dev.getListResponse(true));
                }

                out.flush();
            } catch (IOException ex) {
                DEBUG.log(Level.WARNING, "Problem sending device list.", ex);
            }
        }

    }

    public void close() {

        try {
            in.close();
        } catch (IOException ex) {
            DEBUG.log(Level.WARNING, "Problem closing input stream.", ex);
        }

        try {
            out.close();
        } catch (IOException ex) {
            DEBUG.log(Level.WARNING, "Problem closing output stream.", ex);
        }

        try {
            getClient().close();
        } catch (IOException ex) {
            DEBUG.log(Level.WARNING, "Problem closing client.", ex);
        }

        running = false;
    }

    private void readBytes(byte[] buf) throws IOException {

        int rcvd = 0;

        while (rcvd < buf.length) {
            int readIn = in.read(buf, rcvd, buf.length - rcvd);

            if (readIn < 0) {
                throw new IOException("Stream closed.");
            } else {
                rcvd += readIn;
            }

        }
    }

    private int readShort() throws IOException {
        byte[] buff = new byte[2];
        readBytes(buff);
        return ((buff[0] & 0xFF) << 8) + (buff[1] & 0xFF);
    }

    private int readInt() throws IOException {
        byte[] buff = new byte[4];
        readBytes(buff);
        return ((buff[0] & 0xFF) << 24) + ((buff[1] & 0xFF) << 16) + ((buff[2] & 0xFF) << 8) + (buff[3] & 0xFF);
    }

    private void writeShort(byte[] tmpl, int data, int index) {
        tmpl[index] = (byte) ((data >> 8) & 0xFF);
        tmpl[index + 1] = (byte) (data & 0xFF);
    }

    private void writeInt(byte[] tmpl, int data, int index) {
        tmpl[index] = (byte) ((data >> 24) & 0xFF);
        tmpl[index + 1] = (byte) ((data >> 16) & 0xFF);
        tmpl[index + 2] = (byte) ((data >> 8) & 0xFF);
        tmpl[index + 3] = (byte) (data & 0xFF);
    }

    public Socket getClient() {
        return client;
    }

    public DeviceInterface getDevice() {
        return device;
    }

}
