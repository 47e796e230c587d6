package com.talralor.chat;

/**
 * A row of the media table: a local file and its media type.
 */
public class MediaModel {

	/**
	 * id is the local row id; a message's mediaId points at it to find filePath.
	 */
	int id;
	String type;
	String filePath;
	String createdAt;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
}
