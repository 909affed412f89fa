package com.garrafen.usbip;

import com.garrafen.msign.desktop.AbstractDevice;
import com.garrafen.msign.desktop.Configuration;
import com.garrafen.msign.desktop.MSignServerConnection;
import com.garrafen.msign.desktop.MessageBusDevice;
import com.garrafen.msign.desktop.USBIPDevice;
import com.garrafen.msign.desktop.message.AddDevice;
import com.garrafen.msign.desktop.message.BulkInputReport;
import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.GetDescriptorResponse;
import com.garrafen.msign.desktop.message.GetFeatureResponse;
import com.garrafen.msign.desktop.message.ListDeviceRequest;
import com.garrafen.msign.desktop.message.ListDeviceResponse;
import com.garrafen.msign.desktop.message.Message;
import com.garrafen.msign.desktop.message.RemoveDevice;
import com.garrafen.msign.desktop.message.SetFeatureResponse;
import com.garrafen.virtualdevice.VirtualDevice;
import com.garrafen.virtualdevice.VirtualDeviceHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceManager {

    private static final Logger LOGGER = Logger.getLogger(DeviceManager.class.getName());

    private DeviceManager() {

    }

    private static VirtualDeviceHost virtualHost;

    public static void open() {
        try {
            virtualHost = new VirtualDeviceHost();
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Couldn''t initialize virtual device host interface.", ex);
        }
    }

    public static void close() {
        if (virtualHost != null) {
            try {
                virtualHost.close();
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Couldn''t close virtual device host interface.", ex);
            } catch (InterruptedException ex) {
                LOGGER.log(Level.WARNING, "Couldn''t stop virtual device host interface.", ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    private static final Map<String, Integer> BUS_MAP = new HashMap<>();
    private static final Map<String, ListDeviceResponse> DEVICE_RESPONSES = new HashMap<>();
    private static final List<DeviceInterface> DEVICES = new ArrayList<>();
    private static final List<DeviceListener> LISTENERS = new ArrayList<>();

    // Used to send messages!
    private static MSignServerConnection connection;

    public static DeviceInformation[] getEndpointDevices(String endpoint) {

        ListDeviceResponse dev = DEVICE_RESPONSES.get(endpoint);

        if (dev == null) {
            return new DeviceInformation[0];
        }

        return dev.getList();

    }

    public static void addListener(DeviceListener listener) {
        LISTENERS.add(listener);
    }

    public static void addEndpoint(String endpoint) {
        BUS_MAP.put(endpoint, getFreeBusId());
        getDevices(endpoint);
    }

    public static boolean endpointRegistered(String endpoint) {
        return BUS_MAP.containsKey(endpoint);
    }

    public static void removeEndpoint(String endpoint) {

        BUS_MAP.remove(endpoint);
        DEVICE_RESPONSES.remove(endpoint);

        List<DeviceInterface> deviceIface = new ArrayList<>();

        for (DeviceInterface di : DEVICES) {

            AbstractDevice dev = (AbstractDevice) di;

            if (dev.getEndpointUuid().equals(endpoint)) {
                releaseDevice(dev);
                deviceIface.add(di);
            }

        }

        for (DeviceInterface di : deviceIface) {
            DEVICES.remove(di);

            if (di instanceof VirtualDevice) {
                try {
                    virtualHost.removeDevice(((VirtualDevice) di).getPath());
                } catch (IOException ex) {
                    Logger.getLogger(DeviceManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }

    }

    public static void removeAllEndpoints() {

        for (DeviceInterface di : DEVICES) {
            releaseDevice(di);
        }

        DEVICES.clear();

    }

    public static void setConnection(MSignServerConnection connection) {
        DeviceManager.connection = connection;
    }

    static void releaseDevice(DeviceInterface dev) {

        for (DeviceListener l : LISTENERS) {
            AbstractDevice msdev = (AbstractDevice) dev;
            l.deviceRemoved(msdev.getEndpointUuid(), msdev.getDevId());
        }

        if (dev instanceof USBIPDevice) {
            ((USBIPDevice) dev).setClient(null);
        }

    }

    static DeviceInterface leaseDevice(USBIPClient client, String busId) {

        for (DeviceInterface di : DEVICES) {

            if (di.getBusId().equals(busId)) {

                if (di instanceof USBIPDevice) {
                    ((USBIPDevice) di).setClient(client);
                }

                return di;
            }

        }

        return null;

    }

    public static List<DeviceInterface> getDevices() {
        return DEVICES;
    }

    private static void getDevices(String endpoint) {
        connection.sendMessage(endpoint, new ListDeviceRequest().getBytes());
    }

    public static void handleMessage(String peer, Message msg) {

        if (msg instanceof ListDeviceResponse) {
            handleListDeviceResponse(peer, (ListDeviceResponse) msg);
        } else if (msg instanceof GetFeatureResponse) {

            GetFeatureResponse resp = (GetFeatureResponse) msg;

            AbstractDevice dev = getClientById(peer, resp.getDeviceId());

            if (dev != null) {
                GetFeatureReceiver r = dev.getGetFeatureReceiver(resp.getReportId());
                if (r != null) {
                    r.receiveGetFeatureReport(resp.getReportId(), resp.getReport());
                }
            }

        } else if (msg instanceof SetFeatureResponse) {

            SetFeatureResponse resp = (SetFeatureResponse) msg;

            AbstractDevice dev = getClientById(peer, resp.getDeviceId());

            if (dev != null) {
                SetFeatureReceiver r = dev.getSetFeatureReceiver(resp.getReportId());
                if (r != null) {
                    r.receiveSetFeatureReport(resp.getReportId(), resp.getReportLength());
                }
            }

        } else if (msg instanceof GetDescriptorResponse) {

            GetDescriptorResponse resp = (GetDescriptorResponse) msg;

            AbstractDevice dev = getClientById(peer, resp.getDeviceId());

            if (dev != null) {
                DescriptorReceiver r = dev.getDescriptorReceiver(0);
                r.receiveDescriptor(resp.getDescriptor());
            }

        } else if (msg instanceof com.garrafen.msign.desktop.message.InputReport) {

            com.garrafen.msign.desktop.message.InputReport resp = (com.garrafen.msign.desktop.message.InputReport) msg;

            AbstractDevice dev = getClientById(peer, resp.getDeviceId());

            if (dev != null) {
                dev.sendInputReport(resp.getReportId(), resp.getReport());
            }

        } else if (msg instanceof BulkInputReport) {

            BulkInputReport resp = (BulkInputReport) msg;

            AbstractDevice dev = getClientById(peer, resp.getDeviceId());

            if (dev != null) {

                byte[][] reports = resp.getReports();
                int[] delays = resp.getDelays();

                for (int i = 0; i < reports.length; i++) {
                    byte[] report = reports[i];
                    int delay = delays[i];
                    dev.sendInputReport(report[0] & 0xff, report);
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }

        } else if (msg instanceof AddDevice) {

            AddDevice ad = (AddDevice) msg;

            LOGGER.log(Level.INFO, "Device added on peer {0}: {1}", new Object[]{peer, ad.getDeviceId()});

            getDevices(peer);

        } else if (msg instanceof RemoveDevice) {

            RemoveDevice rd = (RemoveDevice) msg;

            LOGGER.log(Level.INFO, "Device removed from peer {0}: {1}", new Object[]{peer, rd.getDeviceId()});

            AbstractDevice dev = getClientById(peer, rd.getDeviceId());

            if (dev != null) {
                releaseDevice(dev);
                DEVICES.remove(dev);

                if (dev instanceof VirtualDevice) {
                    try {
                        virtualHost.removeDevice(((VirtualDevice) dev).getPath());
                    } catch (IOException ex) {
                        Logger.getLogger(DeviceManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            getDevices(peer);

        }

    }

    private static void handleListDeviceResponse(String peer, ListDeviceResponse resp) {

        DEVICE_RESPONSES.put(peer, resp);

        for (DeviceInformation dev : resp.getList()) {

            if (getClientById(peer, dev.getId()) == null) {

                if (!Boolean.parseBoolean(Configuration.get("msign.enableusbip"))) {

                    if (virtualHost == null) {
                        // The virtual device host couldn't be opened, so the device has nowhere to be hosted.
                        continue;
                    }

                    MessageBusDevice deviceIface = new MessageBusDevice(peer, dev, BUS_MAP.get(peer), connection);

                    try {
                        virtualHost.addDevice(deviceIface);
                    } catch (IOException ex) {
                        Logger.getLogger(DeviceManager.class.getName()).log(Level.SEVERE, null, ex);
                        continue;
                    }

                    DEVICES.add(deviceIface);

                } else {
                    USBIPDevice deviceIface = new USBIPDevice(peer, dev, BUS_MAP.get(peer), connection);

                    DEVICES.add(deviceIface);

                    try {
                        USBIPDriverManager.get().attachUsbIpDevice("localhost", deviceIface.getBusId());
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Problem attaching USBIP client.", e);
                    }

                }

                for (DeviceListener l : LISTENERS) {
                    l.deviceAdded(peer, dev.getId());
                }

            }

        }

    }

    private static AbstractDevice getClientById(String peer, int id) {

        for (DeviceInterface di : DEVICES) {

            AbstractDevice dev = (AbstractDevice) di;

            if (peer.equals(dev.getEndpointUuid()) && dev.getDevId() == id) {
                return dev;
            }

        }

        return null;

    }

    private static int getFreeBusId() {

        int bus = 1;

        for (; BUS_MAP.containsValue(bus); bus++) {
        }

        return bus;

    }

}
