package com.garrafen.msign.desktop;

import com.garrafen.stubs.MSignServerStub;
import com.google.gson.JsonObject;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.garrafen.msign.desktop.TestSupport.field;
import static com.garrafen.msign.desktop.TestSupport.shows;
import static com.garrafen.msign.desktop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The connection as the program makes it: /config, WSS, ConnectRequest, Connected then Active, reconnects, the proxy
 * and the popups setting. The steps run in order, as one run of the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest {
    /**
     * Picked while free and then released, so the server stub can bind it later. The program is
     * started against it before anything listens there.
     */
    private static int port;
    private static MSignServerStub server;
    /**
     * Synchronized because the proxy thread adds while the test thread reads.
     */
    private static final List<String> PROXIED = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.freshSettings("msign.selfsignedcerts", null);
        // Closed at once; only the number is kept.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * True only when both menu items are enabled. Both are read from private fields.
     */
    private static boolean menuEnabled() throws Exception {
        MSignDesktop program = TestSupport.application();
        return TestSupport.<MenuItem>field(program, "peers").isEnabled() && TestSupport.<MenuItem>field(program, "pairDevice").isEnabled();
    }

    private static Image trayImage() throws Exception {
        return TestSupport.<TrayIcon>field(TestSupport.application(), "icon").getImage();
    }

    @Test
    public void step1StartsDisconnectedAndConnectsOnceTheServerIsUp() throws Exception {
        TestSupport.startProgram("https://localhost:" + port);
        // Gives the program time to try and fail while nothing listens on the port.
        Thread.sleep(3000);
        assertEquals("Status: Disconnected", TestSupport.status());
        assertFalse(menuEnabled());

        server = new MSignServerStub(port, new java.io.File(TestSupport.HOME, "connect.p12"));

        // The server's certificate is self-signed, which is refused until the user allows it in Settings.
        Thread.sleep(6000);
        assertEquals("Status: Disconnected", TestSupport.status());
        // The refused certificate leaves the setting false.
        assertEquals("false", Configuration.get("msign.selfsignedcerts"));
        // Set while running, with no restart; the next attempt must pick it up.
        Configuration.set("msign.selfsignedcerts", "true");

        waitFor("Status: Active", TestSupport::active);
    }

    @Test
    public void step2ActiveAfterConnectCompleteWithTheDesktopRegistered() throws Exception {
        // Relies on step1 leaving the program Active. NAME_ASCENDING runs the steps in their
        // numbered order.
        assertTrue(menuEnabled());
        assertEquals(field(MSignDesktop.class, null, "ACTIVE_IMAGE"), trayImage());
        assertTrue(shows("Connected to mSign"));

        JsonObject request = server.getConnectRequest();
        assertEquals(Configuration.get("msign.uuid"), request.get("uuid").getAsString());
        assertEquals("mSign Desktop", request.get("label").getAsString());
        assertEquals("1.0.0", request.get("version").getAsString());
        assertTrue(request.get("publicKey").getAsString().startsWith("-----BEGIN PUBLIC KEY-----"));
        // Nothing has been paired yet, so the list is empty.
        assertEquals(0, request.getAsJsonArray("peerList").size());
    }

    @Test
    public void step3LostConnectionThenActiveAgain() throws Exception {
        server.shutdown();

        waitFor("Status: Disconnected", () -> "Status: Disconnected".equals(TestSupport.status()));
        assertFalse(menuEnabled());
        assertEquals(field(MSignDesktop.class, null, "DISCONNECTED_IMAGE"), trayImage());
        waitFor("the lost connection toast", () -> shows("Lost Connection to mSign"));

        // Same port and keystore, so it is the certificate already allowed in step1.
        server = new MSignServerStub(port, new java.io.File(TestSupport.HOME, "connect.p12"));
        waitFor("Status: Active again", TestSupport::active);
    }

    @Test
    public void step4ConfigGoesThroughTheHttpProxy() throws Exception {
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread proxyThread = new Thread(() -> playProxy(proxy));
        proxyThread.setDaemon(true);
        proxyThread.start();
        Configuration.set("msign.proxy.type", "HTTP");
        Configuration.set("msign.proxy.server", "localhost");
        Configuration.set("msign.proxy.port", Integer.toString(proxy.getLocalPort()));

        // Runs on the event thread and waits, so the new proxy settings are in use before waiting
        // for Active.
        SwingUtilities.invokeAndWait(MSignDesktop::restart);

        waitFor("Status: Active through the proxy", TestSupport::active);
        // The connection goes through the proxy as a tunnel, so its first line is a CONNECT to the
        // server's port.
        assertEquals("CONNECT localhost:" + port + " HTTP/1.1", PROXIED.get(0));
        // Puts the setting back for step5. Closing the socket ends the accept loop; tunnels
        // already open keep running on their daemon threads.
        Configuration.set("msign.proxy.type", "No Proxy");
        proxy.close();
    }

    @Test
    public void step5NoToastsWithPopupsOff() throws Exception {
        Configuration.set("msign.showpopups", "false");
        // Disposing every window removes the toasts left from earlier steps, so shows only sees
        // ones made after this restart.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            MSignDesktop.restart();
        });

        waitFor("Status: Active", TestSupport::active);
        // Gives a toast time to appear before asserting there is none.
        Thread.sleep(1000);
        assertFalse(shows("Connected to mSign"));
    }

    /**
     * A minimal HTTP proxy: records each CONNECT line and tunnels the connection.
     */
    private static void playProxy(ServerSocket proxy) {
        // After close, accept throws, the catch swallows it, and this check ends the loop.
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                // ISO-8859-1 maps each byte to one char. The client sends nothing after CONNECT
                // until it gets the 200, so the reader has nothing buffered that the tunnel would
                // miss.
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                PROXIED.add(request);
                while (!in.readLine().isEmpty()) {
                    // Skip the headers.
                }
                // "CONNECT localhost:8443 HTTP/1.1" gives "localhost:8443"; the tcp URI splits it
                // into host localhost and port 8443.
                URI target = new URI("tcp://" + request.split(" ")[1]);
                Socket upstream = new Socket(target.getHost(), target.getPort());
                // The 200 goes out before the tunnel starts, so the client's TLS handshake begins
                // only afterwards.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // One thread per direction, so both sides flow at once.
                copy(client.getInputStream(), upstream.getOutputStream());
                copy(upstream.getInputStream(), client.getOutputStream());
            } catch (IOException | java.net.URISyntaxException e) {
                // The proxy was closed.
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        // Ends when either side closes; a daemon thread, so it never holds up the JVM.
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException e) {
                // One side closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
