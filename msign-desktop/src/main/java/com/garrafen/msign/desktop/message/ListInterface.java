package com.garrafen.msign.desktop.message;

/**
 * Each value is written as one byte in USB/IP interface records, so values above 255 are
 * truncated.
 */
public class ListInterface {
    private final int interfaceClass;
    private final int interfaceSubClass;
    private final int interfaceProtocol;

    public ListInterface(int interfaceClass, int interfaceSubClass, int interfaceProtocol) {
        this.interfaceClass = interfaceClass;
        this.interfaceSubClass = interfaceSubClass;
        this.interfaceProtocol = interfaceProtocol;
    }

    public int getInterfaceClass() {
        return interfaceClass;
    }

    public int getInterfaceSubClass() {
        return interfaceSubClass;
    }

    public int getInterfaceProtocol() {
        return interfaceProtocol;
    }
}
