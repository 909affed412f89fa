package com.garrafen.msign.desktop.message;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The byte layouts of the messages between the desktop and its peers, read and written both ways.
 */
public class MessageLayoutTest {

    /**
     * Layout: type byte, a 4-byte length whose low byte is at index 4, then the body. Only that
     * low byte is set, so bodies must stay under 256 bytes. For example, message(6, 3, 2, 0, 3)
     * gives {6, 0, 0, 0, 4, 3, 2, 0, 3}.
     */
    private static byte[] message(int type, int... body) {
        byte[] bytes = new byte[5 + body.length];
        bytes[0] = (byte) type;
        bytes[4] = (byte) body.length;
        for (int i = 0; i < body.length; i++) {
            bytes[5 + i] = (byte) body[i];
        }
        return bytes;
    }

    @Test
    public void messagesReadBackAsTheyWereWritten() {
        byte[][] messages = {
            new GetDescriptorRequest(3, 0x22, 1, 300, 0x01020304).getBytes(),
            new GetFeatureRequest(3, 2, 8).getBytes(),
            new SetFeatureRequest(3, 2, new byte[]{2, 5, 6}).getBytes(),
            message(2, 3, 0, 2, 0x12, 0x01),
            message(4, 3, 2, 0, 2, 2, 7),
            message(6, 3, 2, 0, 3),
            message(7, 3, 1, 0, 2, 1, 9),
            message(12, 3, 2, 0, 10, 0, 1, 1, 0, 0, 0, 2, 1, 2),
        };

        // Each message must come back byte for byte, so any field the reader drops or changes
        // fails here.
        for (byte[] bytes : messages) {
            Message read = Message.fromBytes(bytes);
            assertEquals(bytes[0], read.getType());
            assertArrayEquals("type " + bytes[0], bytes, read.getBytes());
        }
    }

    @Test
    public void fieldsAreReadFromTheirPlaces() {
        GetDescriptorRequest descriptor = (GetDescriptorRequest) Message.fromBytes(new GetDescriptorRequest(3, 0x22, 1, 300, 0x01020304).getBytes());
        assertEquals(3, descriptor.getDeviceId());
        assertEquals(0x22, descriptor.getDescriptorId());
        assertEquals(1, descriptor.getIndex());
        assertEquals(300, descriptor.getDescriptorLength());
        assertEquals(0x01020304, descriptor.getEndPoint());

        // After the device id 3 and report count 2, each report is a 2-byte delay, a 2-byte
        // length, then its bytes: (10, length 1, {1}) and (0, length 2, {1, 2}).
        BulkInputReport bulk = (BulkInputReport) Message.fromBytes(message(12, 3, 2, 0, 10, 0, 1, 1, 0, 0, 0, 2, 1, 2));
        assertEquals(3, bulk.getDeviceId());
        assertArrayEquals(new int[]{10, 0}, bulk.getDelays());
        assertArrayEquals(new byte[][]{{1}, {1, 2}}, bulk.getReports());

        SetFeatureResponse set = (SetFeatureResponse) Message.fromBytes(message(6, 3, 2, 1, 4));
        // The two length bytes 1, 4 read big-endian: 1 * 256 + 4 = 260.
        assertEquals(260, set.getReportLength());

        ProtocolVersion version = new ProtocolVersion(new ProtocolVersion(1, 2, 3, true).getBytes());
        assertEquals(13, version.getType());
        assertEquals(2, version.getVersionMinor());
        assertEquals(3, version.getVersionRelease());
        assertTrue(version.supportsBulk());
        // An unknown type gives null rather than an exception.
        assertEquals(null, Message.fromBytes(message(99)));
    }

    @Test
    public void deviceListWithSeveralDevices() {
        byte[] vendor = "V".getBytes();
        byte[] product = "Pad".getBytes();
        // After the count, each device has: its id; vendor, product and device id as two
        // big-endian bytes each; seven bytes, the fourth being the device class; vendor and
        // product each behind a 2-byte length; then an interface count and class, subclass,
        // protocol per interface. The second device's strings have length 0 and must read as
        // empty.
        int[] body = {2,
            1, 0x12, 0x34, 0x56, 0x78, 0x01, 0x00, 1, 2, 3, 0, 0, 0, 1, 0, 1, vendor[0], 0, 3, product[0], product[1], product[2], 1, 3, 0, 0,
            7, 0xab, 0xcd, 0, 1, 0, 2, 2, 0, 0, 9, 0, 0, 1, 0, 0, 0, 0, 2, 3, 1, 1, 3, 1, 2};
        ListDeviceResponse list = (ListDeviceResponse) Message.fromBytes(message(9, body));

        assertEquals(2, list.getCount());
        DeviceInformation first = list.getList()[0];
        assertEquals(1, first.getId());
        assertEquals(0x1234, first.getVendorId());
        assertEquals(0x5678, first.getProductId());
        assertEquals(0x0100, first.getDeviceId());
        assertEquals("V", first.getVendor());
        assertEquals("Pad", first.getProduct());
        assertEquals(3, first.getInterfaces().get(0).getInterfaceClass());
        DeviceInformation second = list.getList()[1];
        assertEquals(7, second.getId());
        assertEquals(0xabcd, second.getVendorId());
        assertEquals(9, second.getDeviceClass());
        assertEquals("", second.getVendor());
        assertEquals(2, second.getInterfaces().size());
        assertEquals(1, second.getInterfaces().get(1).getInterfaceSubClass());
        assertEquals(2, second.getInterfaces().get(1).getInterfaceProtocol());
    }
}
