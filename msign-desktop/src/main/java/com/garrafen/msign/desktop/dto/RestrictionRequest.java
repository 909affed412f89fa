/*
 * Immutable bundle of a restriction type, given both as a numeric id and as a string, and a MAC
 * address. Unlike the other request types here, it has no _class field.
 */
package com.garrafen.msign.desktop.dto;

public class RestrictionRequest {
    private final int restrictionTypeId;
    private final String restrictionType;
    private final String macAddress;

    public RestrictionRequest(int restrictionTypeId, String restrictionType, String macAddress) {
        this.restrictionTypeId = restrictionTypeId;
        this.restrictionType = restrictionType;
        this.macAddress = macAddress;
    }

    public int getRestrictionTypeId() {
        return restrictionTypeId;
    }

    public String getRestrictionType() {
        return restrictionType;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
