/*
 * Callback interface receiving a whole list of DeviceInterface objects in one call.
 */
package com.garrafen.usbip;

import java.util.List;

public interface DeviceListReceiver {
    public void receiveList(List<DeviceInterface> deviceInterfaces);
}
