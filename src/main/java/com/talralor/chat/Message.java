/*
 * Holds one chat message in memory: sender, body, display time, media path, picture values,
 * delivery status and counters, each with a plain getter and setter. The constructor stamps the
 * time, and setTime replaces it.
 */
package com.talralor.chat;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Message {

	private String sender = "";
	private String body = "";
	private String time = "";
	String mediaImagePath = "";
	String pictureThumb;
	String pictureOriginal;
	private int status = 0;
	private int serverMessageId = 0;
	/**
	 * These two start at -1 until set, while the counts and ids around them start at 0.
	 */
	private int mediaNetworkOk = -1;
	private int userId = -1;
	private int chatMessagesCount = 0;
	private int timesReported = 0;

	/**
	 * Delivery states run 1 to 4, from new to read by the recipient; a fresh Message has status 0,
	 * which is none of them until setStatus is called.
	 */
	public static final int STATUS_NEW = 1;
	public static final int STATUS_RECEIVED_BY_SERVER = 2;
	public static final int STATUS_RECEIVED_BY_USER = 3;
	public static final int STATUS_READ_BY_USER = 4;

	
	/**
	 * Stamps the time as hour and minute only, from the device clock and default time zone, e.g. a
	 * message built at 14:05:33 gets "14:05"; no date is kept.
	 */
	public Message () {
		// Get current time
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Log.i("APP", "APP: Time: " + sdf.format(new Date()));
		this.time = sdf.format(new Date());
	}

	public int getChatMessagesCount() {
		return chatMessagesCount;
	}

	public void setChatMessagesCount(int chatMessagesCount) {
		this.chatMessagesCount = chatMessagesCount;
	}

	public int getTimesReported() {
		return timesReported;
	}

	public void setTimesReported(int timesReported) {
		this.timesReported = timesReported;
	}

	public void setPictureThumb(String pictureThumb) {
		this.pictureThumb = pictureThumb;
	}

	public void setPictureOriginal(String pictureOriginal) {
		this.pictureOriginal = pictureOriginal;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return sender;
	}

	public void setBody(String msg) {
		this.body = msg;
	}

	public String getBody() {
		return body;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getPictureThumb() {
		return pictureThumb;
	}
	
	public String getPictureOriginal() {
		return pictureOriginal;
	}

	public String getTime() {
		return time;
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
	
	public String getMediaImagePath() {
		return mediaImagePath;
	}
	
	public void setMediaImagePath(String mediaImagePath) {
		this.mediaImagePath = mediaImagePath;
	}
	
	public int getMediaNetworkOk() {
		return mediaNetworkOk;
	}
	
	public void setMediaNetworkOk(int mediaNetworkOk) {
		this.mediaNetworkOk = mediaNetworkOk;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}

}
