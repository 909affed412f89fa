package com.garrafen.usbip;

import com.garrafen.usbip.windows.WindowsDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class USBIPDriverManagerWindows extends USBIPDriverManager {

    private static final Logger DEBUG = Logger.getLogger(USBIPDriverManager.class.getName());

    /**
     * Maps host name to a map of bus id to usbip.exe attach process; the shutdown hook walks this
     * map to destroy them.
     */
    private final Map<String, Map<String, CommandRunner>> usbipClients;

    /**
     * Resource names copied into tempDir; each copy is marked for deletion at exit.
     */
    private static final String[] TEMP_FILES = new String[]{
            "usbip.exe"
    };

    private File tempDir;

    USBIPDriverManagerWindows() {
        usbipClients = new HashMap<>();
        try {
            tempDir = getTempDirectory();
            extractFiles();
        } catch (IOException e) {
            // Catching here keeps the IOException out of the static initializer that builds this
            // manager; a null tempDir makes supported() return false instead.
            tempDir = null;
            DEBUG.log(Level.WARNING, "Unable to extract USB/IP Temporary Files", e);
        }

        // When the JVM shuts down, the hook calls destroy on each attach process still held in
        // usbipClients.
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanupClients));
    }

    private void cleanupClients() {
        for (Map.Entry<String, Map<String, CommandRunner>> client : usbipClients.entrySet()) {
            for (Map.Entry<String, CommandRunner> dev : client.getValue().entrySet()) {
                dev.getValue().destroy();
            }
        }
    }

    private void extractFiles() throws IOException {
        for (String file : USBIPDriverManagerWindows.TEMP_FILES) {
            extractFile(file);
        }
    }

    private void extractFile(String filename) throws IOException {
        File target = new File(tempDir.getAbsolutePath() + "/" + filename);
        final int bufferSize = 2048;
        byte[] buffer;

        try (
                InputStream is = WindowsDriver.class.getResourceAsStream(filename);
                OutputStream os = new FileOutputStream(target);

        ) {
            buffer = new byte[bufferSize];
            int readBytes;

            // read returns -1 at end of stream, which ends the copy; each chunk of up to 2048
            // bytes is written with its actual length.
            while ((readBytes = is.read(buffer)) >= 0) {
                os.write(buffer, 0, readBytes);
            }
        }

        // deleteOnExit removes entries in reverse order of registration, so this file is deleted
        // before its directory, which must be empty to be removed.
        target.deleteOnExit();
    }

    private File getTempDirectory() throws IOException {
        File temp = Files.createTempDirectory("usbip").toFile();
        temp.deleteOnExit();

        return temp;
    }

    @Override
    public boolean isUsbIpDriverInstalled() throws IOException {

        CommandRunner installCheck = new CommandRunner(new String[]{
                "powershell",
                "-Command", "&{Write-Host (Get-WmiObject -Query 'SELECT hardwareid FROM win32_pnpentity' | Select -Property hardwareid | ForEach-Object {$_.hardwareid} | Select-String -Pattern 'root\\\\usbipenum' | Measure-Object).Count}"
        }, null, tempDir, true);

        installCheck.start();

        if (installCheck.getExitCode() != 0) {
            throw new IOException("Unable to determine if USB/IP Driver is installed.");
        }

        String outputResult = new String(installCheck.getStdOut()).trim();

        try {
            // Output such as "1" means installed and "0" means not; any non-numeric text is
            // reported as an IOException.
            return Integer.parseInt(outputResult.trim()) > 0;
        } catch (NumberFormatException ex) {
            throw new IOException("Unexpected response when checking for USBIP driver.");
        }
    }

    @Override
    public void attachUsbIpDevice(String hostname, String dev) throws IOException {
        // Check if already attached
        if (usbipClients.containsKey(hostname) && usbipClients.get(hostname).containsKey(dev)) {
            if (!usbipClients.get(hostname).get(dev).isDone()) {
                throw new IOException("Already attached to this endpoint.");
            } else {
                usbipClients.get(hostname).remove(dev);
                if (usbipClients.get(hostname).isEmpty()) {
                    usbipClients.remove(hostname);
                }
            }
        }

        // Uses the executable that the constructor extracted into tempDir.
        File usbipExe = new File(tempDir.getAbsolutePath() + "/usbip.exe");

        CommandRunner attachCommand = new CommandRunner(new String[]{
                usbipExe.getAbsolutePath(), "--attach", hostname, dev
        }, null, tempDir, false);

        // Attach to usbip device
        attachCommand.start();

        // Add to map
        if (!usbipClients.containsKey(hostname)) {
            usbipClients.put(hostname, new HashMap<>());
        }
        usbipClients.get(hostname).put(dev, attachCommand);
    }

    @Override
    public boolean supported() {
        return tempDir != null;
    }

}
