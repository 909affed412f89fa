/*
 * Picks one driver manager per JVM when the class loads, based on the os.name property, and
 * returns that same instance from every call to get(). Callers can check supported() before
 * checking the driver or attaching devices.
 */
package com.garrafen.usbip;

import java.io.IOException;

public abstract class USBIPDriverManager {
    private static USBIPDriverManager OS_DRIVER_MANAGER;

    static {
        // A name containing "win" selects Windows and one containing "nux" selects Linux; anything
        // else gets the manager that reports no support.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            OS_DRIVER_MANAGER = new USBIPDriverManagerWindows();
        } else if (System.getProperty("os.name").toLowerCase().contains("nux")){
            OS_DRIVER_MANAGER = new USBIPDriverManagerLinux();
        } else {
            OS_DRIVER_MANAGER = new USBIPDriverManagerUnknown();
        }
    }

    public static USBIPDriverManager get() {
        return OS_DRIVER_MANAGER;
    }

    public abstract boolean supported();
    public abstract boolean isUsbIpDriverInstalled() throws IOException;
    public abstract void attachUsbIpDevice(String host, String busId) throws IOException;
}
