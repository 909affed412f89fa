/*
 * Callback told the report ID and length of a set-feature report.
 */
package com.garrafen.usbip;

public interface SetFeatureReceiver {
    public void receiveSetFeatureReport(int reportId, int len);
}
