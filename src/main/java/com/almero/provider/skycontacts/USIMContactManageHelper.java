package com.almero.provider.skycontacts;

import android.content.Context;
import android.net.Uri;

public abstract class USIMContactManageHelper {

	public USIMContactManageHelper(Context context) {
	}

	/**
	 * Writes a contact to the USIM card; null if it has no item or already has an id.
	 */
	public abstract Uri insertUSIMContact(USIMContactEntry entry);

	/**
	 * Writes the fields the entry gives to the USIM contact of its id.
	 */
	public abstract boolean updateUSIMContact(USIMContactEntry entry);

	public abstract boolean deleteUSIMContact(int contactId);

	public abstract USIMContactEntry getUSIMContact(int contactId);

	public abstract Uri insertUSIMGroup(USIMGroupEntry entry);

	public abstract boolean updateUSIMGroup(USIMGroupEntry entry);

	public abstract boolean deleteUSIMGroup(int groupId);

	public abstract USIMGroupEntry getUSIMGroup(int groupId);
}
