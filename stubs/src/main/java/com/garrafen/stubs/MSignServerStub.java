package com.garrafen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the mSign server and for one mSign Mobile peer, on localhost. GET /config over HTTPS names the WSS
 * endpoint (the JDK's TLS in front of Java-WebSocket's server, whose own TLS channel stalls at times); there the
 * desktop registers (ConnectRequest), asks for pairing codes and unpairs, and its binary frames
 * (16 bytes naming the other side, then the payload) are relayed to the peer. The peer has its own RSA key pair, does
 * the key exchange, answers the desktop's device requests from one plain HID device, and takes what a phone user does
 * as one line each: pair CODE, rename LABEL, disconnect, connect, input HEX, bulk DELAY:HEX..., key CHAR [shift],
 * add, remove ID. The peer reports itself unlicensed; only a test's own call to setLicensed changes that.
 */
public final class MSignServerStub extends WebSocketServer {
    private static final Gson GSON = new Gson();

    private static final byte[] REPORT_DESCRIPTOR = {
        0x06, 0x00, (byte) 0xFF, 0x09, 0x01, (byte) 0xA1, 0x01,
        (byte) 0x85, 0x01, 0x09, 0x02, 0x15, 0x00, 0x26, (byte) 0xFF, 0x00, 0x75, 0x08, (byte) 0x95, 0x08, (byte) 0x81, 0x02,
        (byte) 0x85, 0x02, 0x09, 0x03, (byte) 0x95, 0x08, (byte) 0xB1, 0x02,
        (byte) 0xC0
    };

    private final HttpsServer config;
    private final SSLServerSocket tlsFront;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> pairingCodes = new HashMap<>();
    private final Set<String> pairs = new HashSet<>();

    private WebSocket desktop;
    private JsonObject connectRequest;

    // The mobile peer.
    private final UUID mobileUuid = UUID.nameUUIDFromBytes("mSign Mobile stand-in".getBytes(StandardCharsets.UTF_8));
    private final KeyPair mobileKeys;
    private final List<int[]> devices = new ArrayList<>();
    private final Map<Integer, byte[]> features = new HashMap<>();
    private String mobileLabel = "mSign Mobile stand-in";
    private boolean licensed;
    private boolean mobileConnected;
    private Cipher incoming;
    private Cipher outgoing;
    private String protocolVersion;

