package com.garrafen.virtualdevice;

import java.util.UUID;

/**
 * Notified once per client, with both the device and the client UUID, since one device may be open
 * by several clients.
 */
public interface VirtualDeviceStatusListener {
    /**
     * The device has opened and now the virtualdevice must be able to start accepting input reports.
     * @param device The device that opened.
     * @param client The client that opened the device.
     */
    void virtualDeviceOpened(VirtualDevice device, UUID client);

    /**
     * The device has been closed by a client.
     * @param device The device that closed.
     * @param client The client that closed the device.
     */
    void virtualDeviceClosed(VirtualDevice device, UUID client);
}
