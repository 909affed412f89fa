/*
 * Request with no fields besides the _class string derived from its own class name.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class GeneratePairingCodeRequest {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(GeneratePairingCodeRequest.class.getName());
}
