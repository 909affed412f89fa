package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.dto.ConnectComplete;
import com.garrafen.stubs.MSignServerStub;

import com.garrafen.msign.desktop.dto.ConnectionInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the connection rests on: how server messages are inflated, and the server-silence timeout.
 */
public class ServerConnectionRulesTest {
    private static MSignServerStub server;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.freshSettings();
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Records what the connection tells its listeners.
     */
    static class Recorder implements MSignConnectionListener {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onConnect() {
            events.add("connect");
        }

        @Override
        public void onDisconnect() {
            events.add("disconnect");
        }

        @Override
        public void onPeerConnect(String peerId, String label, String model, String platform, boolean trusted) {
            events.add("peer " + peerId);
        }

        @Override
        public void onPeerDisconnect(String peerId) {
            events.add("peer gone " + peerId);
        }

        @Override
        public void onPeerUnpair(String peerId) {
            events.add("unpair " + peerId);
        }

        @Override
        public void onPeerPair(String peerId) {
            events.add("pair " + peerId);
        }

        @Override
        public void onControlMessage(Object objMessage) {
            events.add(objMessage);
        }

        @Override
        public void onPeerUpdate(String peerId, String label, boolean trusted) {
            events.add("update " + peerId);
        }
    }

    @Test
    public void messagesWithUnknownOrMissingClassAreDropped() {
        // Port 1 is never connected; onMessage is called directly.
        MSignServerConnection connection = new MSignServerConnection(URI.create("wss://localhost:1/"));
        Recorder recorder = new Recorder();
        connection.addListener(recorder);

        connection.onMessage("{\"_class\": \"NoSuchMessage\"}");
        connection.onMessage("{\"code\": \"123\"}");
        connection.onMessage("{\"_class\": 7}");
        // Unknown, missing or non-string _class gives no event and no exception.
        assertTrue(recorder.events.isEmpty());

        // A known class with no other fields is still delivered, as a ConnectComplete.
        connection.onMessage("{\"_class\": \"ConnectComplete\"}");
        assertEquals(1, recorder.events.size());
        assertTrue(recorder.events.get(0) instanceof ConnectComplete);
    }

    @Test
    public void aSharedKeyThatIsNotThirtyTwoBytesIsRefused() throws Exception {
        MSignServerConnection connection = new MSignServerConnection(URI.create("wss://localhost:1/"));
        // Encrypted with the program's own public key so it decrypts, but the key is 16 bytes, not
        // 32.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, (PublicKey) Configuration.pemDecode(Configuration.get("msign.key.public")));
        byte[] key = rsa.doFinal(new byte[16]);
        // A 16-byte head, then the RSA output. For a 2048-bit key that is 16 + 256 = 272 bytes.
        byte[] frame = new byte[16 + key.length];
        frame[0] = 1;
        System.arraycopy(key, 0, frame, 16, key.length);

        connection.onMessage(ByteBuffer.wrap(frame));

        Map<?, ?> incoming = TestSupport.field(connection, "incomingCiphers");
        // No cipher is stored for the refused key.
        assertTrue(incoming.isEmpty());
    }

    @Test
    public void serverSilenceOverSixtySecondsDropsTheConnection() throws Exception {
        // The settings the private methods read when building the URL and the socket factory.
        Configuration.set("msign.url", server.getUrl());
        Configuration.set("msign.selfsignedcerts", "true");
        Configuration.set("msign.proxy.type", "No Proxy");
        Method info = MSignDesktop.class.getDeclaredMethod("getConnectionInformation");
        Method factory = MSignDesktop.class.getDeclaredMethod("getSocketFactory");
        info.setAccessible(true);
        factory.setAccessible(true);
        MSignServerConnection connection = new MSignServerConnection(URI.create(((ConnectionInformation) info.invoke(null)).getUrl()));
        Recorder recorder = new Recorder();
        connection.addListener(recorder);
        // The program's own factory, so the self-signed certificate is accepted under the setting
        // above.
        connection.setSocket(((SSLSocketFactory) factory.invoke(null)).createSocket());
        assertTrue(connection.connectBlocking());
        connection.sendConnectRequest();
        TestSupport.waitFor("ConnectComplete", () -> recorder.events.stream().anyMatch(e -> e instanceof ConnectComplete));

        // A connection that has just completed its connect is not timed out.
        connection.evaluateTimeout();
        assertTrue(connection.isOpen());

        Field lastPing = MSignServerConnection.class.getDeclaredField("lastPing");
        lastPing.setAccessible(true);
        // 61 s ago, just over the 60 s limit.
        lastPing.setLong(connection, System.currentTimeMillis() - 61000);
        connection.evaluateTimeout();

        // The drop reaches listeners as onDisconnect.
        TestSupport.waitFor("the drop", () -> recorder.events.contains("disconnect"));
        assertFalse(connection.isOpen());
    }
}
