/*
 * Callback receiving the response bytes of a get-feature report, keyed by report ID.
 */
package com.garrafen.usbip;

public interface GetFeatureReceiver {
    public void receiveGetFeatureReport(int reportId, byte[] response);
}
