package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.msign.desktop.message.GetDescriptorRequest;
import com.garrafen.msign.desktop.message.GetFeatureRequest;
import com.garrafen.msign.desktop.message.SetFeatureRequest;
import com.garrafen.usbip.DescriptorReceiver;
import com.garrafen.usbip.DeviceInterface;
import com.garrafen.usbip.GetFeatureReceiver;
import com.garrafen.usbip.SetFeatureReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device of a mobile peer. Requests for the device go to the peer through the server connection; each receiver
 * is kept until the peer's answer comes back through the {@link com.garrafen.usbip.DeviceManager}.
 */
public abstract class AbstractDevice implements DeviceInterface {
    /**
     * Requests for this device are addressed to this peer.
     */
    private final String endpointUuid;
    private final DeviceInformation devInfo;
    private final int busId;
    private final MSignServerConnection connection;

    /**
     * Keyed by report id. A second request for the same id before the answer replaces the first
     * receiver, which is then never handed out.
     */
    private final Map<Integer, GetFeatureReceiver> getFeatureReceivers = new HashMap<>();
    private final Map<Integer, SetFeatureReceiver> setFeatureReceivers = new HashMap<>();
    /**
     * Kept in sending order, so several descriptor requests can be outstanding at once.
     */
    private final List<DescriptorReceiver> descriptorReceivers = new ArrayList<>();

    /**
     * @param endpointUuid UUID of the peer that has the device.
     * @param devInfo      The device's information from the peer's device list.
     * @param busId        The bus number given to the peer.
     * @param connection   The connection that reaches the peer.
     */
    public AbstractDevice(String endpointUuid, DeviceInformation devInfo, int busId, MSignServerConnection connection) {
        this.endpointUuid = endpointUuid;
        this.devInfo = devInfo;
        this.busId = busId;
        this.connection = connection;
    }

    public String getEndpointUuid() {
        return endpointUuid;
    }

    public DeviceInformation getDevInfo() {
        return devInfo;
    }

    /**
     * @return The device's id in its peer's device list.
     */
    public int getDevId() {
        return devInfo.getId();
    }

    /**
     * @return The bus number of the device's peer.
     */
    @Override
    public String getBusId() {
        // The bus number as a decimal string.
        return Integer.toString(busId);
    }

    @Override
    public void getFeatureReport(int reportId, byte[] buffer, GetFeatureReceiver receiver) {
        // The receiver is stored before sending, so a fast answer still finds it.
        synchronized (getFeatureReceivers) {
            getFeatureReceivers.put(reportId, receiver);
        }
        // Only the buffer's length goes to the peer, not its contents.
        connection.sendMessage(endpointUuid, new GetFeatureRequest(getDevId(), reportId, buffer.length).getBytes());
    }

    @Override
    public void setFeatureReport(int reportId, byte[] report, SetFeatureReceiver receiver) {
        // Each map has its own lock, so get and set traffic don't wait on each other.
        synchronized (setFeatureReceivers) {
            setFeatureReceivers.put(reportId, receiver);
        }
        connection.sendMessage(endpointUuid, new SetFeatureRequest(getDevId(), reportId, report).getBytes());
    }

    @Override
    public void getDescriptor(int endPoint, int descriptorId, int index, int size, DescriptorReceiver receiver) {
        synchronized (descriptorReceivers) {
            descriptorReceivers.add(receiver);
        }
        connection.sendMessage(endpointUuid, new GetDescriptorRequest(getDevId(), descriptorId, index, size, endPoint).getBytes());
    }

    /**
     * Takes the receiver waiting for a feature report.
     *
     * @param reportId The report's id.
     * @return The receiver, or null if none waits.
     */
    public GetFeatureReceiver getGetFeatureReceiver(int reportId) {
        synchronized (getFeatureReceivers) {
            // Removed as it is taken, so each receiver is handed out at most once.
            return getFeatureReceivers.remove(reportId);
        }
    }

    /**
     * Takes the receiver waiting for a feature report to be set.
     *
     * @param reportId The report's id.
     * @return The receiver, or null if none waits.
     */
    public SetFeatureReceiver getSetFeatureReceiver(int reportId) {
        synchronized (setFeatureReceivers) {
            return setFeatureReceivers.remove(reportId);
        }
    }

    /**
     * Takes a receiver waiting for a descriptor; the peer answers descriptor requests in order.
     *
     * @param index Which of the outstanding requests, 0 for the oldest.
     * @return The receiver, or null if none waits.
     */
    public DescriptorReceiver getDescriptorReceiver(int index) {
        synchronized (descriptorReceivers) {
            // An index beyond the outstanding requests gives null instead of throwing.
            return descriptorReceivers.size() > index ? descriptorReceivers.remove(index) : null;
        }
    }
}
