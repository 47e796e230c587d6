/*
 * Holds the fields of one chat message, with separate local and server ids for the message, its
 * media and its sender, and plain getters and setters for each.
 */
package com.talralor.chat;

/**
 * ChatMessage model
 */
public class ChatMessageModel {

	/**
	 * id and isFromMe have no default, so their getters return null until set; unboxing them into
	 * an int before that throws NullPointerException.
	 */
	Integer id;
	/**
	 * Server-side ids and mediaId default to 0 rather than null, so a fresh message returns 0 for
	 * them instead of null.
	 */
	Integer serverMessageId = 0;
	Integer mediaId = 0;
	Integer serverMediaId = 0;
	Integer isFromMe;
	String pictureThumb;
	String message;
	String createdAt;
	String userName;
	/**
	 * networkInProgress is an Integer flag that starts at 0; it is stored as a number, not a
	 * boolean.
	 */
	Integer networkInProgress = 0;
	Integer serverUserId = 0;

	/********** Getters and setters **********/
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getIsFromMe() {
		return isFromMe;
	}
	
	public void setIsFromMe(Integer isFromMe) {
		this.isFromMe = isFromMe;
	}
	
	public String getPictureThumb() {
		return pictureThumb;
	}
	
	public void setPictureThumb(String pictureThumb) {
		this.pictureThumb = pictureThumb;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getNetworkInProgress() {
		return networkInProgress;
	}

	public void setNetworkInProgress(Integer networkInProgress) {
		this.networkInProgress = networkInProgress;
	}

	public Integer getMediaId() {
		return mediaId;
	}

	public void setMediaId(Integer mediaId) {
		this.mediaId = mediaId;
	}
	
	public Integer getServerMediaId() {
		return serverMediaId;
	}

	public void setServerMediaId(Integer serverMediaId) {
		this.serverMediaId = serverMediaId;
	}
	
	public Integer getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(Integer serverMessageId) {
		this.serverMessageId = serverMessageId;
	}
	
	public Integer getServerUserId() {
		return serverUserId;
	}

	public void setServerUserId(Integer serverUserId) {
		this.serverUserId = serverUserId;
	}
	
}
