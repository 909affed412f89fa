package com.garrafen.usbip;

public interface DeviceInterface {
    public String getBusId();
    public void getFeatureReport(int reportId, byte buffer[], GetFeatureReceiver receiver);
    public void setFeatureReport(int reportId, byte report[], SetFeatureReceiver receiver);
    public void getDescriptor(int endPoint, int descriptorId, int index, int size, DescriptorReceiver receiver);
    public void sendInputReport(int reportId, byte report[]);
}
