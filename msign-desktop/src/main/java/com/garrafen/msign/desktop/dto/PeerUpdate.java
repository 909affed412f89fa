/*
 * Read-only notice of a change to a peer, carrying its uuid, a label and a licensed flag.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class PeerUpdate {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(PeerUpdate.class.getName());

    private String uuid;
    private String label;
    private boolean licensed;

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLicensed() {
        return licensed;
    }
}
