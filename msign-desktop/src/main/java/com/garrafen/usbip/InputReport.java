/*
 * Wraps an input report byte array; getReport returns that same array, not a copy.
 */
package com.garrafen.usbip;

public class InputReport {

    private final byte[] report;

    public InputReport(byte[] report) {
        this.report = report;
    }

    public byte[] getReport() {
        return report;
    }

}
