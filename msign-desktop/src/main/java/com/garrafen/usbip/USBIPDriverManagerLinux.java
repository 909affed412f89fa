/*
 * Drives the Linux usbip command-line tool. The constructor probes which argument syntax the
 * installed tool accepts. isUsbIpDriverInstalled checks that the vhci_hcd kernel module is loaded
 * and that its attach, detach and run files are open to non-root users. attachUsbIpDevice starts
 * one usbip attach process per host and bus id and keeps it in a map, so an instance refuses a
 * second attach to an endpoint whose process is not yet done.
 */
package com.garrafen.usbip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class USBIPDriverManagerLinux extends USBIPDriverManager {

    private static final Logger LOGGER = Logger.getLogger(USBIPDriverManagerLinux.class.getName());

    /**
     * Maps host name to a map of bus id to attach process; a host entry is dropped when its inner
     * map becomes empty.
     */
    private final Map<String, Map<String, CommandRunner>> usbipClients;
    /**
     * Defaults to the subcommand syntax (attach -r host -b busid); if the probe throws, the newer
     * syntax stays in use.
     */
    private boolean newUsbIpCommand = true;

    USBIPDriverManagerLinux() {
        usbipClients = new HashMap<>();

        // Get usbip version
        try {
            CommandRunner commandRunner = new CommandRunner(new String[]{"usbip", "help"}, null, new File("."), true);
            commandRunner.start();

            // Only a zero exit together with help text, decoded as UTF-8, that mentions "--attach"
            // switches to the older option syntax.
            if (commandRunner.getExitCode() == 0 && new String(commandRunner.getStdOut(), "UTF-8").contains("--attach")) {
                newUsbIpCommand = false;
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to determine version of usbip.", e);
        }
    }

    @Override
    public boolean isUsbIpDriverInstalled() throws IOException {
        // Check vhci_hcd is loaded
        CommandRunner lsmodCommand = new CommandRunner(new String[]{"lsmod"}, null, new File("."), true);
        lsmodCommand.start();

        if (lsmodCommand.getExitCode() != 0) {
            throw new IOException("Unable to run lsmod to verify vhci_hcd is loaded.");
        }

        // lsmod lists loaded modules, so a missing "vhci_hcd" substring means the module is not
        // loaded.
        if (!new String(lsmodCommand.getStdOut()).contains("vhci_hcd")) {
            return false;
        }

        // Ensure vhci_hcd has adequate permissions for non-sudo use.
        Set<PosixFilePermission> attachPerms = Files.getPosixFilePermissions(Paths.get("/sys/devices/platform/vhci_hcd/attach"));
        Set<PosixFilePermission> detachPerms = Files.getPosixFilePermissions(Paths.get("/sys/devices/platform/vhci_hcd/detach"));
        Set<PosixFilePermission> runPerms = Files.getPosixFilePermissions(Paths.get("/var/run/vhci_hcd"));

        // attach must have the others-write bit: for example, mode 0666 passes and 0664 fails; the
        // detach loop below applies the same rule.
        boolean othersWrite = false;
        for (final PosixFilePermission perm : attachPerms.toArray(new PosixFilePermission[0])) {
            if (perm == PosixFilePermission.OTHERS_WRITE) {
                othersWrite = true;
            }
        }
        if (!othersWrite) {
            return false;
        }

        othersWrite = false;
        for (final PosixFilePermission perm : detachPerms.toArray(new PosixFilePermission[0])) {
            if (perm == PosixFilePermission.OTHERS_WRITE) {
                othersWrite = true;
            }
        }
        if (!othersWrite) {
            return false;
        }

        // The run path must carry all nine permission bits, which is mode 0777; lacking any one of
        // them, such as others-execute, fails the check.
        for (PosixFilePermission perm : PosixFilePermission.values()) {
            if (!runPerms.contains(perm)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean supported() {
        return true;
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

        CommandRunner attachCommand;
        if (newUsbIpCommand) {
            attachCommand = new CommandRunner(new String[]{"usbip", "attach", "-r", hostname, "-b", dev}, null, new File("."), false);
        } else {
            attachCommand = new CommandRunner(new String[]{"usbip", "--attach", hostname, dev}, null, new File("."), false);
        }

        // Attach to usbip device
        attachCommand.start();

        // Add to map
        if (!usbipClients.containsKey(hostname)) {
            usbipClients.put(hostname, new HashMap<>());
        }
        // The runner is stored after start, so a later call for the same host and bus id finds it.
        usbipClients.get(hostname).put(dev, attachCommand);
    }
}
