package com.garrafen.msign.desktop;

import com.google.gson.reflect.TypeToken;
import com.garrafen.msign.desktop.dto.Peer;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to manage peer list I/O operations.
 *
 */
public class PeerManager {

    private static final List<Peer> PEER_LIST = new ArrayList<>();

    static {
        String peerJson = Configuration.get("msign.peerlist");
        if (peerJson == null || peerJson.isEmpty()) {
            //do nothing
        } else {
            List<Peer> nuPeerList = Configuration.getGson().fromJson(peerJson, new TypeToken<List<Peer>>() {
            }.getType());
            PEER_LIST.addAll(nuPeerList);
        }

        //initialize all peers to unconnected
        for (Peer peer : PEER_LIST) {
            // Whatever connected state the stored JSON carries is cleared, so no peer starts out
            // marked as connected.
            peer.setConnected(false);
        }
    }

    /**
     * Add the peer to the stored list.
     *
     * @param p The peer object.
     */
    public static void add(Peer p) {
        // A peer whose UUID already exists is skipped and nothing is saved.
        Peer peer = get(p.getUuid());

        //only if not already in the list
        if (peer == null) {
            PEER_LIST.add(p);
            save();
        }
    }

    /**
     * Remove the peer from the stored list.
     *
     * @param p The peer object.
     */
    public static void remove(Peer p) {
        if (p == null) {
            return;
        }
        // Matches by Peer.equals. The list is saved even when nothing was removed.
        PEER_LIST.remove(p);
        save();
    }

    /**
     * Get a peer with the UUID.
     *
     * @param uuid The peer UUID.
     * @return The usable Peer object.
     */
    public static Peer get(String uuid) {
        for (Peer peer : PEER_LIST) {
            // UUIDs match ignoring case. A null uuid never matches, so the result is null.
            if (peer.getUuid().equalsIgnoreCase(uuid)) {
                return peer;
            }
        }

        return null;
    }

    /**
     * Save the peer list to the configuration.
     */
    public static void save() {
        Configuration.set("msign.peerlist", Configuration.getGson().toJson(PEER_LIST));
    }

    /**
     * Get the current list of peers.
     *
     * @return The list according to this manager.
     */
    public static List<Peer> getList() {
        // This is the live list. Changes made through it persist only after save().
        return PEER_LIST;
    }
}
