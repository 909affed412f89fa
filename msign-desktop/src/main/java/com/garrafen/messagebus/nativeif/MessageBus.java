package com.garrafen.messagebus.nativeif;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The native record of an open bus: the sizes in force and this client's UUID.
 */
public class MessageBus extends Structure {
    /**
     * Makes message_bus_open return a pointer to this record, not a copy of it.
     */
    public static class ByReference extends MessageBus implements Structure.ByReference {
    }

    /**
     * The sizes the bus actually uses.
     */
    public static class Shared extends Structure {
        /**
         * Filled in by the library with the sizes actually in force, which may differ from those
         * requested.
         */
        public int bufferLen;
        public int clientLen;
        public int messageLen;

        @Override
        protected List<String> getFieldOrder() {
            // This order must match the native layout, field for field.
            return Arrays.asList("bufferLen", "clientLen", "messageLen");
        }
    }

    /**
     * This client on the bus.
     */
    public static class Client extends Structure {
        /**
         * Fixed at 16 bytes so JNA can size the record. It must be allocated before any native
         * call.
         */
        public byte[] uuid = new byte[16];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("uuid");
        }
    }

    public Shared shared;
    public Client client;

    @Override
    protected List<String> getFieldOrder() {
        // The nested records are laid out inline in this order, shared first.
        return Arrays.asList("shared", "client");
    }
}
