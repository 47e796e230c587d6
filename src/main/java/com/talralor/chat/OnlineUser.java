package com.talralor.chat;

import java.io.Serializable;

/**
 * A user as the server lists it (online users, search, random profile); travels as the
 * "peerUser" extra.
 */
public class OnlineUser implements Serializable {

	/**
	 * Every field is a primitive or String, which keeps the class serializable for the "peerUser"
	 * extra; a field of any other type must be Serializable too.
	 */
	int id;
	String userName;
	String status;
	/**
	 * A full url; PrivateActivity strips MainActivity.server from it to get the path it downloads.
	 */
	String pictureThumb;
	String pictureOriginal;
	String gender;
	String color;
	boolean showPicture;
	int age;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setShowPicture(boolean showPicture) {
		this.showPicture = showPicture;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}
}
