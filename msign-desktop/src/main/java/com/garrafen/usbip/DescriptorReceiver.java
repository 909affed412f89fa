/*
 * Callback interface through which a caller is handed a descriptor byte array.
 */
package com.garrafen.usbip;

public interface DescriptorReceiver {
    public void receiveDescriptor(byte[] descriptor);
}
