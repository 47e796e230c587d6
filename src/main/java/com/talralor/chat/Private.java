package com.talralor.chat;

/**
 * A row of the private conversations list.
 */
public class Private {

	int userId;
	String name;
	String lastMessage;
	String lastMessageAt;
	String pictureThumb;
	int newMessagesCount;
	/**
	 * Until set, this holds the four-letter text "null", not a null reference, so an == null test
	 * never detects a missing thumbnail.
	 */
	String pictureThumbLocalPath = "null";

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public void setLastMessageAt(String lastMessageAt) {
		this.lastMessageAt = lastMessageAt;
	}

	public void setPictureThumb(String pictureThumb) {
		this.pictureThumb = pictureThumb;
	}

	public int getNewMessagesCount() {
		return newMessagesCount;
	}

	public void setNewMessagesCount(int newMessagesCount) {
		this.newMessagesCount = newMessagesCount;
	}

	public String getPictureThumbLocalPath() {
		return pictureThumbLocalPath;
	}

	public void setPictureThumbLocalPath(String pictureThumbLocalPath) {
		this.pictureThumbLocalPath = pictureThumbLocalPath;
	}
}
