package com.garrafen.virtualdevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class VirtualDeviceState {

    private final VirtualDevice device;

    private final List<UUID> OPEN_BY = new ArrayList<>();

    private final Map<UUID, List<VirtualDeviceReadHandle>> HANDLES = new HashMap<>();
    private final Map<UUID, List<byte[]>> QUEUE = new HashMap<>();

    public VirtualDeviceState(VirtualDevice device) {
        this.device = device;
    }

    public VirtualDevice getDevice() {
        return device;
    }

    public boolean isOpen() {
        synchronized (OPEN_BY) {
            return !OPEN_BY.isEmpty();
        }
    }

    public List<UUID> getOpenBy() {
        return OPEN_BY;
    }

    public void addHandle(VirtualDeviceReadHandle handle) {
        List<VirtualDeviceReadHandle> handleList = HANDLES.get(handle.getReplyTo());
        if (handleList != null) {
            handleList.add(handle);
            sendAllPossible();
        }
    }

    public void queueInputReport(byte[] data) {
        for (List<byte[]> queue : QUEUE.values()) {
            queue.add(data);
        }
        sendAllPossible();
    }

    private void sendAllPossible() {
        synchronized (OPEN_BY) {
            for (UUID opener : OPEN_BY) {
                List<VirtualDeviceReadHandle> handleList = HANDLES.get(opener);
                List<byte[]> reportQueue = QUEUE.get(opener);

                if (reportQueue.isEmpty()) {
                    continue;
                }
                if (handleList.isEmpty()) {
                    continue;
                }

                VirtualDeviceReadHandle handle = handleList.remove(0);

                int queueLength = handle.getMaxReports() > reportQueue.size()
                        ? reportQueue.size()
                        : handle.getMaxReports();
                byte[][] reports = new byte[queueLength][];
                for (int i = 0; i < queueLength; i++) {
                    reports[i] = reportQueue.remove(0);
                }
                try {
                    handle.sendReports(reports);
                } catch (IOException ex) {
                    // Ignore as the arguments were guaranteed valid. 
                }
            }
        }
    }

    public void addOpen(UUID opener) throws IOException {
        synchronized (OPEN_BY) {
            if (!OPEN_BY.contains(opener)) {
                OPEN_BY.add(opener);
                HANDLES.put(opener, new ArrayList<>());
                QUEUE.put(opener, new ArrayList<>());
            }
        }
        device.open(opener);
    }

    public void removeOpen(UUID opener) throws IOException {
        synchronized (OPEN_BY) {
            OPEN_BY.remove(opener);
            HANDLES.remove(opener);
            QUEUE.remove(opener);
        }
        device.close(opener);
    }

}
