/*
 * Defines the framed wire format that the message classes here share: a 5-byte header (a one-byte
 * type and a four-byte big-endian length) followed by a subclass payload. fromBytes reads the type
 * byte and passes the whole array to the matching subclass constructor. That constructor calls the
 * byte-array constructor here to parse the header, then reads its own fields from offset 5 onward.
 * Subclasses encode by taking getBytes from this class and appending their payload after it.
 */
package com.garrafen.msign.desktop.message;

public abstract class Message {
    public static final int MESSAGE_TYPE_GET_DESCRIPTOR_REQUEST = 1;
    public static final int MESSAGE_TYPE_GET_DESCRIPTOR_RESPONSE = 2;
    public static final int MESSAGE_TYPE_GET_FEATURE_REQUEST = 3;
    public static final int MESSAGE_TYPE_GET_FEATURE_RESPONSE = 4;
    public static final int MESSAGE_TYPE_SET_FEATURE_REQUEST = 5;
    public static final int MESSAGE_TYPE_SET_FEATURE_RESPONSE = 6;
    public static final int MESSAGE_TYPE_INPUT_REPORT = 7;
    public static final int MESSAGE_TYPE_LIST_DEVICE_REQUEST = 8;
    public static final int MESSAGE_TYPE_LIST_DEVICE_RESPONSE = 9;
    public static final int MESSAGE_TYPE_ADD_DEVICE = 10;
    public static final int MESSAGE_TYPE_REMOVE_DEVICE = 11;
    public static final int MESSAGE_TYPE_BULK_INPUT_REPORT = 12;
    public static final int MESSAGE_TYPE_PROTOCOL_VERSION = 13;

    private final int type;
    private final int length;

    protected Message(int type, int length) {
        this.type = type;
        this.length = length;
    }

    /**
     * Dispatch looks only at data[0], masked to 0–255. A type byte that no case matches returns
     * null rather than throwing, so callers must check the result.
     */
    public static Message fromBytes(final byte[] data) {
        switch (data[0] & 0xFF) {
            case MESSAGE_TYPE_GET_DESCRIPTOR_REQUEST:
                return new GetDescriptorRequest(data);
            case MESSAGE_TYPE_GET_DESCRIPTOR_RESPONSE:
                return new GetDescriptorResponse(data);
            case MESSAGE_TYPE_GET_FEATURE_REQUEST:
                return new GetFeatureRequest(data);
            case MESSAGE_TYPE_GET_FEATURE_RESPONSE:
                return new GetFeatureResponse(data);
            case MESSAGE_TYPE_SET_FEATURE_REQUEST:
                return new SetFeatureRequest(data);
            case MESSAGE_TYPE_SET_FEATURE_RESPONSE:
                return new SetFeatureResponse(data);
            case MESSAGE_TYPE_INPUT_REPORT:
                return new InputReport(data);
            case MESSAGE_TYPE_LIST_DEVICE_REQUEST:
                return new ListDeviceRequest(data);
            case MESSAGE_TYPE_LIST_DEVICE_RESPONSE:
                return new ListDeviceResponse(data);
            case MESSAGE_TYPE_ADD_DEVICE:
                return new AddDevice(data);
            case MESSAGE_TYPE_REMOVE_DEVICE:
                return new RemoveDevice(data);
            case MESSAGE_TYPE_BULK_INPUT_REPORT:
                return new BulkInputReport(data);
            default:
                return null;
        }
    }

    /**
     * data must hold at least 5 bytes. The length is big-endian: bytes 00 00 01 04 give (1 << 8) +
     * 4 = 260.
     */
    public Message(byte[] data) {
        type   = (data[0] & 0xFF);
        length = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
    }

    /**
     * Writes the header only. Each byte keeps the low 8 bits of its shift, so the type is
     * truncated to one byte and the length round-trips through the byte-array constructor.
     */
    public byte[] getBytes() {
        byte[] data = new byte[5];

        data[0] = (byte) type;
        data[1] = (byte) (length >> 24 & 0xFF);
        data[2] = (byte) (length >> 16 & 0xFF);
        data[3] = (byte) (length >> 8 & 0xFF);
        data[4] = (byte) (length & 0xFF);

        return data;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
