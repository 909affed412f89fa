/*
 * Accepts TCP connections on USB/IP port 3240 and starts one USBIPClient thread for each, keeping
 * every started client in a shared list. The constructor binds the port, so a bind failure reaches
 * the caller before the thread starts. clientClosed removes a client from the list; close shuts
 * each listed client, clears the loop flag and then closes the server socket.
 */
package com.garrafen.usbip;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class USBIPListener extends Thread {

    private static final Logger DEBUG = Logger.getLogger(USBIPListener.class.getName());

    private static final int USBIP_PORT = 3240;

    private ServerSocket socket;

    private boolean listening = true;

    private final List<USBIPClient> clients = new ArrayList<>();

    public USBIPListener() throws IOException {
        try {
            // Binding here means a port that is already taken fails at construction, with the
            // error logged and rethrown.
            socket = new ServerSocket(USBIP_PORT);
            setName("USBIPListener Thread - Listening on port " + USBIP_PORT);
        } catch (IOException ex) {
            DEBUG.log(Level.SEVERE, "Unable to bind to socket port.", ex);
            throw ex;
        }
    }

    @Override
    public void run() {
        DEBUG.log(Level.INFO, "USBIP Listener listening on port {0}", USBIP_PORT);
        while (listening) {
            try {
                Socket client = socket.accept();
                USBIPClient clientThread = new USBIPClient(client, this);
                clientThread.start();
                clients.add(clientThread);
            } catch (IOException ex) {
                // Failed accepts are logged and the loop retries; after close, the blocked accept
                // throws here too, and the loop then exits.
                DEBUG.log(Level.WARNING, "Unable to accept client connection.", ex);
            }
        }
    }

    void clientClosed(USBIPClient client) {
        clients.remove(client);
    }

    public void close() throws IOException {
        for (USBIPClient client : clients) {
            client.close();
        }
        listening = false;
        socket.close();
    }

}
