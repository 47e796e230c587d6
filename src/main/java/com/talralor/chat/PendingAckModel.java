/*
 * Holds one pending acknowledgement: a local id, the server message id it refers to, an ack type
 * code and a sentToServer flag starting at 0. Accessors only read and write fields, which the
 * package can also reach directly.
 */
package com.talralor.chat;

public class PendingAckModel {

    int id;
    int serverMessageId;
    int ackType;
    int sentToServer = 0;

    public int getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(int serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public int getAckType() {
        return ackType;
    }

    public void setAckType(int ackType) {
        this.ackType = ackType;
    }

    public int getSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(int sentToServer) {
        this.sentToServer = sentToServer;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
