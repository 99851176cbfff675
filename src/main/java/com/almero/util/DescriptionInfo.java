/*
 * Holds a sticker, an anniversary flag and a description text through plain getters and setters,
 * and no value is checked.
 */
package com.almero.util;

public class DescriptionInfo {
	/**
	 * Both strings stay null and the flag false until their setters are called.
	 */
	private String sticker = null;
	private boolean isAnniversary = false;
	private String description = null;
	
	public void setSticker(String _s) {
		sticker = _s;
	}
	
	public String getSticker() {
		return sticker;
	}
	
	public void setAnniversary(boolean _a) {
		isAnniversary = _a;
	}
	
	public boolean getAnniversary() {
		return isAnniversary;
	}
	

	public void setDescription(String _desc) {
		description = _desc;
	}
	
	public String getDescription() {
		return description;
	}
}
