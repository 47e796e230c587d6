package com.talralor.chat;

/**
 * A row of the home screen's tab list: icon, title and an unread/online count with its label.
 */
public class TabItem {

	int resId;
	String title;
	int count;
	/**
	 * The text shown next to count; the two are set separately, so changing one does not update
	 * the other.
	 */
	String countLabel;

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getCountLabel() {
		return countLabel;
	}

	public void setCountLabel(String countLabel) {
		this.countLabel = countLabel;
	}
}
