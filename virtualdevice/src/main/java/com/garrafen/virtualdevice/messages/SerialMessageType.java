/*
 * Maps each one-byte wire id to a message class and builds incoming messages from a stream. Each
 * constant caches, when the enum initializes, its class's public (SerialMessageType, InputStream)
 * constructor. readMessage reads the leading id byte, finds the matching constant with getById,
 * then invokes that cached constructor, which reads the rest of the message from the same stream.
 * Unknown ids and most reflection failures yield null, while an IOException thrown inside the
 * message constructor reaches the caller unchanged.
 */
package com.garrafen.virtualdevice.messages;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public enum SerialMessageType {
    DEVICEENUM_REQUEST(1,DeviceEnumRequest.class),
    DEVICEENUM_RESPONSE(2,DeviceEnumResponse.class),
    OPEN_REQUEST(3,OpenRequest.class),
    OPEN_RESPONSE(4,OpenResponse.class),
    CLOSE_REQUEST(5,CloseRequest.class),
    CLOSE_RESPONSE(6,CloseResponse.class),
    READ_REQUEST(7,ReadRequest.class),
    READ_RESPONSE(8,ReadResponse.class),
    SET_OUTPUT_REQUEST(9,SetOutputRequest.class),
    SET_OUTPUT_RESPONSE(10,SetOutputResponse.class),
    SET_FEATURE_REQUEST(11,SetFeatureRequest.class),
    SET_FEATURE_RESPONSE(12,SetFeatureResponse.class),
    GET_FEATURE_REQUEST(13,GetFeatureRequest.class),
    GET_FEATURE_RESPONSE(14,GetFeatureResponse.class),
    DEVICE_ATTACH(15,DeviceAttach.class),
    DEVICE_DETACH(16,DeviceDetach.class),
    PING(17,Ping.class),
    PONG(18,Pong.class),
    READ_BULK_REQUEST(19, ReadBulkRequest.class),
    READ_BULK_RESPONSE(20, ReadBulkResponse.class),
    VERSION_INFO(21, VersionInfo.class),
    PRESENCE_INFO(22, PresenceInfo.class);

    private final int id;
    private final Class type;
    private final Constructor constructor;

    SerialMessageType(int id,Class type) {
        this.id = id;
        this.type = type;
        // Look up the (type, stream) constructor used to deserialize this message.
        Constructor c = null;
        try {
            c = type.getConstructor(SerialMessageType.class,InputStream.class);
        } catch (NoSuchMethodException e) {
        }
        constructor = c;
    }

    /**
     * Linear scan over all constants; returns null when no constant has the id, which includes -1.
     */
    public static SerialMessageType getById(int id) {
        for(SerialMessageType type:SerialMessageType.values())
            if(type.id==id) return type;
        return null;
    }

    public static SerialMessage readMessage(InputStream in) throws IOException {
        // in.read() returns -1 at end of stream, and no constant has that id, so end of input
        // gives null here rather than an exception.
        SerialMessageType type = SerialMessageType.getById(in.read());
        if(type==null)
            return null;
        try {
            return (SerialMessage)type.constructor.newInstance(type,in);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Only InvocationTargetException wraps the message constructor's own exception as its
            // cause, so a stream that fails mid-message surfaces as that original IOException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            e.printStackTrace();
            return null;
        }
    }

    public int getId() {
        return id;
    }
}
