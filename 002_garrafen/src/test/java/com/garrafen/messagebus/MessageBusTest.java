package com.garrafen.messagebus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bus rules the virtual device host rests on, through MessageBus over the native bus.
 */
public class MessageBusTest {
    private static final String NAME = "message-bus-test";

    private static MessageBus open() throws IOException {
        return new MessageBus(NAME, 4096, 10, 100);
    }

    @Test
    public void directedAndBroadcastDelivery() throws Exception {
        try (MessageBus a = open(); MessageBus b = open(); MessageBus c = open()) {
            a.write(b.getUuid(), new byte[]{1, 2, 3});
            Message direct = b.read();
            assertEquals(a.getUuid(), direct.getSource());
            assertEquals(b.getUuid(), direct.getDestination());
            assertArrayEquals(new byte[]{1, 2, 3}, direct.getData());

            a.writeAll(new byte[]{9});
            assertArrayEquals(new byte[]{9}, b.read().getData());
            Message broadcast = c.read();
            assertArrayEquals(new byte[]{9}, broadcast.getData());
            assertEquals(a.getUuid(), broadcast.getSource());

            assertTrue(a.isClientActive(c.getUuid()));
            assertFalse(a.isClientActive(UUID.randomUUID()));
        }
    }

    @Test
    public void sendingToAClientNotOnTheBusFails() throws Exception {
        try (MessageBus a = open()) {
            try {
                a.write(UUID.randomUUID(), new byte[]{1});
                throw new AssertionError("write to a missing client succeeded");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unable to deliver"));
            }
        }
    }

    @Test
    public void presenceReportsArrivalAndDeparture() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        try (MessageBus watcher = open()) {
            watcher.addPresenceListener(new MessageBusPresenceListener() {
                @Override
                public void clientArrived(UUID client) {
                    events.add("arrived " + client);
                }

                @Override
                public void clientDeparted(UUID client) {
                    events.add("departed " + client);
                }
            });
            MessageBus other = open();
            UUID id = other.getUuid();
            waitFor(() -> events.contains("arrived " + id));
            other.close();
            waitFor(() -> events.contains("departed " + id));
            assertFalse(watcher.isClientActive(id));
        }
    }

    @Test
    public void closeWakesAWaitingRead() throws Exception {
        MessageBus bus = open();
        CompletableFuture<Exception> read = CompletableFuture.supplyAsync(() -> {
            try {
                bus.read();
                return null;
            } catch (IOException e) {
                return e;
            }
        });
        Thread.sleep(300);
        assertFalse(read.isDone());

        bus.close();

        assertTrue(read.get(5, TimeUnit.SECONDS) instanceof IOException);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
