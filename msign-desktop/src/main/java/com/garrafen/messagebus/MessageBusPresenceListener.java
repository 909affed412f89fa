/*
 * Callbacks for a client joining or leaving the bus, given its UUID.
 */
package com.garrafen.messagebus;

import java.util.UUID;

public interface MessageBusPresenceListener {

    void clientArrived(UUID client);

    void clientDeparted(UUID client);
}
