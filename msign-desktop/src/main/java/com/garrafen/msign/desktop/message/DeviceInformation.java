/*
 * Parses one device record starting at a given offset in a larger buffer and records where it
 * ended, so records can be read back to back. The record holds an id byte; big-endian 16-bit
 * vendor, product and device ids; three version bytes; class, subclass, protocol and
 * configuration-count bytes; then two length-prefixed strings and an interface list.
 */
package com.garrafen.msign.desktop.message;

import java.util.ArrayList;
import java.util.List;

public class DeviceInformation {
    private final int id;
    private final int vendorId;
    private final int productId;
    private final int deviceId;
    private final int versionMajor;
    private final int versionMinor;
    private final int versionRelease;
    private final int deviceClass;
    private final int deviceSubClass;
    private final int protocol;
    private final int numConfigurations;
    private final String vendor;
    private final String product;
    private final List<ListInterface> interfaces;
    /**
     * Absolute index in the buffer of the first byte after this record, not a length.
     */
    private final int endOffset;

    public DeviceInformation(byte[] buf, int offset) {
        int ind = offset;

        id = buf[ind++] & 0xFF;

        // Java evaluates operands left to right, so the first byte read is the high one: 0x12,
        // 0x34 gives 4660.
        vendorId = ((buf[ind++] & 0xFF) << 8) + (buf[ind++] & 0xFF);
        productId = ((buf[ind++] & 0xFF) << 8) + (buf[ind++] & 0xFF);
        deviceId = ((buf[ind++] & 0xFF) << 8) + (buf[ind++] & 0xFF);

        versionMajor = buf[ind++] & 0xFF;
        versionMinor = buf[ind++] & 0xFF;
        versionRelease = buf[ind++] & 0xFF;

        deviceClass = buf[ind++] & 0xFF;
        deviceSubClass = buf[ind++] & 0xFF;
        protocol = buf[ind++] & 0xFF;
        numConfigurations = buf[ind++] & 0xFF;

        // Each string is a big-endian 16-bit length followed by that many bytes, decoded with the
        // platform default charset.
        int len = ((buf[ind++] & 0xFF) << 8) + (buf[ind++] & 0xFF);
        byte[] tmp = new byte[len];

        System.arraycopy(buf, ind, tmp, 0, tmp.length);

        ind += tmp.length;

        vendor = new String(tmp);

        len = ((buf[ind++] & 0xFF) << 8) + (buf[ind++] & 0xFF);
        tmp = new byte[len];

        System.arraycopy(buf, ind, tmp, 0, tmp.length);

        ind += tmp.length;

        product = new String(tmp);

        // Each interface takes three consecutive bytes, passed to ListInterface in order. With a
        // 4-byte vendor, a 6-byte product and two interfaces, the record spans 14 + 2 + 4 + 2 + 6
        // + 1 + 6 = 35 bytes, so endOffset is offset + 35.
        int interfaceCount = buf[ind++] & 0xFF;

        interfaces = new ArrayList<>();

        for (int i = 0; i < interfaceCount; i++) {
            ListInterface iface = new ListInterface(buf[ind++] & 0xFF, buf[ind++] & 0xFF, buf[ind++] & 0xFF);

            interfaces.add(iface);
        }

        endOffset = ind;
    }

    public int getId() {
        return id;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public int getVersionRelease() {
        return versionRelease;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public int getDeviceSubClass() {
        return deviceSubClass;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getNumConfigurations() {
        return numConfigurations;
    }

    public String getVendor() {
        return vendor;
    }

    public String getProduct() {
        return product;
    }

    public List<ListInterface> getInterfaces() {
        return interfaces;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
