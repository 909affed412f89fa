/*
 * Read-only notice that a peer disconnected, identified only by its uuid.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class PeerDisconnected {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(PeerDisconnected.class.getName());

    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
