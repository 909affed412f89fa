package com.garrafen.msign.desktop;

import com.garrafen.stubs.MSignServerStub;
import com.garrafen.usbip.DeviceManager;
import com.garrafen.virtualdevice.VirtualDeviceHost;
import com.garrafen.virtualdevice.messages.CloseRequest;
import com.garrafen.virtualdevice.messages.CloseResponse;
import com.garrafen.virtualdevice.messages.DeviceAttach;
import com.garrafen.virtualdevice.messages.DeviceDetach;
import com.garrafen.virtualdevice.messages.DeviceEnumDevice;
import com.garrafen.virtualdevice.messages.DeviceEnumRequest;
import com.garrafen.virtualdevice.messages.DeviceEnumResponse;
import com.garrafen.virtualdevice.messages.GetFeatureRequest;
import com.garrafen.virtualdevice.messages.GetFeatureResponse;
import com.garrafen.virtualdevice.messages.OpenRequest;
import com.garrafen.virtualdevice.messages.OpenResponse;
import com.garrafen.virtualdevice.messages.Ping;
import com.garrafen.virtualdevice.messages.Pong;
import com.garrafen.virtualdevice.messages.ReadBulkRequest;
import com.garrafen.virtualdevice.messages.ReadBulkResponse;
import com.garrafen.virtualdevice.messages.ReadRequest;
import com.garrafen.virtualdevice.messages.ReadResponse;
import com.garrafen.virtualdevice.messages.SerialMessageType;
import com.garrafen.virtualdevice.messages.SetFeatureRequest;
import com.garrafen.virtualdevice.messages.SetFeatureResponse;
import com.garrafen.virtualdevice.messages.SetOutputRequest;
import com.garrafen.virtualdevice.messages.SetOutputResponse;
import com.garrafen.virtualdevice.messages.VersionInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.garrafen.msign.desktop.BusClient.bytes;
import static com.garrafen.msign.desktop.TestSupport.field;
import static com.garrafen.msign.desktop.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A licensed peer's device on the message bus, used by a bus client as the programs that use the devices do.
 * The steps run in order, as one run of the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {
    /**
     * The first device's bus path, used by every step.
     */
    private static final String PATH = "/bus/1-1";
    private static MSignServerStub server;
    private static BusClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.freshSettings();
        server = TestSupport.startServer();
        // The licence service's answer for this peer, set by the test's own call.
        server.setLicensed(true);
        TestSupport.startProgram(server.getUrl());
        waitFor("Status: Active", TestSupport::active);
        // Announced before pairing, so the client is already a consumer when the device attaches,
        // which step1 expects.
        client = new BusClient();
        client.announce();
        // The program's own code is the first 8 chars of its UUID plus "!".
        server.command("pair " + Configuration.get("msign.uuid").substring(0, 8) + "!");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        client.close();
        server.shutdown();
    }

    /**
     * @return The rows of the Mobile Connections table.
     */
    private static Vector<?> peerRows() throws Exception {
        JTable table = field(TestSupport.<PeersWindow>field(TestSupport.application(), "peerWindow"), "peerTable");
        // The model's live data vector, so polling the same object sees later changes to the
        // table.
        return ((javax.swing.table.DefaultTableModel) table.getModel()).getDataVector();
    }

    @Test
    public void step1TheDeviceIsAttachedAndEnumerated() throws Exception {
        // Bus notices carry id 0. Comparing the serialized bytes means every field must match.
        assertArrayEquals(bytes(new DeviceAttach(0, PATH)), client.next(SerialMessageType.DEVICE_ATTACH));

        // The response must echo the request id, 11 here.
        client.send(new DeviceEnumRequest(11));

        DeviceEnumDevice device = new DeviceEnumDevice(PATH, 0x0001, 0x2d1f, "Signature Pad 1", "Garrafen stand-in");
        assertArrayEquals(bytes(new DeviceEnumResponse(11, new DeviceEnumDevice[]{device})), client.next(SerialMessageType.DEVICEENUM_RESPONSE));
        Vector<?> rows = peerRows();
        waitFor("the device type in Mobile Connections",
                () -> rows.contains(new Vector<>(List.of("Connected", "mSign Mobile stand-in", "2.0.0", "Signature Pad 1", "Licensed"))));
    }

    @Test
    public void step2OpenThenReadAndReadBulkInOrder() throws Exception {
        client.send(new OpenRequest(20, PATH));
        assertArrayEquals(bytes(new OpenResponse(20, PATH, true, null)), client.next(SerialMessageType.OPEN_RESPONSE));

        client.send(new ReadRequest(21, PATH));
        // The read is sent before the input exists, so the answer waits for it. "01aabb" becomes
        // report id 1 with data {1, 0xaa, 0xbb}, the id byte included.
        server.command("input 01aabb");
        assertArrayEquals(bytes(new ReadResponse(21, PATH, true, (byte) 1, new byte[]{1, (byte) 0xaa, (byte) 0xbb}, null)),
                client.next(SerialMessageType.READ_RESPONSE));

        // Three reports queue while no read is pending. The second gives time for them to arrive,
        // a bulk read of 2 takes the first two in order, and the next read gets the third, {1, 3}.
        server.command("input 0101");
        server.command("input 0102");
        server.command("input 0103");
        Thread.sleep(1000);
        client.send(new ReadBulkRequest(22, PATH, 2));
        assertArrayEquals(bytes(new ReadBulkResponse(22, PATH, true, new byte[][]{{1, 1}, {1, 2}}, null)),
                client.next(SerialMessageType.READ_BULK_RESPONSE));
        client.send(new ReadRequest(23, PATH));
        assertArrayEquals(bytes(new ReadResponse(23, PATH, true, (byte) 1, new byte[]{1, 3}, null)), client.next(SerialMessageType.READ_RESPONSE));
    }

    @Test
    public void step3BulkInputReportKeepsItsDelays() throws Exception {
        // Both reads are pending before the bulk input, so each report answers one of them in
        // order.
        client.send(new ReadRequest(30, PATH));
        client.send(new ReadRequest(31, PATH));

        server.command("bulk 300:0104 0:0105");

        assertArrayEquals(bytes(new ReadResponse(30, PATH, true, (byte) 1, new byte[]{1, 4}, null)), client.next(SerialMessageType.READ_RESPONSE));
        long first = System.currentTimeMillis();
        assertArrayEquals(bytes(new ReadResponse(31, PATH, true, (byte) 1, new byte[]{1, 5}, null)), client.next(SerialMessageType.READ_RESPONSE));
        // The second answer must come at least 200 ms after the first, so the reports are not sent
        // together.
        assertTrue(System.currentTimeMillis() - first >= 200);
    }

    @Test
    public void step4FeaturesOutputPingVersionAndClose() throws Exception {
        // The first byte, 2, is the report id. Getting feature 2 with length 4 must return the
        // same four bytes.
        client.send(new SetFeatureRequest(40, PATH, new byte[]{2, 9, 8, 7}));
        assertArrayEquals(bytes(new SetFeatureResponse(40, PATH, true, null)), client.next(SerialMessageType.SET_FEATURE_RESPONSE));
        client.send(new GetFeatureRequest(41, PATH, (byte) 2, 4));
        assertArrayEquals(bytes(new GetFeatureResponse(41, PATH, true, new byte[]{2, 9, 8, 7}, null)), client.next(SerialMessageType.GET_FEATURE_RESPONSE));

        client.send(new SetOutputRequest(42, PATH, new byte[]{3, 1}));
        assertArrayEquals(bytes(new SetOutputResponse(42, PATH, true, null)), client.next(SerialMessageType.SET_OUTPUT_RESPONSE));
        // A message cut short is passed over, and the host goes on answering.
        client.bus.writeAll(Arrays.copyOf(bytes(new OpenRequest(46, PATH)), 7));
        client.send(new Ping(43));
        assertArrayEquals(bytes(new Pong(43)), client.next(SerialMessageType.PONG));
        // The client says 1.0.0; the host answers 2.0.0 with the same id.
        client.send(new VersionInfo(44, (byte) 1, (byte) 0, (byte) 0, true));
        assertArrayEquals(bytes(new VersionInfo(44, (byte) 2, (byte) 0, (byte) 0, true)), client.next(SerialMessageType.VERSION_INFO));

        // Left closed, so step5's read on PATH is refused.
        client.send(new CloseRequest(45, PATH));
        assertArrayEquals(bytes(new CloseResponse(45, PATH, true, null)), client.next(SerialMessageType.CLOSE_RESPONSE));
    }

    @Test
    public void step5MissingOrUnopenedDevicesAreRefused() throws Exception {
        client.send(new OpenRequest(50, "/bus/9-9"));
        assertArrayEquals(bytes(new OpenResponse(50, "/bus/9-9", false, "Device at path /bus/9-9 doesn't exist.")), client.next(SerialMessageType.OPEN_RESPONSE));

        // The refused read has report id 0 and empty data.
        client.send(new ReadRequest(51, PATH));
        assertArrayEquals(bytes(new ReadResponse(51, PATH, false, (byte) 0, new byte[0], "Device at path " + PATH + " doesn't exist or is not open.")),
                client.next(SerialMessageType.READ_RESPONSE));
    }

    @Test
    public void step6KeyboardReportsAreTypedNotQueued() throws Exception {
        // Reopened here and left open; step7 checks that this client still holds it.
        client.send(new OpenRequest(60, PATH));
        client.next(SerialMessageType.OPEN_RESPONSE);
        client.send(new ReadRequest(61, PATH));

        // A keyboard report is typed rather than answering the pending read. Read 61 stays pending
        // for the next input.
        server.command("key a shift");

        assertTrue(client.nothing(SerialMessageType.READ_RESPONSE, 1500));
        server.command("input 0106");
        assertArrayEquals(bytes(new ReadResponse(61, PATH, true, (byte) 1, new byte[]{1, 6}, null)), client.next(SerialMessageType.READ_RESPONSE));
    }

    @Test
    public void step7AClientLeavingTheBusClosesWhatItHadOpen() throws Exception {
        VirtualDeviceHost host = field(DeviceManager.class, null, "virtualHost");
        Map<String, ?> devices = field(host, "DEVICES");
        // The host's live list of who opened PATH, so waitFor sees it change.
        List<UUID> openBy = field(devices.get(PATH), "OPEN_BY");
        UUID other;
        // Closing the second client's bus takes it off the bus. The host must then close its open
        // but keep this client's open from step6.
        try (BusClient second = new BusClient()) {
            second.announce();
            other = second.bus.getUuid();
            second.send(new OpenRequest(70, PATH));
            second.next(SerialMessageType.OPEN_RESPONSE);
            assertTrue(openBy.contains(other));
        }

        waitFor("the host to close the device for it", () -> !openBy.contains(other));
        assertTrue(openBy.contains(client.bus.getUuid()));
    }

    @Test
    public void step8DevicesComeAndGoWithThePeer() throws Exception {
        // Announcing itself again keeps the client among the consumers.
        client.announce();
        // Attaches /bus/1-2 next to PATH.
        server.command("add");
        assertArrayEquals(bytes(new DeviceAttach(0, "/bus/1-2")), client.next(SerialMessageType.DEVICE_ATTACH));
        server.command("remove 2");
        assertArrayEquals(bytes(new DeviceDetach(0, "/bus/1-2")), client.next(SerialMessageType.DEVICE_DETACH));

        // With PATH gone, the row shows N/A for the device.
        server.command("remove 1");
        assertArrayEquals(bytes(new DeviceDetach(0, PATH)), client.next(SerialMessageType.DEVICE_DETACH));
        Vector<?> rows = peerRows();
        waitFor("Mobile Connections to drop the device", () -> rows.contains(new Vector<>(List.of("Connected", "mSign Mobile stand-in", "2.0.0", "N/A", "Licensed"))));
        server.command("add");
        assertArrayEquals(bytes(new DeviceAttach(0, PATH)), client.next(SerialMessageType.DEVICE_ATTACH));

        // Losing the licence detaches the device; getting it back attaches it again.
        server.setLicensed(false);
        assertArrayEquals(bytes(new DeviceDetach(0, PATH)), client.next(SerialMessageType.DEVICE_DETACH));
        server.setLicensed(true);
        assertArrayEquals(bytes(new DeviceAttach(0, PATH)), client.next(SerialMessageType.DEVICE_ATTACH));

        // When the peer disconnects, its device goes and its endpoint is no longer registered.
        server.command("disconnect");
        assertArrayEquals(bytes(new DeviceDetach(0, PATH)), client.next(SerialMessageType.DEVICE_DETACH));
        assertFalse(DeviceManager.endpointRegistered(server.getMobileUuid()));
    }
}
