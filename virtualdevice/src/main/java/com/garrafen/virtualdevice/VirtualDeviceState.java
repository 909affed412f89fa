package com.garrafen.virtualdevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores the state of an virtualdevice as well as which clients are listening and what they have read.
 */
class VirtualDeviceState {
    /** The device. */
    private final VirtualDevice device;

    /** List of UUIDs of computers that have this device open -- i.e., they had read and set permissions. */
    private final List<UUID> OPEN_BY = new ArrayList<>();

    /** List of all the handles listening on this device for input, per client. */
    private final Map<UUID, List<VirtualDeviceReadHandle>> HANDLES = new HashMap<>();

    /** Each client has its own separate queue. */
    private final Map<UUID, List<byte []>> QUEUE = new HashMap<>();

    public VirtualDeviceState(VirtualDevice device) {
        this.device = device;
    }

    public VirtualDevice getDevice() {
        return device;
    }

    public boolean isOpen() {
        synchronized(OPEN_BY) {
            return !OPEN_BY.isEmpty();
        }
    }

    public List<UUID> getOpenBy() {
        return OPEN_BY;
    }

    public void addHandle(VirtualDeviceReadHandle vdrh) {
        List<VirtualDeviceReadHandle> list;

        // OPEN_BY is the one lock that guards OPEN_BY, HANDLES and QUEUE together, so all three
        // stay in step.
        synchronized (OPEN_BY) {
            list = HANDLES.get(vdrh.getReplyTo());

            // The list is null when the reply-to client has not opened the device or has since
            // closed it. The handle is then dropped and never answered.
            if (list == null) {
                // Technically, this should never happen.
                return;
            }

            list.add(vdrh);
        }

        sendAllPossible();
    }

    public void queueInputReport(byte[] inputReport) {
        synchronized (OPEN_BY) {
            // Every open client gets the same array reference. A client that opens later does not
            // see reports queued before it opened.
            for (List<byte []> q : QUEUE.values()) {
                q.add(inputReport);
            }
        }

        sendAllPossible();
    }

    /**
     * For each client, send any handles that have data.
     */
    private void sendAllPossible() {
        synchronized (OPEN_BY) {
            // For each client that currently has the device open:
            for (UUID client : OPEN_BY) {
                // Pair queue with available requests:
                List<VirtualDeviceReadHandle> handles = HANDLES.get(client);
                List<byte []> queue = QUEUE.get(client);

                // If no incoming reports, skip this client.
                if (queue.isEmpty()) {
                    continue;
                }

                // If no handles listening, skip this client.
                if (handles.isEmpty()) {
                    continue;
                }

                /**
                 * Send the reports on the oldest return handle.  If the maximum is more than the number of reports in
                 * the queue, send the queue, otherwise, send as much as can be sent.
                 */
                VirtualDeviceReadHandle handle = handles.remove(0);
                // For example, with a maximum of 5 and 3 queued reports, 3 are sent. With a
                // maximum of 2 and 3 queued, 2 are sent and 1 stays queued.
                int toSend = handle.getMaxReports() > queue.size() ? queue.size() : handle.getMaxReports();
                byte [][] reports = new byte[toSend][];

                for (int i = 0; i < toSend; i++) {
                    reports[i] = queue.remove(0);
                }

                try {
                    // The handle is sent while the lock is held.
                    handle.sendReports(reports);
                } catch (IOException ex) {
                    // There is nowhere to log or send this exception.
                }
            }
        }
    }

    public void addOpen(UUID uuid) throws IOException {
        synchronized (OPEN_BY) {
            // A repeat open by the same client keeps its pending handles and queue. The device is
            // still asked to open each time.
            if (!OPEN_BY.contains(uuid)) {
                OPEN_BY.add(uuid);
                HANDLES.put(uuid, new ArrayList<>());
                QUEUE.put(uuid, new ArrayList<>());
            }
        }

        // Don't call open until all structures have been created.
        device.open(uuid);
    }

    public void removeOpen(UUID uuid) throws IOException {
        synchronized (OPEN_BY) {
            // Pending handles and queued reports for this client are discarded without a reply.
            OPEN_BY.remove(uuid);
            HANDLES.remove(uuid);
            QUEUE.remove(uuid);
        }

        device.close(uuid);
    }
}
