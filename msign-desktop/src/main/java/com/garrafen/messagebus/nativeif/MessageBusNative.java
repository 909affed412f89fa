package com.garrafen.messagebus.nativeif;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA mapping of the native message-bus library.
 */
public interface MessageBusNative extends Library {
    /**
     * Loaded when this interface is first used. If the library can't be found, JNA throws
     * UnsatisfiedLinkError.
     */
    MessageBusNative INSTANCE = Native.loadLibrary("MessageBus", MessageBusNative.class);

    /**
     * Called by the library when another client joins (presence true) or leaves (presence false) the bus.
     */
    interface PresenceCallback extends Callback {
        /**
         * clientPtr points at the 16 UUID bytes of the client that joined or left.
         */
        void invoke(Pointer userData, Pointer clientPtr, boolean presence);
    }

    /**
     * The Java wrapper treats null as failure.
     */
    MessageBus.ByReference message_bus_open(String name, int bufferSize, int maxClients, int maxMessages);

    boolean message_bus_close(Pointer bus);

    boolean message_bus_send(Pointer bus, byte[] destination, byte[] data, int length);

    boolean message_bus_recv(Pointer bus, MessageBusMessage message, Pointer buffer, int bufferLength);

    boolean message_bus_client_active(Pointer bus, byte[] client);

    /**
     * Read straight after a false or null result, to build the exception message.
     */
    String message_bus_get_last_error();

    void message_bus_add_presence_listener(Pointer bus, PresenceCallback callback);

    /**
     * Needs the same callback object that was added.
     */
    void message_bus_remove_presence_listener(Pointer bus, PresenceCallback callback);
}
