/*
 * Mutable request to pair a mobile uuid with a desktop uuid, with encrypted and temporary flags
 * that stay false until set, plus the _class string derived from its class name. Every field
 * except _class has a getter and a setter, so callers can fill the request in one field at a time.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class PeerPairRequest {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(PeerPairRequest.class.getName());

    private String mobileUuid;
    private String desktopUuid;
    private boolean encrypted;
    private boolean temporary;

    public String getMobileUuid() {
        return mobileUuid;
    }

    public void setMobileUuid(String mobileUuid) {
        this.mobileUuid = mobileUuid;
    }

    public String getDesktopUuid() {
        return desktopUuid;
    }

    public void setDesktopUuid(String desktopUuid) {
        this.desktopUuid = desktopUuid;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }
}
