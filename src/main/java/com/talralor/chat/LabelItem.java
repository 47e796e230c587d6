/*
 * Mutable pair of a drawable resource ID and a text string, both set by the constructor and
 * replaceable through setters.
 */
package com.talralor.chat;

public class LabelItem {

	int drawableResID;
	String text;
	
	public LabelItem(int drawableResID, String text){
		this.drawableResID = drawableResID;
		this.text = text;
	}

	public int getDrawableResID() {
		return drawableResID;
	}

	public void setDrawableResID(int drawableResID) {
		this.drawableResID = drawableResID;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	
}
