/*
 * Callback notified when a device at an endpoint is added or removed.
 */
package com.garrafen.usbip;

public interface DeviceListener {
    public void deviceAdded(String endpoint, int devId);
    public void deviceRemoved(String endpoint, int devId);
}
