package com.garrafen.virtualdevice.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The byte layouts of the virtual device bus messages, written and read back.
 */
public class SerialMessageLayoutTest {

    private static byte[] bytes(SerialMessage message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.write(out);
        return out.toByteArray();
    }

    @Test
    public void everyMessageReadsBackAsItWasWritten() throws IOException {
        String path = "/bus/1-1";
        // Null and empty errors, payloads and report lists are included so that both forms survive
        // the round trip.
        SerialMessage[] messages = {
            new DeviceEnumRequest(1),
            new DeviceEnumResponse(2, new DeviceEnumDevice[]{new DeviceEnumDevice(path, 1, 2, "Pad", "Maker"), new DeviceEnumDevice("/bus/1-2", 3, 4, "Pen", "")}),
            new OpenRequest(3, path), new OpenResponse(4, path, false, "refused"),
            new CloseRequest(5, path), new CloseResponse(6, path, true, null),
            new ReadRequest(7, path), new ReadResponse(8, path, true, (byte) 1, new byte[]{1, 2}, null),
            new ReadResponse(9, path, false, (byte) 0, new byte[0], "not open"),
            new SetOutputRequest(10, path, new byte[]{3, 4}), new SetOutputResponse(11, path, true, null),
            new SetFeatureRequest(12, path, new byte[]{2, 5}), new SetFeatureResponse(13, path, false, "no"),
            new GetFeatureRequest(14, path, (byte) 2, 8), new GetFeatureResponse(15, path, true, new byte[]{2, 6}, null),
            new DeviceAttach(16, path), new DeviceDetach(17, path), new Ping(18), new Pong(0x01020304),
            new ReadBulkRequest(19, path, 5), new ReadBulkResponse(20, path, true, new byte[][]{{1, 2}, {1, 3, 4}}, null),
            new ReadBulkResponse(21, path, false, new byte[0][], "bad"),
            new VersionInfo(22, (byte) 2, (byte) 0, (byte) 1, true),
            new PresenceInfo(23, new UUID(1, 2), true, PresenceInfo.DIR_DEPARTURE, PresenceInfo.TYPE_CONSUMER),
        };

        for (SerialMessage message : messages) {
            byte[] written = bytes(message);
            // The first byte is the type, as the layouts below show, and it picks the class that
            // reads the rest.
            SerialMessage read = SerialMessageType.readMessage(new ByteArrayInputStream(written));
            assertEquals(message.getType(), read.getType());
            assertEquals(message.getSeqNum(), read.getSeqNum());
            // Writing the read message again must give the same bytes, so every field has to
            // survive in both directions.
            assertArrayEquals(message.getType().toString(), written, bytes(read));
        }
    }

    @Test
    public void sequenceNumbersAreLittleEndianAndTheRestBigEndian() throws IOException {
        // Type 18, then the sequence number 0x01020304 least significant byte first.
        assertArrayEquals(new byte[]{18, 4, 3, 2, 1}, bytes(new Pong(0x01020304)));
        // Type 3, sequence 1 as 1, 0, 0, 0, then the path length as four big-endian bytes (0, 0,
        // 0, 2) and the path.
        assertArrayEquals(new byte[]{3, 1, 0, 0, 0, 0, 0, 0, 2, 'p', 'q'}, bytes(new OpenRequest(1, "pq")));
    }
}
