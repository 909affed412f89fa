/*
 * Read-only notice that a peer has connected. It carries the peer's uuid, public key, label and
 * version, its encrypted and licensed flags, and the _class string derived from its class name.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class PeerConnected {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(PeerConnected.class.getName());

    private String uuid;
    private String publicKey;
    private boolean encrypted;
    private String label;
    private String version;
    private boolean licensed;

    public String getUuid() {
        return uuid;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getLabel() {
        return label;
    }

    public String getVersion() {
        return version;
    }

    public boolean isLicensed() {
        return licensed;
    }
}
