/*
 * Announces a node's arrival or departure. After the base header it encodes a 16-byte UUID, then
 * one byte each for the broadcast flag, the direction and the node type. The DIR_ and TYPE_
 * constants name the values used for direction and nodeType, though the constructor does not check
 * them.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class PresenceInfo extends SerialMessage {

    public static final int DIR_ARRIVAL = 0;
    public static final int DIR_DEPARTURE = 1;

    public static final int TYPE_PRODUCER = 0;
    public static final int TYPE_CONSUMER = 1;

    private final UUID uuid;
    private final boolean broadcast;
    private final int direction;
    private final int nodeType;

    public PresenceInfo(int seqNum, UUID uuid, boolean broadcast, int direction, int nodeType) {
        super(SerialMessageType.PRESENCE_INFO, seqNum);
        this.uuid = uuid;
        this.broadcast = broadcast;
        this.direction = direction;
        this.nodeType = nodeType;
    }

    public PresenceInfo(SerialMessageType type, InputStream in) throws IOException {
        super(type, in);
        // ByteBuffer defaults to big-endian, so the first 8 bytes become the most significant half
        // of the UUID and the next 8 become the least significant half, matching the order write
        // puts them in.
        ByteBuffer bb = ByteBuffer.wrap(readBytes(in, 16));
        uuid = new UUID(bb.getLong(), bb.getLong());
        broadcast = in.read() > 0;
        // Direction and node type each come back as one unsigned byte, so they range from 0 to
        // 255.
        direction = in.read();
        nodeType = in.read();
    }

    @Override
    public void write(OutputStream os) throws IOException {
        super.write(os);
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        // Write fills the buffer with the most significant half first. The stream constructor
        // depends on this order when it rebuilds the UUID.
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        os.write(bb.array());
        os.write(broadcast ? 1 : 0);
        // OutputStream.write keeps only the low 8 bits, so a direction of 256 would arrive as 0.
        os.write(direction);
        os.write(nodeType);
    }

    public int getDirection() {
        return direction;
    }

    public int getNodeType() {
        return nodeType;
    }

    public boolean isBroadcast() {
        return broadcast;
    }
}
