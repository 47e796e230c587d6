package com.talralor.chat;

/**
 * A row of the messages table (private messages).
 */
public class MessageModel {

	int id;
	/**
	 * The sender's local user id; PrivateActivity treats a row as its own when this equals the
	 * local user's id.
	 */
	int userId;
	int userIdTo;
	String message;
	String createdAt;
	/**
	 * Holds DatabaseHelper's MESSAGE_STATUS_ values.
	 */
	int status;
	int serverMessageId;
	int serverMediaId;
	/**
	 * A value above 0 means the picture is a local file; serverMediaId above 0 with this at 0
	 * means it is still on the server.
	 */
	int mediaId;
	/**
	 * Compared with MESSAGE_NETWORK_FINISHED_OK to tell whether the media transfer is done.
	 */
	int networkInProgress;
	int sentToServer;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserIdTo() {
		return userIdTo;
	}

	public void setUserIdTo(int userIdTo) {
		this.userIdTo = userIdTo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public int getNetworkInProgress() {
		return networkInProgress;
	}

	public void setNetworkInProgress(int networkInProgress) {
		this.networkInProgress = networkInProgress;
	}

	public int getSentToServer() {
		return sentToServer;
	}

	public void setSentToServer(int sentToServer) {
		this.sentToServer = sentToServer;
	}
}
