/*
 * Abstract contact as stored on a USIM card: an int id, a name, one email, a list of phone numbers
 * and a list of group ids, as read and written by USIMContactManageHelper.
 */
package com.almero.provider.skycontacts;

import java.util.ArrayList;

public abstract class USIMContactEntry {
    public abstract int getId();
    public abstract void setId(int id);
    public abstract String getName();
    public abstract void setName(String name);
    public abstract ArrayList<String> getPhoneList();
    public abstract void addPhoneNumber(String number);
    public abstract ArrayList<String> getGroupList();
    public abstract void addGroupID(String id);
    /**
     * Both address the group list by position, but setGroup takes a String while getGroup returns
     * an int.
     */
    public abstract int getGroup(int position);
    public abstract void setGroup(int position, String def);
    public abstract String getEmail();
    public abstract void setEmail(String email);
    public USIMContactEntry(int id, String name) {
    }
}
