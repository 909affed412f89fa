package com.garrafen.msign.desktop;

import com.garrafen.messagebus.MessageBus;
import com.garrafen.virtualdevice.messages.PresenceInfo;
import com.garrafen.virtualdevice.messages.SerialMessage;
import com.garrafen.virtualdevice.messages.SerialMessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * A program that uses the virtual devices: a client of the virtual device bus that talks to the host.
 */
final class BusClient implements AutoCloseable {
    final MessageBus bus;
    /**
     * Filled only by the reader thread; the test thread takes from it in next and nothing.
     */
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * Messages of other types that next or nothing passed over; next looks here first, so none is
     * lost while waiting for another type.
     */
    private final List<byte[]> held = new ArrayList<>();
    private UUID host;

    BusClient() throws IOException {
        bus = new MessageBus("garrafen-virtual-device-driver", 65536, 100, 2000);
        // Reads until bus.read throws, which close causes; a daemon thread, so a blocked read
        // never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    received.add(bus.read().getData());
                }
            } catch (IOException e) {
                // The bus closed.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static byte[] bytes(SerialMessage message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.write(out);
        return out.toByteArray();
    }

    /**
     * Announces this client as a consumer; the host answers, which tells its UUID.
     */
    void announce() throws Exception {
        // Message id 0, as the bus notices in these tests carry.
        bus.writeAll(bytes(new PresenceInfo(0, bus.getUuid(), true, PresenceInfo.DIR_ARRIVAL, PresenceInfo.TYPE_CONSUMER)));
        next(SerialMessageType.PRESENCE_INFO);
        // next already sets host when it takes the answer from the queue. A PRESENCE_INFO taken
        // from held sets nothing, so this waits up to 5 s and then fails.
        long end = System.currentTimeMillis() + 5000;
        while (host == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(host);
    }

    void send(SerialMessage message) throws IOException {
        bus.write(host, bytes(message));
    }

    /**
     * Takes the next message of that type, keeping the others for later.
     */
    byte[] next(SerialMessageType type) throws InterruptedException {
        for (Iterator<byte[]> it = held.iterator(); it.hasNext(); ) {
            byte[] message = it.next();
            // The first byte is the type id; the mask reads it as 0 to 255 rather than a negative
            // byte.
            if ((message[0] & 0xFF) == type.getId()) {
                it.remove();
                return message;
            }
        }
        // Polls in 100 ms steps so the 20 s deadline is checked even when nothing arrives.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            byte[] message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && (message[0] & 0xFF) == type.getId()) {
                // Only the first PRESENCE_INFO sets host; later ones, as when announcing again,
                // leave it as it is.
                if (type == SerialMessageType.PRESENCE_INFO && host == null) {
                    // Bytes 5 to 20 are read as two big-endian longs, most significant first,
                    // giving the host's UUID.
                    java.nio.ByteBuffer uuid = java.nio.ByteBuffer.wrap(message, 5, 16);
                    host = new UUID(uuid.getLong(), uuid.getLong());
                }
                return message;
            } else if (message != null) {
                held.add(message);
            }
        }
        throw new AssertionError("No " + type + " came");
    }

    /**
     * @return True if a message of that type came within the time.
     */
    boolean nothing(SerialMessageType type, long millis) throws InterruptedException {
        // Returns false as soon as one of that type arrives, and that message is consumed rather
        // than held. Returns true once millis pass without one. held is not looked at.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            byte[] message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && (message[0] & 0xFF) == type.getId()) {
                return false;
            } else if (message != null) {
                held.add(message);
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // Closing the bus ends the reader thread through its IOException.
        bus.close();
    }
}
