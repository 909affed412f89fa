package com.garrafen.msign.desktop;

import com.garrafen.stubs.MSignServerStub;
import com.garrafen.usbip.CommandRunner;
import com.garrafen.usbip.DeviceManager;
import com.garrafen.usbip.USBIPListener;

import java.awt.MenuItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.garrafen.msign.desktop.TestSupport.field;
import static com.garrafen.msign.desktop.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * USB/IP mode: a licensed peer's device served to USB/IP clients, with the setting on, as MSignDesktop.initialize
 * joins the listener, DeviceManager and the connection. The test speaks the USB/IP protocol as a client does.
 * The steps run in order, as one run of the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsbIpTest {
    private static final String BUS_ID = "1-1";
    private static MSignServerStub server;
    private static MSignDesktop program;
    private static Socket socket;
    private static DataInputStream in;
    private static DataOutputStream out;

    @BeforeClass
    public static void setUp() throws Exception {
        // The url is cleared here and set once the stub's port is known.
        TestSupport.freshSettings("msign.enableusbip", "true", "msign.url", "");
        server = TestSupport.startServer();
        server.setLicensed(true);
        Configuration.set("msign.url", server.getUrl());
        // The driver can't be found here, so main would turn the setting off: start as main does past that check.
        Method defaults = MSignDesktop.class.getDeclaredMethod("setConfigurationDefaults");
        Method initialize = MSignDesktop.class.getDeclaredMethod("initialize");
        defaults.setAccessible(true);
        initialize.setAccessible(true);
        // setConfigurationDefaults is static, hence the null target. initialize runs on a new
        // instance.
        defaults.invoke(null);
        program = new MSignDesktop();
        initialize.invoke(program);
        // fieldOf is used here because a lambda can't throw the checked exceptions field declares.
        waitFor("Status: Active", () -> "Status: Active".equals(((MenuItem) fieldOf(program, "connectionStatus")).getLabel()));
        // Pairs the stub's peer using the same uuid prefix the pairing QR code carries.
        server.command("pair " + Configuration.get("msign.uuid").substring(0, 8) + "!");
        waitFor("the peer's device", () -> !DeviceManager.getDevices().isEmpty());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.shutdown();
    }

    private static Object fieldOf(Object target, String name) {
        try {
            return field(target, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void connect() throws IOException {
        // The USB/IP port. With the 20 s read timeout, a missing reply fails the test instead of
        // hanging it.
        socket = new Socket(InetAddress.getLoopbackAddress(), 3240);
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    private static byte[] read(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static String busId(byte[] record) {
        // The bus id field is 32 bytes at offset 256, NUL-padded. trim removes the NULs along with
        // spaces.
        return new String(record, 256, 32, StandardCharsets.US_ASCII).trim();
    }

    private static void submit(int seq, int direction, int ep, int length, byte[] setup, byte[] data) throws IOException {
        // A 48-byte USBIP_CMD_SUBMIT header follows, in network byte order: command 1, seqnum,
        // devid, direction, ep, flags, buffer length, three more fields, and the 8-byte setup,
        // then any OUT data.
        ByteBuffer command = ByteBuffer.allocate(48 + data.length);
        command.putInt(1).putInt(seq).putInt(0x00010001).putInt(direction).putInt(ep).putInt(0).putInt(length)
                .putInt(0).putInt(0).putInt(0).put(setup).put(data);
        out.write(command.array());
        out.flush();
    }

    private static byte[] control(int seq, int requestType, int request, int value, int length, byte[] data) throws IOException {
        // USB setup packet: wValue and wLength are little-endian, unlike the header, and wIndex is
        // 0. Bit 7 of requestType gives the direction.
        byte[] setup = {(byte) requestType, (byte) request, (byte) value, (byte) (value >> 8), 0, 0, (byte) length, (byte) (length >> 8)};
        // Kept in a field so reply knows not to read data for an OUT transfer.
        outTransfer = (requestType & 0x80) == 0;
        submit(seq, outTransfer ? 0 : 1, 0, length, setup, data);
        return reply(seq);
    }

    /**
     * Reads a USBIP_RET_SUBMIT for the sequence number and answers its data (none for an OUT transfer).
     */
    private static byte[] reply(int seq) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(read(48));
        assertEquals(3, header.getInt(0));
        assertEquals(seq, header.getInt(4));
        // The status at offset 20 must be 0. actual_length at offset 24 is kept for the tests.
        assertEquals(0, header.getInt(20));
        actualLength = header.getInt(24);
        return read(outTransfer ? 0 : actualLength);
    }

    /**
     * State shared between control and reply. step4 resets outTransfer because step3 ends with an
     * OUT request.
     */
    private static int actualLength;
    private static boolean outTransfer;

    @Test
    public void step0CommandOutputIsReadToItsEnd() throws Exception {
        // As the driver manager runs usbip and lsmod and reads what they print; a few runs, as the end comes at times.
        for (int run = 0; run < 100; run++) {
            CommandRunner runner = new CommandRunner(new String[]{"sh", "-c", "head -c 60000 /dev/zero"}, null, new File("."), true);
            runner.start();
            assertEquals(60000, runner.getStdOut().length);
        }
    }

    @Test
    public void step1DeviceListAsUsbipListPrintsIt() throws Exception {
        // Needs the usbip tool. stderr is merged so a failure message shows what it printed.
        Process list = new ProcessBuilder("usbip", "list", "-r", "localhost").redirectErrorStream(true).start();
        String printed = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains(BUS_ID + ":") && printed.contains("(2d1f:0001)") && printed.contains("(03/00/00)"));

        connect();
        out.write(new byte[]{1, 0x11, (byte) 0x80, 5, 0, 0, 0, 0});
        // The reply header holds the version, the reply code at offset 2, the status, and then the
        // device count.
        ByteBuffer reply = ByteBuffer.wrap(read(12));
        assertEquals(0x0005, reply.getShort(2));
        assertEquals(0, reply.getInt(4));
        assertEquals(1, reply.getInt(8));
        // One 312-byte device record plus a 4-byte entry for its one interface.
        byte[] record = read(312 + 4);
        assertEquals(BUS_ID, busId(record));
        // Starting at offset 288: busnum, devnum, speed (skipped), idVendor, idProduct and
        // bcdDevice. The last ten bytes of the record and its interface entry are compared as a
        // whole.
        ByteBuffer fields = ByteBuffer.wrap(record, 288, 28);
        assertEquals(1, fields.getInt());
        assertEquals(1, fields.getInt());
        fields.getInt();
        assertEquals(0x2d1f, fields.getShort());
        assertEquals(0x0001, fields.getShort());
        assertEquals(0x0100, fields.getShort());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 1, 1, 3, 0, 0, 0}, Arrays.copyOfRange(record, 306, 316));
        socket.close();
    }

    @Test
    public void step2ImportLeasesTheDeviceOrRefusesAnUnknownOne() throws Exception {
        connect();
        // An import request is the 8-byte header plus a 32-byte bus id, NUL-padded by copyOf. The
        // unknown "9-9" gets status 1 and no record.
        byte[] unknown = Arrays.copyOf(new byte[]{1, 0x11, (byte) 0x80, 3, 0, 0, 0, 0, '9', '-', '9'}, 40);
        out.write(unknown);
        assertArrayEquals(new byte[]{1, 0x11, 0, 3, 0, 0, 0, 1}, read(8));
        socket.close();

        connect();
        // This connection stays open. Steps 3 to 6 use it.
        byte[] request = Arrays.copyOf(new byte[]{1, 0x11, (byte) 0x80, 3, 0, 0, 0, 0, '1', '-', '1'}, 40);
        out.write(request);
        assertArrayEquals(new byte[]{1, 0x11, 0, 3, 0, 0, 0, 0}, read(8));
        assertEquals(BUS_ID, busId(read(312)));
        USBIPDevice device = (USBIPDevice) DeviceManager.getDevices().get(0);
        // The lease is taken asynchronously, hence the wait.
        waitFor("the lease", () -> fieldOf(device, "client") != null);
    }

    @Test
    public void step3ControlRequestsGoToThePeer() throws Exception {
        byte[] descriptor = control(30, 0x80, 6, 0x0100, 18, new byte[0]);
        assertEquals(18, descriptor.length);
        assertArrayEquals(new byte[]{18, 1, 0, 2}, Arrays.copyOf(descriptor, 4));
        // The request with a shorter wLength must return the first 8 bytes of the full descriptor.
        assertArrayEquals(Arrays.copyOf(descriptor, 8), control(31, 0x80, 6, 0x0100, 8, new byte[0]));

        assertArrayEquals(new byte[]{2, 0, 0, 0}, control(32, 0xa1, 0x01, 0x0302, 4, new byte[0]));
        // The bytes this OUT request writes come back in the next IN request: {2, 7, 7} returns as
        // {2, 7, 7, 0}.
        control(33, 0x21, 0x09, 0x0302, 3, new byte[]{2, 7, 7});
        assertEquals(3, actualLength);
        assertArrayEquals(new byte[]{2, 7, 7, 0}, control(34, 0xa1, 0x01, 0x0302, 4, new byte[0]));

        // Zero-length requests are answered with no data.
        assertArrayEquals(new byte[0], control(35, 0x81, 0x0A, 0, 0, new byte[0]));
        assertArrayEquals(new byte[0], control(36, 0x01, 0x0B, 0, 0, new byte[0]));
    }

    @Test
    public void step4InterruptUrbsGetInputReportsInOrder() throws Exception {
        outTransfer = false;
        // Both URBs are queued before any input. Each report must answer the oldest URB still
        // pending.
        submit(40, 1, 1, 64, new byte[8], new byte[0]);
        submit(41, 1, 1, 64, new byte[8], new byte[0]);

        // The hex string becomes the report bytes: "0111" gives {1, 0x11}.
        server.command("input 0111");
        server.command("input 0112");

        assertArrayEquals(new byte[]{1, 0x11}, reply(40));
        assertArrayEquals(new byte[]{1, 0x12}, reply(41));
    }

    @Test
    public void step5UnlinkAnswersAndDropsTheUrb() throws Exception {
        submit(50, 1, 1, 64, new byte[8], new byte[0]);
        // USBIP_CMD_UNLINK with its own seqnum 51, naming seqnum 50 at offset 20. The answer is
        // USBIP_RET_UNLINK, code 4.
        ByteBuffer unlink = ByteBuffer.allocate(48).putInt(2).putInt(51).putInt(0x00010001).putInt(0).putInt(1).putInt(50);
        out.write(unlink.array());
        out.flush();

        ByteBuffer reply = ByteBuffer.wrap(read(48));
        assertEquals(4, reply.getInt(0));
        assertEquals(51, reply.getInt(4));

        submit(52, 1, 1, 64, new byte[8], new byte[0]);
        // This input has to answer 52, which shows the unlinked 50 was dropped.
        server.command("input 0113");
        assertArrayEquals(new byte[]{1, 0x13}, reply(52));
    }

    @Test
    public void step6DisconnectReleasesAndTheListenerCloses() throws Exception {
        USBIPDevice device = (USBIPDevice) DeviceManager.getDevices().get(0);
        // Closing the client's connection must release the lease.
        socket.close();
        waitFor("the release", () -> fieldOf(device, "client") == null);

        USBIPListener listener = field(program, "usbIp");
        listener.close();
        // The JDK closes a listening socket for good once the thread blocked in accept has left it.
        listener.join(5000);
        assertFalse(listener.isAlive());
        try (Socket refused = new Socket(InetAddress.getLoopbackAddress(), 3240)) {
            throw new AssertionError("the listener still accepts");
        } catch (java.net.ConnectException e) {
            assertTrue(e.getMessage().contains("refused"));
        }
    }
}
