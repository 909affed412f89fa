package com.garrafen.msign.desktop;

/**
 * Tells whether this desktop holds a licence that covers every peer.
 */
public final class LicenseUtility {

    private LicenseUtility() {
    }

    /**
     * No desktop licence is held, so only the peers the server reports as licensed get their devices.
     *
     * @return False.
     */
    public static boolean isLicensed() {
        return false;
    }
}
