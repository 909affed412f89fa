package com.garrafen.virtualdevice;

import java.io.IOException;
import java.util.UUID;

/**
 * A return-handle for a read.  When returned, the reports and/or errors are returned via the handle.
 */
class VirtualDeviceReadHandle {
    private final VirtualDeviceHost host;
    private final String path;
    private final int seqNum;
    private final UUID replyTo;
    private final int maxReports;
    private byte [][] reports;
    private boolean error;
    private String errorMsg;

    /**
     * Tracks if the transaction has been reported.
     */
    private boolean sent = false;

    protected VirtualDeviceReadHandle(VirtualDeviceHost host, String path, int seqNum, UUID replyTo, int maxReports) {
        this.host = host;
        this.seqNum = seqNum;
        this.path = path;
        this.replyTo = replyTo;
        this.maxReports = maxReports;
    }

    /**
     * Only one sendError or sendReports call can succeed per handle. Any later call throws an
     * IOException.
     */
    public void sendError(String errorMsg) throws IOException {
        if (sent) {
            throw new IOException("Data already sent to this read handle.");
        }

        this.error = true;
        this.errorMsg = errorMsg;
        // Fields are filled in before the handoff because the host reads them through the getters.
        // sent is set only after sendReadHandle returns, so if that call throws, the handle can
        // still be sent.
        host.sendReadHandle(this);

        sent = true;
    }

    public void sendReports(byte [][] reports) throws IOException {
        if (sent) {
            throw new IOException("Data already sent to this read handle.");
        }

        this.error = false;
        this.reports = reports;
        host.sendReadHandle(this);

        sent = true;
    }

    public UUID getReplyTo() {
        return replyTo;
    }

    public int getMaxReports() {
        return maxReports;
    }

    public byte[][] getReports() {
        return reports;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getPath() {
        return path;
    }

    public int getSeqNum() {
        return seqNum;
    }
}
