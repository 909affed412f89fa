/*
 * Mutable record of a paired device: its connection and licence state, uuid, public key, last
 * connection time, version, label and model. Peers sort with connected ones first, then by label
 * and uuid ignoring case. Equality and hashing cover all eight fields, so two peers that compare
 * as 0 can still be unequal.
 */
package com.garrafen.msign.desktop.dto;

import java.util.Date;
import java.util.Objects;

public class Peer implements Comparable<Peer> {
    private boolean connected;
    private String uuid;
    private String publicKey;
    private Date lastConnect;
    private String version;
    private String label;
    private boolean licensed;
    /**
     * Defaults to N/A rather than null, and this value takes part in equals and hashCode.
     */
    private String model = "N/A";

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public Date getLastConnect() {
        return lastConnect;
    }

    public void setLastConnect(Date lastConnect) {
        this.lastConnect = lastConnect;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int compareTo(Peer o) {
        if (isConnected() && !o.isConnected()) {
            return -1;
        } else if (!isConnected() && o.isConnected()) {
            return 1;
        } else {
            int label = getLabel().compareToIgnoreCase(o.getLabel());

            if (label != 0) {
                return label;
            } else {
                return getUuid().compareToIgnoreCase(o.getUuid());
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Peer)) {
            return false;
        }

        Peer p = (Peer) obj;

        if (connected != p.connected) {
            return false;
        }
        if (licensed != p.licensed) {
            return false;
        }
        if (!Objects.equals(uuid, p.uuid)) {
            return false;
        }
        if (!Objects.equals(publicKey, p.publicKey)) {
            return false;
        }
        if (!Objects.equals(lastConnect, p.lastConnect)) {
            return false;
        }
        if (!Objects.equals(version, p.version)) {
            return false;
        }
        if (!Objects.equals(model, p.model)) {
            return false;
        }

        return Objects.equals(label, p.label);
    }

    @Override
    public int hashCode() {
        int hash = 7;

        hash = 31 * hash + (connected ? 1 : 0);
        hash = 31 * hash + (licensed ? 1 : 0);
        hash = 31 * hash + Objects.hashCode(uuid);
        hash = 31 * hash + Objects.hashCode(publicKey);
        hash = 31 * hash + Objects.hashCode(lastConnect);
        hash = 31 * hash + Objects.hashCode(version);
        hash = 31 * hash + Objects.hashCode(label);
        hash = 31 * hash + Objects.hashCode(model);

        return hash;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
