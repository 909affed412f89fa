/*
 * Carries no data besides the _class string derived from its own class name.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class ConnectComplete {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(ConnectComplete.class.getName());
}
