package com.garrafen.messagebus.nativeif;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The native record of a received message: who sent it, to whom, and how many bytes it carries.
 */
public class MessageBusMessage extends Structure {
    public static class ByReference extends MessageBusMessage implements Structure.ByReference {
    }

    /**
     * Both arrays must stay 16 bytes long so they are laid out inline to match the native record.
     */
    public byte[] source = new byte[16];
    public byte[] destination = new byte[16];
    /**
     * Filled by the receive call. MessageBus.read rejects any value above its buffer size.
     */
    public int length;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("source", "destination", "length");
    }
}
