/*
 * Holds one bus message: its source and destination UUIDs and a payload array that is stored and
 * returned as given, without copying.
 */
package com.garrafen.messagebus;

import java.util.UUID;

public class Message {

    private final UUID source;
    private final UUID destination;
    private final byte[] data;

    public Message(final UUID source, final UUID destination, final byte[] data) {
        this.source = source;
        this.destination = destination;
        this.data = data;
    }

    public UUID getSource() {
        return source;
    }

    public UUID getDestination() {
        return destination;
    }

    public byte[] getData() {
        return data;
    }
}
