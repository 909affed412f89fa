/*
 * Holds the fields for one entry of a device enumeration and does no encoding of its own, because
 * DeviceEnumResponse writes and reads each field. The product and vendor IDs are held as int, but
 * only their low 16 bits go on the wire, and they come back as unsigned values from 0 to 65535.
 */
package com.garrafen.virtualdevice.messages;

public class DeviceEnumDevice {

    private final String path;
    private final int productId;
    private final int vendorId;
    private final String model;
    private final String manufacturer;

    public DeviceEnumDevice(String path, int productId, int vendorId, String model, String manufacturer) {
        this.path = path;
        this.productId = productId;
        this.vendorId = vendorId;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    public String getPath() {
        return path;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
