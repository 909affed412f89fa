package com.garrafen.msign.desktop;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrafen.msign.desktop.dto.ConnectRequest;
import com.garrafen.msign.desktop.dto.GeneratePairingCodeRequest;
import com.garrafen.msign.desktop.dto.MSignException;
import com.garrafen.msign.desktop.dto.Peer;
import com.garrafen.msign.desktop.dto.PeerConnected;
import com.garrafen.msign.desktop.dto.PeerDisconnected;
import com.garrafen.msign.desktop.dto.PeerPairResponse;
import com.garrafen.msign.desktop.dto.PeerUnpairRequest;
import com.garrafen.msign.desktop.dto.PeerUnpairResponse;
import com.garrafen.msign.desktop.dto.PeerUpdate;
import com.garrafen.msign.desktop.message.Message;
import com.garrafen.msign.desktop.message.ProtocolVersion;
import com.garrafen.msign.desktop.toaster.ToastTray;
import com.garrafen.usbip.DeviceManager;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The <code>MSignServerConnection</code> class handles all of the communication of an MSignDesktop client with the
 * server.
 */
public final class MSignServerConnection extends WebSocketClient {
    private static final Logger LOGGER = Logger.getLogger(MSignServerConnection.class.getName());

    /**
     * Milliseconds, so 60 seconds. evaluateTimeout closes the connection when nothing has arrived
     * from the server for longer than this.
     */
    private static final int SERVER_TIMEOUT = 60000;

    /**
     * Keyed by device uuid. Each cipher is used only through update(), so its CBC chain carries on
     * from one binary message to the next.
     */
    private final Map<String, Cipher> incomingCiphers = new HashMap<>();

    /**
     * Filled by sendSharedKey when a PeerConnected arrives. sendMessage needs an entry here for
     * its uuid.
     */
    private final Map<String, Cipher> outgoingCiphers = new HashMap<>();

    private final List<MSignConnectionListener> listeners = new ArrayList<>();

    /**
     * -1 means nothing has been received yet, and evaluateTimeout skips the server check until the
     * first message or ping.
     */
    private long lastPing = -1;

    /** Last time a message was received/ping'd by a mobile device */
    private HashMap<String, Long> lastPingPerDevice = new HashMap<>();

    /**
     * Constructor of the <code>MSignServerConnection</code> class.
     *
     * @param serverUri URI of the server to connect to
     */
    MSignServerConnection(URI serverUri) {
        super(serverUri);
        initialize();
    }

    /**
     * Initializes the server connection.
     */
    private void initialize() {
        // Registers this instance with DeviceManager as soon as it is built, before the socket
        // opens.
        DeviceManager.setConnection(this);
    }