    /**
     * Starts the server: /config over HTTPS on the port, WSS on another free port.
     *
     * @param port     The HTTPS port on localhost.
     * @param keyStore Where the self-signed certificate is written.
     */
    public MSignServerStub(int port, File keyStore) throws IOException, GeneralSecurityException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort()));
        SSLContext tls = StubTls.create(keyStore);
        tlsFront = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setConnectionLostTimeout(20);
        setReuseAddr(true);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mobileKeys = generator.generateKeyPair();
        devices.add(new int[]{1, 0x2d1f, 0x0001});

        config = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        config.setHttpsConfigurator(new HttpsConfigurator(tls));
        config.createContext("/config", exchange -> {
            byte[] body = ("{\"url\": \"wss://localhost:" + tlsFront.getLocalPort() + "/desktop\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        start();
        config.start();
        Thread front = new Thread(this::acceptTls, "TLS front");
        front.setDaemon(true);
        front.start();
    }

    /**
     * Hands each TLS connection on to the WebSocket server.
     */
    private void acceptTls() {
        while (!tlsFront.isClosed()) {
            try {
                Socket secure = tlsFront.accept();
                Socket plain = new Socket(InetAddress.getLoopbackAddress(), getPort());
                pump(secure, plain);
                pump(plain, secure);
            } catch (IOException e) {
                System.out.println("TLS front: " + e);
            }
        }
    }

    private static void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // The other side went away.
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }, "TLS pump");
        thread.setDaemon(true);
        thread.start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * @return The server's URL, for msignserverurl.
     */
    public String getUrl() {
        return "https://localhost:" + config.getAddress().getPort();
    }

    public void shutdown() throws IOException, InterruptedException {
        config.stop(0);
        tlsFront.close();
        stop(1000);
    }

    /**
     * @return The last ConnectRequest the desktop sent, or null.
     */
    public synchronized JsonObject getConnectRequest() {
        return connectRequest;
    }

    /**
     * @return The desktop's ProtocolVersion as the peer decrypted it, "a.b.c bulk=B", or null.
     */
    public synchronized String getProtocolVersion() {
        return protocolVersion;
    }

    public String getMobileUuid() {
        return mobileUuid.toString();
    }

    /**
     * Stands in for the licence service's answer for the peer; only tests call this.
     */
    public synchronized void setLicensed(boolean licensed) {
        this.licensed = licensed;
        if (mobileConnected) {
            peerUpdate();
        }
    }

    ////////////////////////////////////////////////////////////
    //  The server side: what the desktop sends.              //
    ////////////////////////////////////////////////////////////
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("Desktop connected from " + conn.getRemoteSocketAddress());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject json = GSON.fromJson(message, JsonObject.class);
        String type = json.has("_class") ? json.get("_class").getAsString() : "";
        System.out.println("Desktop sent " + type);

        if ("ConnectRequest".equals(type)) {
            desktop = conn;
            connectRequest = json;
            mobileConnected = false;
            desktop.send("{\"_class\": \"ConnectComplete\"}");
            for (JsonElement peer : json.getAsJsonArray("peerList")) {
                if (peer.getAsString().equalsIgnoreCase(getMobileUuid())) {
                    pairs.add(desktopUuid());
                    connectMobile();
                }
            }
        } else if ("GeneratePairingCodeRequest".equals(type)) {
            String code = String.format("%03d-%03d-%03d", random.nextInt(1000), random.nextInt(1000), random.nextInt(1000));
            pairingCodes.put(code, desktopUuid());
            conn.send("{\"_class\": \"GeneratePairingCodeResponse\", \"code\": \"" + code + "\"}");
        } else if ("PeerUnpairRequest".equals(type)) {
            String peer = json.get("uuid").getAsString();
            if (peer.equalsIgnoreCase(getMobileUuid())) {
                pairs.remove(desktopUuid());
                mobileConnected = false;
            }
            conn.send("{\"_class\": \"PeerUnpairResponse\", \"uuid\": \"" + peer + "\"}");
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] frame = new byte[message.remaining()];
        message.get(frame);

        if (conn == desktop && mobileConnected && frame.length > 16 && Arrays.equals(Arrays.copyOf(frame, 16), uuidBytes(mobileUuid))) {
            try {
                mobileReceive(Arrays.copyOfRange(frame, 16, frame.length));
            } catch (GeneralSecurityException | IOException e) {
                System.out.println("Mobile peer could not read a frame: " + e);
            }
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn == desktop) {
            System.out.println("Desktop disconnected.");
            desktop = null;
            mobileConnected = false;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("WebSocket error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("WebSocket endpoint listening on port " + getPort());
    }

    private String desktopUuid() {
        return connectRequest == null ? "" : connectRequest.get("uuid").getAsString();
    }

    ////////////////////////////////////////////////////////////
    //  The mobile peer: what a phone user does.              //
    ////////////////////////////////////////////////////////////

    /**
     * Does what one line on standard input says.
     *
     * @param line The command.
     */
    public synchronized void command(String line) throws IOException, GeneralSecurityException {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";

        if ("pair".equals(words[0])) {
            pair(rest.split(",")[0].trim());
        } else if ("rename".equals(words[0])) {
            mobileLabel = rest;
            peerUpdate();
        } else if ("disconnect".equals(words[0])) {
            mobileConnected = false;
            sendDesktop("{\"_class\": \"PeerDisconnected\", \"uuid\": \"" + getMobileUuid() + "\"}");
        } else if ("connect".equals(words[0]) && pairs.contains(desktopUuid())) {
            connectMobile();
        } else if ("input".equals(words[0])) {
            byte[] report = hex(rest);
            sendMobile(message(7, 1, report[0], report.length >> 8, report.length, report));
        } else if ("bulk".equals(words[0])) {
            String[] parts = rest.split("\\s+");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(1);
            body.write(parts.length);
            for (String part : parts) {
                int delay = Integer.parseInt(part.split(":")[0]);
                byte[] report = hex(part.split(":")[1]);
                body.write(new byte[]{(byte) (delay >> 8), (byte) delay, (byte) (report.length >> 8), (byte) report.length});
                body.write(report);
            }
            sendMobile(message(12, body.toByteArray()));
        } else if ("key".equals(words[0])) {
            char key = Character.toLowerCase(rest.charAt(0));
            int usage = Character.isDigit(key) ? (key == '0' ? 0x27 : 0x1e + key - '1') : 0x04 + key - 'a';
            sendMobile(message(7, 1, 7, 0, 8, new byte[]{7, (byte) (rest.contains("shift") ? 0x02 : 0), (byte) usage, 0, 0, 0, 0, 0}));
        } else if ("add".equals(words[0])) {
            int id = devices.isEmpty() ? 1 : devices.get(devices.size() - 1)[0] + 1;
            devices.add(new int[]{id, 0x2d1f, id});
            sendMobile(message(10, id));
        } else if ("remove".equals(words[0])) {
            int id = Integer.parseInt(rest.trim());
            devices.removeIf(device -> device[0] == id);
            sendMobile(message(11, id));
        } else {
            System.out.println("Unknown or unavailable command: " + line);
        }
    }

    private void pair(String code) {
        String uuid = desktopUuid();
        boolean own = uuid.length() >= 8 && code.equalsIgnoreCase(uuid.substring(0, 8) + "!");

        if (desktop == null || !(own || uuid.equals(pairingCodes.remove(code)))) {
            System.out.println("No desktop shows the pairing code " + code);
            return;
        }

        pairs.add(uuid);
        sendDesktop("{\"_class\": \"PeerPairResponse\", \"uuid\": \"" + getMobileUuid() + "\"}");
        connectMobile();
    }

    private void connectMobile() {
        incoming = null;
        outgoing = null;
        mobileConnected = true;
        JsonObject connected = peerJson("PeerConnected");
        connected.addProperty("publicKey", pem(mobileKeys.getPublic().getEncoded()));
        connected.addProperty("encrypted", true);
        connected.addProperty("version", "2.0.0");
        sendDesktop(GSON.toJson(connected));
    }

    private void peerUpdate() {
        sendDesktop(GSON.toJson(peerJson("PeerUpdate")));
    }

    private JsonObject peerJson(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("_class", type);
        json.addProperty("uuid", getMobileUuid());
        json.addProperty("label", mobileLabel);
        json.addProperty("licensed", licensed);
        return json;
    }

    /**
     * The first frame carries the desktop's AES key and IV; the peer answers with its own, and after that every
     * frame is a message in the desktop's AES/CBC stream.
     */
    private void mobileReceive(byte[] payload) throws GeneralSecurityException, IOException {
        if (incoming == null) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, mobileKeys.getPrivate());
            byte[] keys = rsa.doFinal(payload);
            incoming = aes(Cipher.DECRYPT_MODE, keys);

            byte[] own = new byte[32];
            random.nextBytes(own);
            outgoing = aes(Cipher.ENCRYPT_MODE, own);
            String publicKey = connectRequest.get("publicKey").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
            PublicKey desktopKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            rsa.init(Cipher.ENCRYPT_MODE, desktopKey);
            sendBinary(rsa.doFinal(own));
            return;
        }

        byte[] plain = incoming.update(payload);
        int type = plain[0] & 0xFF;
        int device = plain[5] & 0xFF;

        if (type == 13) {
            protocolVersion = (plain[5] & 0xFF) + "." + (plain[6] & 0xFF) + "." + (plain[7] & 0xFF) + " bulk=" + ((plain[8] & 1) > 0);
            System.out.println("Mobile peer read ProtocolVersion " + protocolVersion);
        } else if (type == 8) {
            sendMobile(listDevices());
        } else if (type == 3) {
            int reportId = plain[6] & 0xFF;
            int length = ((plain[7] & 0xFF) << 8) + (plain[8] & 0xFF);
            byte[] report = Arrays.copyOf(features.getOrDefault(reportId, new byte[]{(byte) reportId}), length);
            sendMobile(message(4, device, reportId, length >> 8, length, report));
        } else if (type == 5) {
            int length = ((plain[7] & 0xFF) << 8) + (plain[8] & 0xFF);
            features.put(plain[6] & 0xFF, Arrays.copyOfRange(plain, 9, 9 + length));
            sendMobile(message(6, device, plain[6], length >> 8, length));
        } else if (type == 1) {
            byte[] descriptor = descriptor(plain[6] & 0xFF);
            sendMobile(message(2, device, descriptor.length >> 8, descriptor.length, descriptor));
        }
    }

    private byte[] listDevices() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(devices.size());
        for (int[] device : devices) {
            byte[] vendor = "Garrafen stand-in".getBytes(StandardCharsets.UTF_8);
            byte[] product = ("Signature Pad " + device[0]).getBytes(StandardCharsets.UTF_8);
            out.writeByte(device[0]);
            out.writeShort(device[1]);
            out.writeShort(device[2]);
            out.writeShort(0x0100);
            out.write(new byte[]{1, 0, 0, 0, 0, 0, 1});
            out.writeShort(vendor.length);
            out.write(vendor);
            out.writeShort(product.length);
            out.write(product);
            out.write(new byte[]{1, 3, 0, 0});
        }
        return message(9, body.toByteArray());
    }

    private byte[] descriptor(int type) {
        int[] device = devices.isEmpty() ? new int[]{0, 0, 0} : devices.get(0);
        if (type == 1) {
            return new byte[]{18, 1, 0, 2, 0, 0, 0, 64, (byte) device[1], (byte) (device[1] >> 8), (byte) device[2], (byte) (device[2] >> 8), 0, 1, 0, 0, 0, 1};
        } else if (type == 2) {
            return new byte[]{9, 2, 34, 0, 1, 1, 0, (byte) 0x80, 50, 9, 4, 0, 0, 1, 3, 0, 0, 0,
                9, 0x21, 0x11, 1, 0, 1, 0x22, (byte) REPORT_DESCRIPTOR.length, 0, 7, 5, (byte) 0x81, 3, 64, 0, 10};
        } else if (type == 0x22) {
            return REPORT_DESCRIPTOR.clone();
        }
        return new byte[0];
    }

    /**
     * A message as com.garrafen.msign.desktop.message lays it out: type, 4-byte length, then the body.
     */
    private static byte[] message(int type, Object... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                body.write((byte[]) part);
            } else {
                body.write(((Number) part).intValue());
            }
        }
        int length = body.size();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(new byte[]{(byte) type, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        body.writeTo(message);
        return message.toByteArray();
    }

    private void sendMobile(byte[] message) {
        if (!mobileConnected || outgoing == null) {
            System.out.println("The mobile peer is not connected.");
            return;
        }
        sendBinary(outgoing.update(Arrays.copyOf(message, (message.length + 15) / 16 * 16)));
    }

    private void sendBinary(byte[] payload) {
        byte[] frame = new byte[16 + payload.length];
        System.arraycopy(uuidBytes(mobileUuid), 0, frame, 0, 16);
        System.arraycopy(payload, 0, frame, 16, payload.length);
        if (desktop != null) {
            desktop.send(frame);
        }
    }

    private void sendDesktop(String json) {
        if (desktop != null) {
            desktop.send(json);
        }
    }

    private static Cipher aes(int mode, byte[] keys) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(keys, 0, 16, "AES"), new IvParameterSpec(keys, 16, 16));
        return cipher;
    }

    private static byte[] uuidBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static String pem(byte[] der) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) + "\n-----END PUBLIC KEY-----";
    }

    private static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Runs the stand-in: PORT KEYSTORE, then one command a line on standard input ("quit" stops it).
     */
    public static void main(String[] args) throws Exception {
        MSignServerStub stub = new MSignServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("mSign server stand-in at " + stub.getUrl() + ", mobile peer " + stub.getMobileUuid());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
            if (!line.trim().isEmpty()) {
                try {
                    stub.command(line);
                } catch (IOException | GeneralSecurityException | RuntimeException e) {
                    System.out.println("Command failed: " + e);
                }
            }
        }
        stub.shutdown();
        System.exit(0);
    }
}
