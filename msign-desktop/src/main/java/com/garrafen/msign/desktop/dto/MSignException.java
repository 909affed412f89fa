/*
 * Carries an error's message and stack trace as plain strings; it does not extend Throwable, so it
 * cannot be thrown or caught.
 */
package com.garrafen.msign.desktop.dto;

import com.garrafen.msign.desktop.Configuration;

public class MSignException {
    @SuppressWarnings("unused")
    private final String _class = Configuration.getClassName(MSignException.class.getName());

    private String message;
    private String stackTrace;

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
