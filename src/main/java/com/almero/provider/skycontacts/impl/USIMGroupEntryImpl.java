/*
 * Holds one USIM group as an integer id and a name. This class has no id setter, so the id keeps
 * its constructor value while the name can be replaced.
 */
package com.almero.provider.skycontacts.impl;

import com.almero.provider.skycontacts.USIMGroupEntry;

public class USIMGroupEntryImpl extends USIMGroupEntry {

	private int mGrpID;
	private String mGrpName;
	
	public USIMGroupEntryImpl(int mGrpID, String mGrpName) {
		super(mGrpID, mGrpName);
		
		this.mGrpID = mGrpID;
		this.mGrpName = mGrpName;
	}

	@Override
	public int getId() {
		return mGrpID;
	}

	@Override
	public String getName() {
		return mGrpName;
	}

	@Override
	public void setName(String name) {
		this.mGrpName = name;
	}

}
