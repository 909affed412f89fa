/*
 * Immutable request to unpair the peer with the given uuid; the uuid is fixed at construction and
 * has no getter.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class PeerUnpairRequest {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(PeerUnpairRequest.class.getName());

    private final String uuid;

    public PeerUnpairRequest(String uuid) {
        this.uuid = uuid;
    }
}
