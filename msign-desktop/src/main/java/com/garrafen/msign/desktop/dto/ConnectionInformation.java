/*
 * Holds one url string, which callers read through getUrl.
 */
package com.garrafen.msign.desktop.dto;

public class ConnectionInformation {
    private String url;

    public String getUrl() {
        return url;
    }
}
