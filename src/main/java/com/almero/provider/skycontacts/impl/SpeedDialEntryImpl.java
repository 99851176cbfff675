/*
 * Holds one speed-dial slot: its integer slot value, the dialed number string, and the raw contact
 * and data row ids it links to. Each is read or replaced through the overridden getters and
 * setters.
 */
package com.almero.provider.skycontacts.impl;

import com.almero.provider.skycontacts.SpeedDialEntry;

public final class SpeedDialEntryImpl extends SpeedDialEntry {
	private int mSpeedDialValue;
	private String mSpeedDial;
	private long mRawContactId;
	private long mDataId;
	
	/**
	 * Both arguments also go to the superclass, but the getters here read only these local copies.
	 */
	public SpeedDialEntryImpl(int number, String speeddial){
		super(number, speeddial);
		mSpeedDialValue = number;
		mSpeedDial = speeddial;
	}

	@Override
	public int getSpeedDialValue() {
		return mSpeedDialValue;
	}

	@Override
	public void setSpeedDialValue(int mSpeedDialValue) {
		this.mSpeedDialValue = mSpeedDialValue;
	}
	
	@Override
	public long getRawContactId() {
		return mRawContactId;
	}
	
	@Override
	public void setRawContactId(long rawcontactId) {
		mRawContactId = rawcontactId;
	}
	
	@Override
	public long getDataId() {
		return mDataId;
	}
	
	@Override
	public void setDataId(long phoneId) {
		mDataId = phoneId;
	}

	@Override
	public String getNumber() {
		return mSpeedDial;
	}

	@Override
	public void setNumber(String speeddial) {
		this.mSpeedDial = speeddial;
	}

}
