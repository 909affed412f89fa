package com.garrafen.virtualdevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Represents a virtual device that can be used to feed data to the IDS.
 *
 * All of the the methods in this interface should avoid blocking where possible.
 */
public interface VirtualDevice {
    /** Gets the path of the device. */
    String getPath();

    /** Gets the USB product id of the device. */
    int getProductId();

    /** Gets the USB vendor id of the device. */
    int getVendorId();

    /** Gets the model name of the device. */
    String getModel();

    /** Gets the Manufacturer name of the device. */
    String getManufacturer();

    /**
     * Called when a client is opening this virtual device.  Opening multiple times must be allowed and must be tracked.
     * Clients are tracked by the UUID and opening multiple times with the same UUID must be treated the same as opening
     * once.
     *
     * If an error occurs, an IOException can be thrown.
     */
    void open(UUID client) throws IOException;

    /**
     * Called when a client is closing this device.
     *
     * If an error occurs, an IOException can be thrown.
     */
    void close(UUID client) throws IOException;

    /**
     * Called when a client wants to set a feature report on the device.  This method must return immediately.  If the
     * report can't be set, this method must throw an IOException.
     * @param report The 'report' to set -- the first byte is the report id.
     * @throws IOException An error that occurs when setting the report.
     */
    void setFeatureReport(byte[] report) throws IOException;

    /**
     * Called when a client wants to receive a feature report on the device.  This method must return immediately.  If
     * the data isn't available yet, this method must throw an IOException.
     * @param report The 'report' to request -- the first byte is the report id for the feature to request.
     * @throws IOException An error that occurs in requesting a feature report.
     */
    void getFeatureReport(byte[] report) throws IOException;

    /**
     * Called when a client wants to send an output report to the device.  This method must return immediately.  If the
     * send fails, this method must throw an IOException.
     *
     * @param report The output report to send -- the first byte is the report id.
     * @throws IOException An error that occurs when sending the report.
     */
    void setOutputReport(byte[] report) throws IOException;

    /** Provides the class access to the VirtualDeviceHost object so that it can directly add input reports. */
    void setVirtualDeviceHost(VirtualDeviceHost vdh);
}
