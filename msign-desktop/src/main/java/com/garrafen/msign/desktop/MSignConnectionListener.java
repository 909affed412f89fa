package com.garrafen.msign.desktop;

/**
 * Receives the events of a {@link MSignServerConnection}.
 */
public interface MSignConnectionListener {
    void onConnect();

    void onDisconnect();

    void onPeerConnect(String peerId, String label, String model, String platform, boolean trusted);

    void onPeerDisconnect(String peerId);

    void onPeerUnpair(String peerId);

    void onPeerPair(String peerId);

    void onControlMessage(Object objMessage);

    void onPeerUpdate(String peerId, String label, boolean trusted);
}
