package com.talralor.chat;

/**
 * A row of ChatActivity's drawer: either a section label, or an item with icon, name and count.
 */
public class DrawerItem {

	String label;
	String itemName;
	int imgResID;
	String iconUrl;
	int count;
	boolean isLabel;

	/**
	 * Label rows set only label; itemName, iconUrl, imgResID and count keep their defaults.
	 */
	public DrawerItem(String label) {
		this.label = label;
		this.isLabel = true;
	}

	/**
	 * isLabel stays false and label stays null.
	 */
	public DrawerItem(String itemName, int imgResID, String iconUrl, int count) {
		this.itemName = itemName;
		this.imgResID = imgResID;
		this.iconUrl = iconUrl;
		this.count = count;
	}

	public boolean isLabel() {
		return isLabel;
	}

	public String getLabel() {
		return label;
	}

	public String getItemName() {
		return itemName;
	}

	public int getImgResID() {
		return imgResID;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getCount() {
		return count;
	}
}
