/*
 * Wraps a native shared message bus reached through JNA, and construction opens it. After that,
 * write, isClientActive and read pass UUIDs to the native functions as 16-byte big-endian arrays.
 * A native failure becomes an IOException carrying the native last-error text. The open flag
 * guards each operation, and close clears it, unregisters the presence callback and closes the
 * native bus. One native callback passes presence changes on to every registered listener.
 */
package com.garrafen.messagebus;

import com.garrafen.messagebus.nativeif.MessageBusMessage;
import com.garrafen.messagebus.nativeif.MessageBusNative;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus implements AutoCloseable {

    /**
     * Set only by open; its pointer is the handle passed to every native call.
     */
    private com.garrafen.messagebus.nativeif.MessageBus.ByReference nativeBus;
    /**
     * Stays false until open succeeds and becomes false again in close; write, isClientActive and
     * read all check it first.
     */
    private boolean open = false;

    private final String name;
    private UUID uuid;
    /**
     * Starts as the requested value and is overwritten by open with the value reported in the
     * shared structure.
     */
    private int bufferSize;
    private int maxClients;
    private int maxMessages;

    /**
     * Held in a field so that close removes the same object that open added; JNA also needs
     * callback objects to stay reachable while native code may call them.
     */
    private final MessageBusNative.PresenceCallback presenceCallback;
    /**
     * Iteration uses a snapshot of the copy-on-write list, so listeners can be added or removed
     * while presence events are being delivered.
     */
    private final List<MessageBusPresenceListener> PRESENCE_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Creates a MessageBus that represents a connection to an underlying message bus.
     *
     * The requested sizes are replaced by the ones actually in place once the bus is opened.
     *
     * @param name Name of the bus that is shared
     * @param bufferSize Size of the buffer which determines how much data can be written at a single time
     * @param maxClients The maximum number of clients that can be connected to the shared bus
     * @param maxMessages The maximum number of messages that can exist in the bus at any one time
     * @throws IOException If the bus could not be created or connected to.
     */
    public MessageBus(final String name, final int bufferSize, final int maxClients, final int maxMessages) throws IOException {
        this.name = name;
        this.bufferSize = bufferSize;
        this.maxClients = maxClients;
        this.maxMessages = maxMessages;
        // Must be assigned before open() below, because open registers it with the native bus.
        this.presenceCallback = new MessageBusNative.PresenceCallback() {
            @Override
            public void invoke(Pointer userData, Pointer clientPtr, boolean presence) {
                // Reads exactly 16 bytes at the client pointer and decodes them as a UUID.
                final UUID uuid = getUuidFromBytes(clientPtr.getByteArray(0, 16));
                for (final MessageBusPresenceListener listener : PRESENCE_LISTENERS) {
                    if (presence) {
                        listener.clientArrived(uuid);
                    } else {
                        listener.clientDeparted(uuid);
                    }
                }
            }
        };
        this.open();
    }

    public void writeAll(byte[] data) throws IOException {
        // The null destination is converted to a null byte array for the native send.
        write(null, data);
    }

    public void write(final UUID destination, byte[] data) throws IOException {
        if (!open) {
            throw new IOException("Message bus is not open.");
        }
        // The size sent is data.length, so null data throws NullPointerException before the native
        // call.
        if (!MessageBusNative.INSTANCE.message_bus_send(nativeBus.getPointer(), getBytesFromUuid(destination), data, data.length)) {
            throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
        }
    }

    public boolean isClientActive(final UUID destination) throws IOException {
        if (!open) {
            throw new IOException("Message bus is not open.");
        }
        return MessageBusNative.INSTANCE.message_bus_client_active(nativeBus.getPointer(), getBytesFromUuid(destination));
    }

    public Message read() throws IOException {
        if (!open) {
            throw new IOException("Message bus is not open.");
        }
        MessageBusMessage msgRef = new MessageBusMessage.ByReference();
        // A fresh native buffer of bufferSize, the size reported by open, is allocated on each
        // call.
        final Memory bufferPtr = new Memory(bufferSize);
        if (!MessageBusNative.INSTANCE.message_bus_recv(nativeBus.getPointer(), msgRef, bufferPtr, bufferSize)) {
            throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
        }
        // Stops a copy past the end of the buffer: with a bufferSize of 1024 and a reported length
        // of 2000, this throws instead of reading.
        if (msgRef.length > bufferSize) {
            throw new IOException("Message length extends beyond end of buffer: length=" + msgRef.length + ", bufferSize=" + bufferSize);
        }
        // Copies only the first length bytes out of native memory.
        return new Message(getUuidFromBytes(msgRef.source), getUuidFromBytes(msgRef.destination), bufferPtr.getByteArray(0, msgRef.length));
    }

    @Override
    public void close() throws IOException {
        if (open) {
            // Cleared before the native calls, so even if the native close fails, later calls see
            // a closed bus and a second close does nothing.
            open = false;
            MessageBusNative.INSTANCE.message_bus_remove_presence_listener(nativeBus.getPointer(), presenceCallback);
            if (!MessageBusNative.INSTANCE.message_bus_close(nativeBus.getPointer())) {
                throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
            }
        }
    }

    private void open() throws IOException {
        this.nativeBus = MessageBusNative.INSTANCE.message_bus_open(name, bufferSize, maxClients, maxMessages);
        // The native open reports failure by returning null.
        if (nativeBus == null) {
            throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
        } else {
            // re-initialise the config to that actually in place
            this.bufferSize = nativeBus.shared.bufferLen;
            this.maxClients = nativeBus.shared.clientLen;
            this.maxMessages = nativeBus.shared.messageLen;
            this.uuid = getUuidFromBytes(nativeBus.client.uuid);
            MessageBusNative.INSTANCE.message_bus_add_presence_listener(nativeBus.getPointer(), presenceCallback);
            this.open = true;
        }
    }

    /**
     * ByteBuffer reads big-endian, so the first 8 bytes become the most significant half. A null
     * array gives null, and an array shorter than 16 bytes throws BufferUnderflowException.
     */
    private UUID getUuidFromBytes(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low);
    }

    /**
     * The inverse of getUuidFromBytes: for a UUID with most significant bits 1 and least 2, bytes
     * 7 and 15 are 1 and 2 and all others are zero.
     */
    private byte[] getBytesFromUuid(final UUID uuid) {
        if (uuid == null) {
            return null;
        }
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return byteBuffer.array();
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getMaxClients() {
        return maxClients;
    }

    public int getMaxMessages() {
        return maxMessages;
    }

    public void addPresenceListener(MessageBusPresenceListener listener) {
        PRESENCE_LISTENERS.add(listener);
    }

    public void removePresenceListener(MessageBusPresenceListener listener) {
        PRESENCE_LISTENERS.remove(listener);
    }
}
