/*
 * Response holding one pairing code string, read through getCode.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class GeneratePairingCodeResponse {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(GeneratePairingCodeResponse.class.getName());

    private String code;

    public GeneratePairingCodeResponse() {
    }

    /**
     * Private, so other classes must use the no-argument constructor, which leaves code null.
     */
    private GeneratePairingCodeResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
