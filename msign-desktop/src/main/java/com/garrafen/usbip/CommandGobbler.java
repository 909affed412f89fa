/*
 * A background thread copies a process stream into an in-memory buffer until the stream ends.
 * Callers start it, wait for it to finish, then call getContents for the collected bytes.
 */
package com.garrafen.usbip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to process the stdout/stderr streams of a process.
 */
public class CommandGobbler extends Thread {

    private static final Logger LOGGER = Logger.getLogger(CommandGobbler.class.getName());

    private final InputStream in;
    private final ByteArrayOutputStream contents = new ByteArrayOutputStream();

    public CommandGobbler(InputStream in) {
        this.in = in;
        this.setName("Command Gobbler Thread");
    }

    public void run() {

        int read;
        byte buffer[] = new byte[512];

        try {
            // Loops until read returns -1 at end of stream; reads of zero bytes add nothing.
            while ((read = in.read(buffer)) >= 0) {
                contents.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            // A read failure only ends the loop, and bytes gathered before it stay available.
            LOGGER.log(Level.INFO, "Command gobbler caught an exception while reading.", ex);
        }

    }

    public byte[] getContents() {
        // Returns a fresh copy on each call, holding whatever has been read so far.
        return contents.toByteArray();
    }

}
