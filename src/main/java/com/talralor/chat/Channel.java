/*
 * Plain serializable holder for one channel's id, title, online user count and icon URL.
 * ChatActivity fills it from the channels/get_list XML and reads it back through the getters.
 */
package com.talralor.chat;

import java.io.Serializable;

/**
 * A chat channel from channels/get_list; travels as an extra.
 */
public class Channel implements Serializable {

	int id;
	String title;
	int onlineUsers;
	/**
	 * Holds a full URL, because ChatActivity puts the server address in front of the icon path
	 * before setting it.
	 */
	String iconUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOnlineUsers() {
		return onlineUsers;
	}

	public void setOnlineUsers(int onlineUsers) {
		this.onlineUsers = onlineUsers;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
