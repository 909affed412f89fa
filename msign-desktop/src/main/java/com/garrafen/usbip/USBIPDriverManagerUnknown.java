/*
 * Fallback manager chosen when os.name matches neither Windows nor Linux: it reports no support
 * and no installed driver, and it rejects every attach with an IOException.
 */
package com.garrafen.usbip;

import java.io.IOException;

public class USBIPDriverManagerUnknown extends USBIPDriverManager {
    @Override
    public boolean supported() {
        return false;
    }

    @Override
    public boolean isUsbIpDriverInstalled() throws IOException {
        return false;
    }

    @Override
    public void attachUsbIpDevice(String hostname, String dev) throws IOException {
        throw new IOException("Not supported.");
    }
}
