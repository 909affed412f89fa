/*
 * Manual demo: it opens a named bus and prints presence changes. A background thread prints each
 * message it reads, while the main thread sends the same text with a null destination once a
 * second.
 */
package com.garrafen.messagebus;

import java.io.IOException;
import java.util.UUID;

public class Test {

    public static void main(String[] args) throws IOException {
        // Asks for a 2 MiB buffer, 100 clients and 2000 messages; open may replace these with the
        // values already in place.
        try (MessageBus bus = new MessageBus("garrafen-virtual-device-driver", 2 * 1024 * 1024, 100, 2000)) {
            bus.addPresenceListener(new MessageBusPresenceListener() {
                @Override
                public void clientArrived(UUID client) {
                    System.out.println("Client arrived: " + client);
                }

                @Override
                public void clientDeparted(UUID client) {
                    System.out.println("Client departed: " + client);
                }
            });

            final Thread t1 = new Thread(() -> {
                try {
                    System.out.println("Reading thread Started");

                    Message msg;
                    // read from the message bus
                    while ((msg = bus.read()) != null) {
                        System.out.println("source=" + msg.getSource()
                                + ", dest=" + msg.getDestination()
                                + ", data[" + msg.getData().length + "]="
                                + new String(msg.getData()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

            t1.start();

            // The loop has no exit, so the bus is closed only when writeAll throws an IOException
            // out of the try.
            while (true) {
                // write everywhere
                bus.writeAll("This is a test".getBytes());

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // interruptions are ignored
                }
            }
        }
    }
}
