/*
 * Holds a group's account, id and name, and lets the name change only while an editable flag is
 * set. The deprecated order, mode, ringtone and photo members answer with fixed values and store
 * nothing.
 */
package com.almero.provider.skycontacts.impl;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.net.Uri;

import com.almero.provider.skycontacts.GroupEntry;

/**
 * This class wraps a collection of attributes associated with a given group
 * entry instance
 */
public final class GroupEntryImpl extends GroupEntry {

    /**
     * Set once in the constructor alongside the superclass copy; only the name may change
     * afterwards.
     */
    private Account mAccount;
    private long mGroupId;
    private String mGroupName;
    /**
     * Defaults to false, so setGrpName has no effect until setEditable(true) has been called.
     */
    private boolean mEditable;

    public GroupEntryImpl(Account account, long groupId, String groupName) {
        super(account, groupId, groupName);
        this.mAccount = account;
        this.mGroupId = groupId;
        this.mGroupName = groupName;
    }

    @Override
    public Account getAccount() {
        return this.mAccount;
    }

    @Override
    public long getId() {
        return this.mGroupId;
    }

    @Override
    public String getGrpName() {
        return mGroupName;
    }

    @Override
    public void setGrpName(String grpName) {
        // When the group is not editable the new name is dropped without notice, and getGrpName
        // keeps returning the earlier name.
        if (mEditable) {
            this.mGroupName = grpName;
        }
    }

    @Override
    public void setEditable(boolean state) {
        this.mEditable = state;
    }

    @Override
    public boolean isEditable() {
        return this.mEditable;
    }

    /**
     * The deprecated order and mode getters return -1, the ringtone and photo getters return null,
     * and their setters discard the argument, so values set through them are never stored.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public int getGrpOrder() {
    	return -1;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void setGrpOrder(int order) {
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public int getGrpMode() {
        return -1;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void setGrpMode(int state) {
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public Uri getGrpRingtone() {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void setGrpRingtone(Uri uri) {
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public Uri getGrpMsgRingtone() {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void setGrpMsgRingtone(Uri uri) {
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public Bitmap getGrpPhoto() {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void setGrpPhoto(Bitmap bitmap) {
    }
}
