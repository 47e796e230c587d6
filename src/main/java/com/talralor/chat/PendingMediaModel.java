/*
 * Plain data holder pairing a local row id with a server message id, a server media id and a type
 * string, with only getters and setters and no logic of its own.
 */
package com.talralor.chat;

public class PendingMediaModel {
    int id;
    int serverMessageId;
    int serverMediaId;
    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(int serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public int getServerMediaId() {
        return serverMediaId;
    }

    public void setServerMediaId(int serverMediaId) {
        this.serverMediaId = serverMediaId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
