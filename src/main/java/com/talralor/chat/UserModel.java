/*
 * Mutable holder for one user. The services load it with getAllUsers, change it through setters
 * and write it back with updateUser. Each accessor only reads or assigns its field.
 */
package com.talralor.chat;

/**
 * A row of the users table. Defaults follow the column defaults.
 */
public class UserModel {

	/**
	 * The local row id. The thumb service compares it with the intent's localUserId, and local
	 * thumb files are named after it.
	 */
	int id;
	/**
	 * The id the server knows this user by. It is sent as user_id in profile requests and names
	 * chat thumb files.
	 */
	int serverUserId;
	String createdAt;
	String name;
	/**
	 * The thumb service stores a full URL here, server address included, and removes that prefix
	 * before downloading.
	 */
	String pictureThumb;
	String pictureOriginal;
	String lastMessageAt;
	int pendingCount = 0;
	int showInList = 1;
	/**
	 * Compared with the server's picture_version. Any difference, up or down, triggers a refresh
	 * of both picture URLs.
	 */
	int pictureVersion = 0;
	int like = 0;
	String status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServerUserId() {
		return serverUserId;
	}

	public void setServerUserId(int serverUserId) {
		this.serverUserId = serverUserId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPictureThumb() {
		return pictureThumb;
	}

	public void setPictureThumb(String pictureThumb) {
		this.pictureThumb = pictureThumb;
	}

	public String getPictureOriginal() {
		return pictureOriginal;
	}

	public void setPictureOriginal(String pictureOriginal) {
		this.pictureOriginal = pictureOriginal;
	}

	public String getLastMessageAt() {
		return lastMessageAt;
	}

	public void setLastMessageAt(String lastMessageAt) {
		this.lastMessageAt = lastMessageAt;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public int getShowInList() {
		return showInList;
	}

	public void setShowInList(int showInList) {
		this.showInList = showInList;
	}

	public int getPictureVersion() {
		return pictureVersion;
	}

	public void setPictureVersion(int pictureVersion) {
		this.pictureVersion = pictureVersion;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
