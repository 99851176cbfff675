/*
 * Holds one USIM contact: an integer id, a name, an email, and two growable lists of strings, one
 * of phone numbers and one of group ids. Callers append to the lists through the add methods. The
 * list getters return the stored lists themselves, so changes made through them affect this entry.
 */
package com.almero.provider.skycontacts.impl;

import com.almero.provider.skycontacts.USIMContactEntry;

import java.util.ArrayList;

public class USIMContactEntryImpl extends USIMContactEntry {
	private int mUID;
	private String mUName;
	private ArrayList<String> mPhoneList = new ArrayList<String>();
	private ArrayList<String> mGroupList = new ArrayList<String>();
	private String mUEmail;
	
	public USIMContactEntryImpl(int id, String name)
	{
		super(id, name);
		
		mUID = id;
		mUName = name;
	}

	@Override
	public int getId() {
		return mUID;
	}

	@Override
	public void setId(int id) {
		this.mUID = id;
	}

	@Override
	public String getName() {
		return mUName;
	}

	@Override
	public void setName(String name) {
		this.mUName = name;
	}

	@Override
	public ArrayList<String> getPhoneList() {
		return mPhoneList;
	}

	@Override
	public void addPhoneNumber(String number) {
		mPhoneList.add(number);
	}

	@Override
	public ArrayList<String> getGroupList() {
		return mGroupList;
	}

	@Override
	public void addGroupID(String id){
		mGroupList.add(id);			
	}

	@Override
	public int getGroup(int position) {
		// Parses the stored string, so a non-numeric entry throws NumberFormatException and a
		// position outside the list throws IndexOutOfBoundsException.
		return Integer.parseInt(mGroupList.get(position));
	}
	
	@Override
	public void setGroup(int position, String def){
		mGroupList.set(position, def);	
	}

	@Override
	public String getEmail() {
		return mUEmail;
	}

	@Override
	public void setEmail(String email) {
		this.mUEmail = email;
	}

}