    /**
     * Callback function from web socket layer; is initialized when the connection has been established and can start
     * communicating with the server.
     *
     * @param serverHandshake Handshake object with message data from constructor
     */
    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        for (MSignConnectionListener listener : listeners) {
            listener.onConnect();
        }
    }

    /**
     * Callback function from web socket layer; is initialized when we receive a text based message from the server.
     * On the mSign Desktop client these will be status and control messages.
     *
     * @param message Message coming from the server
     */
    @Override
    public void onMessage(String message) {
        // Any text frame counts as proof the server is alive.
        lastPing = System.currentTimeMillis();
        try {
            Object inflatedObject = inflateObject(message);
            if (inflatedObject instanceof PeerConnected) {
                PeerConnected connected = (PeerConnected) inflatedObject;
                PublicKey key = (PublicKey) Configuration.pemDecode(connected.getPublicKey().trim());
                // The outgoing cipher is stored before the endpoint is added or listeners run. Any
                // send to this uuid after that point has a key.
                sendSharedKey(connected.getUuid(), key);
                // The endpoint is added if either this desktop or the device holds a license.
                if (LicenseUtility.isLicensed() || connected.isLicensed()) {
                    DeviceManager.addEndpoint(connected.getUuid());
                }
                for (MSignConnectionListener listener : listeners) {
                    listener.onPeerConnect(connected.getUuid(), connected.getLabel(), connected.getVersion(), connected.getPublicKey(), connected.isLicensed());
                }
                // For a known peer only the connected flag and connect time are refreshed. The
                // label, key and version in the message are not copied.
                Peer peer = PeerManager.get(connected.getUuid());
                if (peer == null) {
                    Peer newPeer = new Peer();
                    newPeer.setConnected(true);
                    newPeer.setLabel(connected.getLabel());
                    newPeer.setLastConnect(new Date());
                    newPeer.setPublicKey(connected.getPublicKey());
                    newPeer.setUuid(connected.getUuid());
                    newPeer.setVersion(connected.getVersion());
                    PeerManager.add(newPeer);
                } else {
                    peer.setConnected(true);
                    peer.setLastConnect(new Date());
                    PeerManager.save();
                }
            } else if (inflatedObject instanceof PeerDisconnected) {
                PeerDisconnected disconnected = (PeerDisconnected) inflatedObject;
                // Dropping both ciphers means the next binary message from this uuid is read as a
                // fresh key block.
                DeviceManager.removeEndpoint(disconnected.getUuid());
                incomingCiphers.remove(disconnected.getUuid());
                outgoingCiphers.remove(disconnected.getUuid());
                lastPingPerDevice.remove(disconnected.getUuid());
                Peer peer = PeerManager.get(disconnected.getUuid());
                // Listeners hear about the disconnect only for peers known to PeerManager.
                if (peer != null) {
                    for (MSignConnectionListener listener : listeners) {
                        listener.onPeerDisconnect(disconnected.getUuid());
                    }
                    peer.setConnected(false);
                }
            } else if (inflatedObject instanceof PeerUpdate) {
                PeerUpdate peerUpdate = (PeerUpdate) inflatedObject;

                // Endpoints follow the device license only while this desktop is unlicensed. A
                // licensed desktop keeps them either way.
                if (!LicenseUtility.isLicensed()) {
                    if (peerUpdate.isLicensed() && !DeviceManager.endpointRegistered(peerUpdate.getUuid())) {
                    	DeviceManager.addEndpoint(peerUpdate.getUuid());
                    } else if (!peerUpdate.isLicensed() && DeviceManager.endpointRegistered(peerUpdate.getUuid())) {
                    	DeviceManager.removeEndpoint(peerUpdate.getUuid());
                    }
                }

                for (MSignConnectionListener listener : listeners) {
                    listener.onPeerUpdate(peerUpdate.getUuid(), peerUpdate.getLabel(), peerUpdate.isLicensed());
                }
            } else if (inflatedObject instanceof PeerPairResponse) {
                PeerPairResponse response = (PeerPairResponse) inflatedObject;
                for (MSignConnectionListener listener : listeners) {
                    listener.onPeerPair(response.getUuid());
                }
            } else if (inflatedObject instanceof PeerUnpairResponse) {
                PeerUnpairResponse response = (PeerUnpairResponse) inflatedObject;
                lastPingPerDevice.remove(response.getUuid());
                for (MSignConnectionListener listener : listeners) {
                    listener.onPeerUnpair(response.getUuid());
                }
                Peer peer = PeerManager.get(response.getUuid());
                if (peer != null) {
                    for (MSignConnectionListener listener : listeners) {
                        listener.onPeerDisconnect(response.getUuid());
                    }
                    peer.setConnected(false);
                }
                PeerManager.remove(peer);
            } else if (inflatedObject instanceof MSignException) {
                MSignException exp = (MSignException) inflatedObject;
                LOGGER.log(Level.WARNING, "Got exception from server: {0}, {1}", new Object[]{exp.getMessage(), exp.getStackTrace()});
            }
            // Send to listeners, these are normally only interested in non binary exchanges.
            for (MSignConnectionListener listener : listeners) {
                listener.onControlMessage(inflatedObject);
            }
        } catch (IOException | ClassNotFoundException | GeneralSecurityException ex) {
            // A message that cannot be decoded is logged and dropped, and the connection stays
            // open.
            LOGGER.log(Level.WARNING, "Problem decoding message from server.", ex);
        }
    }

    /**
     * Callback function from web socket layer; is initialized when we receive a binary message from the server. This
     * is normally one of the devices connected to the server.
     *
     * @param bytes Bytes from the server, contains a uuid and encrypted payload
     */
    @Override
    public void onMessage(ByteBuffer bytes) {
        lastPing = System.currentTimeMillis();
        try {
            // Layout: the first 16 bytes are the sender uuid, and the rest is the payload.
            byte[] arrBytes = bytes.array();
            String uuid = bytesToUuid(arrBytes);

            // Per-device times are recorded only while the timeout setting is "true". It is read
            // again on every message.
            boolean timeoutEnabled = Boolean.parseBoolean(Configuration.get("msign.timeout.enabled"));
            if(timeoutEnabled)
                lastPingPerDevice.put(uuid, lastPing);

            // The first binary message from a uuid is the RSA-encrypted key block. The protocol
            // version reply goes out through the outgoing cipher made in sendSharedKey.
            if (!incomingCiphers.containsKey(uuid)) {
                incomingCiphers.put(uuid, readSharedKey(arrBytes));
                sendProtocolVersion(uuid);
            } else {
                // update() keeps the CBC chain across messages. With no padding, the payload must
                // be a whole number of 16-byte blocks. The result is null when no block is
                // complete.
                byte[] dec = incomingCiphers.get(uuid).update(arrBytes, 16, arrBytes.length - 16);
                if (dec != null) {
                    DeviceManager.handleMessage(uuid, Message.fromBytes(dec));
                }
            }
        } catch (GeneralSecurityException ex) {
            LOGGER.log(Level.WARNING, "Problem decoding message from server.", ex);
        }
    }

    /**
     * Callback function from web socket layer; is initialized when we receive a websocket ping.
     *
     * @param conn The connection object.
     * @param f    Status information about ping.
     */
    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        // The anonymous subclass gives isValid an empty body, so this pong frame is sent with no
        // checks.
        FramedataImpl1 impl = new FramedataImpl1(Framedata.Opcode.PONG) {
            @Override
            public void isValid() {

            }
        };
        conn.sendFrame(impl);
        // Server pings also count as liveness.
        lastPing = System.currentTimeMillis();
    }

    /**
     * Evaluate if time since last mobile device or server message has gone over the time-out threshold.
     */
    void evaluateTimeout() {
        long now = System.currentTimeMillis();

        // evaluate timeout of messages from mobile devices
        boolean timeoutEnabled = Boolean.parseBoolean(Configuration.get("msign.timeout.enabled"));
        if(timeoutEnabled) {
            Iterator<Map.Entry<String, Long>> it = lastPingPerDevice.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, Long> e = it.next();
                // The duration setting is in milliseconds and is read for each entry. Example:
                // duration 30000, last message at 1000, now 31001 gives 30001 > 30000, so the
                // device is unpaired.
                if(e.getValue() > 0 && (now-e.getValue()) > Long.parseLong(Configuration.get("msign.timeout.duration"))) {
                    // The device must still be in PeerManager; requireNonNull throws otherwise.
                    ToastTray.showToast("Mobile Device Timeout", "Connection to device timed out to " + Objects.requireNonNull(PeerManager.get(e.getKey())).getLabel() + ".");
                    sendUnpairRequest(e.getKey());
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping.
                    it.remove();
                }
            }
        }

        // evaluate timeout of server messages (e.g. ping/pong)
        if(lastPing > 0 && (now - lastPing) > SERVER_TIMEOUT) {
            LOGGER.log(Level.WARNING, "We haven't heard from the server in a long time, we're probably stealth disconnected, reconnecting.");
            this.close();
        }
    }

    /**
     * Callback function from web socket layer; is initialized when the connection with the server has dropped, could be
     * intentional or not, this has not been checked.
     *
     * @param code   Close code
     * @param reason Close string
     * @param remote Info about who dropped the connection.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        // All session keys belong to this socket, so every device must exchange keys again after a
        // reconnect.
        incomingCiphers.clear();
        outgoingCiphers.clear();
        DeviceManager.removeAllEndpoints();
        for (MSignConnectionListener listener : listeners) {
            listener.onDisconnect();
        }
    }

    /**
     * Callback function from web socket layer; is initialized when the connection with the server generates an error.
     * A log entry will be generated with the cause of the error.
     *
     * @param ex Exception that happened during communication.
     */
    @Override
    public void onError(Exception ex) {
        LOGGER.log(Level.SEVERE, "There was a problem communicating with the mSign server.", ex);
    }

    /**
     * Sends bytes to the server for delivery to a mobile device that has a particular uuid.
     *
     * @param uuid  UUID of the mobile device that needs to receive the bytes.
     * @param bytes Bytes that need to be send
     */
    public void sendMessage(String uuid, byte[] bytes) {
        // The uuid must already have an outgoing cipher from sendSharedKey.
        Cipher cipher = outgoingCiphers.get(uuid);
        // The cipher has no padding, so the length is rounded up to a block multiple and the tail
        // is left as zeros. Example with block 16: 20 bytes become 32, while 32 bytes stay 32.
        byte[] payload = new byte[bytes.length / cipher.getBlockSize() * cipher.getBlockSize()];
        if (bytes.length % cipher.getBlockSize() != 0) {
            payload = new byte[payload.length + cipher.getBlockSize()];
        }
        System.arraycopy(bytes, 0, payload, 0, bytes.length);

        // update() keeps the chain going, so the device must decrypt these messages in the order
        // they were sent.
        byte[] enc = cipher.update(payload);

        // Packet layout: a 16-byte uuid followed by the ciphertext, the same layout onMessage
        // reads.
        byte[] packet = new byte[enc.length + 16];
        byte[] uuidBytes = uuidToBytes(uuid);
        System.arraycopy(uuidBytes, 0, packet, 0, uuidBytes.length);
        System.arraycopy(enc, 0, packet, 16, enc.length);
        this.send(packet);
    }

    /**
     * Generates a unique AES key and IV for communication with a particular device and sends it encrypted with the
     * device's public key. This key will be used to encrypt all outgoing messages to that device.
     *
     * @param uuid          UUID of the mobile device that needs the unique key.
     * @param publicKey Public Key of the device used to encrypt the key.
     * @throws GeneralSecurityException When the encryption of the new AES keys and IV went wrong.
     */
    private void sendSharedKey(String uuid, PublicKey publicKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        SecureRandom rand = new SecureRandom();
        // A 16-byte key gives AES-128, and the IV is 16 bytes, one AES block.
        byte[] bytes = new byte[16];
        byte[] iv = new byte[16];
        rand.nextBytes(bytes);
        rand.nextBytes(iv);

        Cipher aesCipher = Cipher.getInstance("AES/CBC/NOPADDING");
        aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(iv));
        outgoingCiphers.put(uuid, aesCipher);

        byte[] uuidBytes = uuidToBytes(uuid);

        // Key first, then IV, 32 bytes in all. readSharedKey expects the same order.
        byte[] unencrypted = new byte[bytes.length + iv.length];
        System.arraycopy(bytes, 0, unencrypted, 0, bytes.length);
        System.arraycopy(iv, 0, unencrypted, bytes.length, iv.length);
        byte[] enc = cipher.doFinal(unencrypted);
        byte[] packet = new byte[enc.length + 16];
        System.arraycopy(uuidBytes, 0, packet, 0, uuidBytes.length);
        System.arraycopy(enc, 0, packet, 16, enc.length);
        this.send(packet);
    }

    /**
     * Sends the protocol version to the mobile device, usually a new connection has been established
     *
     * @param uuid UUID of the mobile device
     */
    private void sendProtocolVersion(String uuid) {
        sendMessage(uuid, new ProtocolVersion(MSignDesktop.VERSION_MAJOR, MSignDesktop.VERSION_MINOR, MSignDesktop.VERSION_RELEASE, true).getBytes());
    }

    /**
     * Reads a shared key from a mobile device. This key will be used for the decryption of the incoming data.
     *
     * @param encryptedKeys UUID followed by a 32 byte block of encrypted shared keys.
     * @return Cipher that will be used to decrypt messages from this client.
     * @throws GeneralSecurityException If CipherKey or IV could not be decrypted.
     */
    private Cipher readSharedKey(byte[] encryptedKeys) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, Configuration.getPrivateKey());
        // The first 16 bytes are the uuid prefix, so RSA decryption starts after them.
        byte[] decryptedKeys = cipher.doFinal(encryptedKeys, 16, encryptedKeys.length - 16);

        // Exactly 32 bytes are required: a 16-byte AES key followed by a 16-byte IV.
        if (decryptedKeys.length != 32) {
            throw new InvalidKeyException("Decoded block doesn't contain AES key / IV.");
        }

        // Store keys in variables
        byte[] bytes = new byte[decryptedKeys.length / 2];
        byte[] iv = new byte[decryptedKeys.length / 2];
        System.arraycopy(decryptedKeys, 0, bytes, 0, bytes.length);
        System.arraycopy(decryptedKeys, bytes.length, iv, 0, iv.length);

        // Generate cipher
        Cipher aesCipher = Cipher.getInstance("AES/CBC/NOPADDING");
        aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(iv));
        return aesCipher;
    }

    /**
     * Tells the server to register this device.
     */
    void sendConnectRequest() {
        Gson gson = Configuration.getGson();
        ConnectRequest request = new ConnectRequest();
        request.setUuid(Configuration.get("msign.uuid"));
        request.setLabel(Configuration.get("msign.label"));
        request.setPublicKey(Configuration.get("msign.key.public"));
        // Sent as "major.minor.release".
        request.setVersion(MSignDesktop.VERSION_MAJOR + "." + MSignDesktop.VERSION_MINOR + "." + MSignDesktop.VERSION_RELEASE);
        // The server receives the uuid of every peer stored locally.
        for (Peer p : PeerManager.getList()) {
            request.getPeerList().add(p.getUuid());
        }
        send(gson.toJson(request));
    }

    /**
     * Asks the server to generate a pairing code for a mobile device.
     */
    void sendPairingCodeRequest() {
        Gson gson = Configuration.getGson();
        GeneratePairingCodeRequest request = new GeneratePairingCodeRequest();
        send(gson.toJson(request));
    }

    /**
     * Asks the server to unpair the given device. Used for a manual forget and for a device
     * timeout.
     */
    void sendUnpairRequest(String uuid) {
        Gson gson = Configuration.getGson();
        PeerUnpairRequest request = new PeerUnpairRequest(uuid);
        send(gson.toJson(request));
    }

    /**
     * Decodes a string containing a json encoded object into the corresponding object with the _class
     * attribute. The requested classes are coming from the package com.garrafen.msign.desktop.dto.
     *
     * @param str String containing a json encoded object with class
     * @return Object with class, may need to be cast to the particular class to be useful
     * @throws IOException                   When class declaration does not exist
     * @throws ClassNotFoundException        When the _class could not be found
     */
    private static Object inflateObject(String str) throws IOException, ClassNotFoundException {
        Gson gson = Configuration.getGson();
        // Determine which class we need
        Map<String, Object> map = gson.fromJson(str, new TypeToken<Map<String, Object>>() {
        }.getType());
        // Only the simple class name comes from the message. The dto package prefix is fixed here.
        Object className = map.get("_class");
        if (className == null) {
            throw new IOException("Object doesn't contain class name, unknown type.");
        }
        if (className instanceof String) {
            return gson.fromJson(str, Class.forName("com.garrafen.msign.desktop.dto." + className));
        } else {
            throw new IOException("Class name isn't a string.");
        }
    }

    /**
     * Converts an array of bytes consisting of at least 16 bytes. First 16 byte are converted into a UUID.
     *
     * @param bytes At least 16 bytes originally belonging to a UUID.
     * @return UUID that was embedded in the byte string.
     */
    private static String bytesToUuid(byte[] bytes) {
        // Returns null when fewer than 16 bytes are given.
        if (bytes.length < 16) {
            return null;
        }
        StringBuilder codedUuid = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {

            // Masking with 0xFF makes the byte unsigned, and a leading zero keeps two hex digits
            // per byte, giving 32 digits in all.
            String hex = Integer.toString(bytes[i] & 0xFF, 16);
            if (hex.length() < 2) {
                codedUuid.append('0');
            }
            codedUuid.append(hex);
        }
        // Each insert shifts the ones after it, so 8, 13, 18 and 23 produce the 8-4-4-4-12 form,
        // 36 characters long.
        codedUuid.insert(8, '-').insert(13, '-').insert(18, '-').insert(23, '-');
        return codedUuid.toString();
    }

    /**
     * Converts a UUID string into a string of bytes.
     *
     * @param uuid UUID to be converted.
     * @return 16 bytes with the value of the UUID
     */
    private static byte[] uuidToBytes(String uuid) {
        // The input must have 32 hex digits once the dashes are removed. Fewer leave zero bytes at
        // the end, and more overrun the array.
        byte[] bytes = new byte[16];
        uuid = uuid.replace("-", "");
        for (int i = 0; i < uuid.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(uuid.substring(i, i + 2), 16);
        }
        return bytes;
    }

    void addListener(MSignConnectionListener listener) {
        listeners.add(listener);
    }
}
