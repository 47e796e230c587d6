package com.talralor.chat;

/**
 * A notice row in the channel chat (e.g. someone joined): title, body, time and a picture url.
 */
public class SystemMessage {

	/**
	 * A plain holder. Every field is a string set by the caller; time is display text and is not
	 * parsed here.
	 */
	String title;
	String body;
	String time;
	String picture;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
}
