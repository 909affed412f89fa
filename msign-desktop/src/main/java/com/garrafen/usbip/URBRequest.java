/*
 * Holds a request's sequence number and data length, set once in the constructor and exposed only
 * through getters.
 */
package com.garrafen.usbip;

public class URBRequest {

    private int seqNum;
    private int dataLen;

    public URBRequest(int seqNum, int dataLen) {
        this.seqNum = seqNum;
        this.dataLen = dataLen;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public int getDataLen() {
        return dataLen;
    }

}
