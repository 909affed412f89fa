module VirtualDeviceProducer {
    requires MessageBusJava;
    requires java.logging;
    // Only these two packages are visible to modules that require this one.
    exports com.garrafen.virtualdevice;
    exports com.garrafen.virtualdevice.messages;
}
