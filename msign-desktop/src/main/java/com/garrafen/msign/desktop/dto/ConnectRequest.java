package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

import java.util.ArrayList;
import java.util.List;

public class ConnectRequest {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(ConnectRequest.class.getName());

    /**
     * These fields have setters only.
     */
    private String uuid;
    private String label;
    private String publicKey;
    private String version;
    private final List<String> peerList = new ArrayList<>();

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the live list, not a copy; callers fill the peers in by adding to it.
     */
    public List<String> getPeerList() {
        return peerList;
    }
}
