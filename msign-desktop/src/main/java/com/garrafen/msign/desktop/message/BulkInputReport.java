/*
 * Decodes and re-encodes a message that batches several reports for one device, each paired with a
 * delay. The payload is a device id byte, a report count byte, then per report a big-endian 16-bit
 * delay, a big-endian 16-bit length and that many data bytes. getBytes writes the same layout
 * after the Message header.
 */
package com.garrafen.msign.desktop.message;

public class BulkInputReport extends Message {
    private int deviceId;
    private byte[][] reports;
    private int[] delays;

    public BulkInputReport(byte[] buf) {
        super(buf);

        int ind = 5;

        deviceId = buf[ind++] & 0xFF;

        // The count is one unsigned byte, so at most 255 reports; delays is sized to match so both
        // arrays share indexes.
        reports = new byte[buf[ind++] & 0xFF][];
        delays = new int[reports.length];

        for (int i = 0; i < reports.length; i++) {
            int delay = (buf[ind++] & 0xFF) << 8;

            delay += buf[ind++] & 0xFF;

            delays[i] = delay;

            int len = (buf[ind++] & 0xFF) << 8;

            len += buf[ind++] & 0xFF;

            reports[i] = new byte[len];

            System.arraycopy(buf, ind, reports[i], 0, reports[i].length);

            ind += reports[i].length;
        }
    }

    @Override
    public byte[] getBytes() {
        // The byte casts keep only low bits: a count above 255, or a delay or length above 65535,
        // is truncated. delays needs at least as many entries as reports, or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte[] header = super.getBytes();
        // The 2 covers the device id and count bytes; reports of 3 and 5 bytes give a payload of 2
        // + 7 + 9 = 18.
        int len = header.length + 2;
        byte[][] reps = getReports();

        for (byte[] rep : reps) {
            // Each report is preceded by a 2-byte delay and a 2-byte length.
            len += rep.length + 4;
        }

        byte[] serialized = new byte[len];

        System.arraycopy(header, 0, serialized, 0, header.length);

        int ind = header.length;

        serialized[ind++] = (byte) deviceId;
        serialized[ind++] = (byte) getReports().length;

        for (int i = 0; i < reports.length; i++) {
            byte[] data = reports[i];
            int delay = getDelays()[i];

            serialized[ind++] = (byte) (delay >> 8);
            serialized[ind++] = (byte) delay;
            serialized[ind++] = (byte) (data.length >> 8);
            serialized[ind++] = (byte) data.length;

            System.arraycopy(data, 0, serialized, ind, data.length);

            ind += data.length;
        }

        return serialized;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public byte[][] getReports() {
        return reports;
    }

    public void setReports(byte[][] reports) {
        this.reports = reports;
    }

    public int[] getDelays() {
        return delays;
    }

    public void setDelays(int[] delays) {
        this.delays = delays;
    }
}
