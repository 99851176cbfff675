/*
 * Defines an abstract contact group with an id, a renamable name, an editable flag and an account,
 * and leaves all storage to subclasses.
 */
package com.almero.provider.skycontacts;

import android.accounts.Account;

public abstract class GroupEntry {
    public abstract long getId();
    public abstract String getGrpName();
    public abstract void setGrpName(String mGrpName);
    public abstract boolean isEditable();
    public abstract void setEditable(boolean mIsEditable);
    public abstract Account getAccount();
    public GroupEntry(Account account, long id, String grpName) {
    }
}
