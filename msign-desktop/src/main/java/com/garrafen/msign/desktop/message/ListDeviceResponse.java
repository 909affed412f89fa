/*
 * Decodes a device list: a count byte at index 5, then that many device records, each starting
 * where the previous one ended.
 */
package com.garrafen.msign.desktop.message;

public class ListDeviceResponse extends Message {
    private final int count;
    private final DeviceInformation[] list;

    public ListDeviceResponse(byte[] buf) {
        super(buf);

        int ind = 5;

        count = buf[ind++] & 0xFF;
        // A count of 0 gives an empty array; the count byte allows at most 255 devices.
        list = new DeviceInformation[count];

        for (int i = 0; i < count; i++) {
            list[i] = new DeviceInformation(buf, ind);

            // The end offset is an absolute position in the buffer.
            ind = list[i].getEndOffset();
        }
    }

    public int getCount() {
        return count;
    }

    public DeviceInformation[] getList() {
        return list;
    }
}
