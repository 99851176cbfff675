/*
 * Implements the SkyContacts interface on top of the Android contacts provider and separate
 * speed-dial, group-settings and LED providers. The group methods marked deprecated return fixed
 * defaults. The working methods first turn a contact id into its raw contact ids through
 * queryForRawContactIds. They then read speed-dial rows, checking each one against the phone data
 * row it points to, or walk group membership rows to find a group ringtone or LED colour.
 * getGrowingImageLevel turns call count and recency into a level from 0 to 6, and
 * saveGroupRingtone writes the per-group ringtone row that getGroupRingtone reads back.
 */
package com.almero.provider.skycontacts.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.almero.provider.skycontacts.SkyContacts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no state of its own, so each call depends only on its arguments and what the providers
 * return at that moment.
 */
public class SkyContactsImpl implements SkyContacts {

	/**
	 * Log tag used by the messages getGroupLedColor writes.
	 */
	private static final String TAG = "SkyContactsImpl";

	/**
	 * The deprecated group methods from here through loadGroupPhoto ignore their arguments and
	 * never query a provider. Each returns a fixed value: null, an empty list, -1, 0, false or
	 * true.
	 */
	@Override
	@Deprecated
	public String getGroupNameFromRawContact(ContentResolver cr, long id) {
		return null;
	}

	@Override
	@Deprecated
	public ArrayList<String> getGroupNameFromContact(ContentResolver cr, long contactId) {
		return new ArrayList<String>();
	}

	@Override
	@Deprecated
	public int getGroupIdForRawContact(ContentResolver resolver, long id) {
		return -1;
	}

	@Override
	@Deprecated
	public ArrayList<Long> getGroupIdForContact(ContentResolver resolver, long id) {
		return new ArrayList<Long>();
	}

	@Override
	@Deprecated
	public String getGroupName(ContentResolver cr, long id) {
		return null;
	}

	@Override
	@Deprecated
	public int getGroupMemberCount(Context context, long id) {
		return 0;
	}

	@Override
	@Deprecated
	public Cursor queryGroupMember(ContentResolver cr, long id) {
		return null;
	}

	@Override
    @Deprecated
	public Uri getGroupRingtoneForPerson(ContentResolver cr, long personId, boolean isMmsRingtone) {
		return null;
	}

	@Override
	@Deprecated
	public Uri addToGroup(ContentResolver cr, long rawContactId, String grpName) {
		return null;
	}

	@Override
	@Deprecated
	public Uri addToGroup(ContentResolver cr, long rawContactId, long groupId) {
		return null;
	}

	/**
	 * Together with isCallAllowedGroup below, every id reads as not rejected and allowed.
	 */
	@Override
	@Deprecated
	public boolean isCallRejectedGroup(ContentResolver resolver, long id) {
		return false;
	}

	@Override
	@Deprecated
	public boolean isCallAllowedGroup(ContentResolver resolver, long id) {
		return true;
	}

	/**
	 * Both updateGroupMembership overloads report -1 whatever group name or id is passed.
	 */
	@Override
    @Deprecated
    public int updateGroupMembership(ContentResolver resolver, long rawContactId, String groupName) {
        return -1;
    }

	@Override
    @Deprecated
    public int updateGroupMembership(ContentResolver resolver, long rawContactId, long groupId) {
        return -1;
    }
	
	@Override
    @Deprecated
	public InputStream openGroupPhotoInputStream(ContentResolver cr, Uri person) {
		return null;
	}

	@Override
    @Deprecated
	public Bitmap loadGroupPhoto(Context context, Uri personUri,
			int placeholderImageResource, BitmapFactory.Options options) {
		return null;
	}

    /**
     * Collects the _ID of every raw contact whose CONTACT_ID equals contactId. The result is never
     * null: it is an empty list when the cursor is null or has no rows, and callers use that
     * emptiness to stop early.
     */
    private ArrayList<Long> queryForRawContactIds(ContentResolver cr, long contactId) {
        Cursor rawContactIdCursor = cr.query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=" + contactId, null, null);
        ArrayList<Long> rawContactIds = new ArrayList<Long>();
        if (rawContactIdCursor != null) {
            try {
                while (rawContactIdCursor.moveToNext()) {
                    rawContactIds.add(rawContactIdCursor.getLong(0));
                }
            } finally {
                if (rawContactIdCursor != null) {
                    rawContactIdCursor.close();
                }
            }
        }
        return rawContactIds;
    }

    /**
     * Returns the speed-dial value of the contact whose stored number still matches the phone row
     * it references. Returns -1 when the contact has no raw contacts or no entry matches.
     */
    @Override
    public long getDefaultSpeedDial(ContentResolver resolver, long contactId) {
        long sDialIndex = -1;
        Uri phoneUri = null;
        // Index 1 of this projection is the phone number column that is compared below.
        final String[] PHONES_PROJECTION = new String[] { Phone._ID, Phone.DATA1,
                Phone.RAW_CONTACT_ID };
		// The later reads depend on this column order: index 1 is the speed-dial value, 3 the
		// phone data row id, and 4 the number saved with the entry.
		final String[] SPEED_DIAL_PROJECTION = new String[] { "_id",
                "value", "rawcontact_id",
                "data_id", "number" };

        ArrayList<Long> rawContactIds = queryForRawContactIds(resolver, contactId);

        if (rawContactIds.size() > 0) {
            // The loop moves to the next raw contact only while no positive value has been found,
            // so the first raw contact with a match decides the result.
            for (Long id : rawContactIds) {
                if (sDialIndex > 0)
                    break;

                Uri sdialUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.RAW_CONTACT_URI, id);
				// Sorting by value ascending makes the first matching row the smallest speed-dial
				// value. For example, with entries 2 and 5 where entry 2's phone row now holds a
				// different number, the method returns 5.
				Cursor c = resolver.query(sdialUri, SPEED_DIAL_PROJECTION,
                        null, null, "value ASC");

                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // Looks up the phone data row that the speed-dial entry refers to by
                            // its data id, so the saved number can be checked against it.
                            phoneUri = ContentUris.withAppendedId(Phone.CONTENT_URI, c.getLong(3));
                            Cursor phc = resolver
                                    .query(phoneUri, PHONES_PROJECTION, null, null, null);

                            if (phc != null) {
                                try {
                                    if (phc.moveToFirst()) {
                                        String numberFromDataTable = PhoneNumberUtils
                                                .stripSeparators(phc.getString(1));
                                        String numberFromSdialTable = PhoneNumberUtils
                                                .stripSeparators(c.getString(4));

                                        // Both numbers have their separators stripped first, so
                                        // "555-1234" and "5551234" compare equal. TextUtils.equals
                                        // also accepts null on either side.
                                        if (TextUtils.equals(numberFromDataTable, numberFromSdialTable)) {
                                            sDialIndex = c.getInt(1);
                                            break;
                                        }
                                    }
                                } finally {
                                    phc.close();
                                }
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
        else {
            // A contact with no raw contacts gets -1, the same as a contact with no matching
            // entry.
            return -1;
        }

        return sDialIndex;
    }

    @Override
	public String getSpeedDialNumber(ContentResolver resolver, long speedDialValue) {
		// Defaults to the separator-stripped form of the number.
		return getSpeedDialNumber(resolver, speedDialValue, true);
	}

    @Override
	public String getSpeedDialNumber(ContentResolver resolver, long speedDialValue, boolean fStripSeparators) {
		String speedDialNum = null;
        Uri phoneUri = null;

		Uri sdialUri = SkyContacts.SpeedDial.CONTENT_URI;
		Cursor c = resolver.query(sdialUri, new String[] { "data_id",
                "number" }, "value=?", new String[] { Long
                .toString(speedDialValue) }, null);

		if (c != null) {
			try {
				// If several rows share the value, only the first returned is considered.
				if (c.moveToFirst()) {
					long dataId = c.getLong(0);
					String savedNumberOrig = c.getString(1);
                    String savedNumber = PhoneNumberUtils.stripSeparators(savedNumberOrig);

					phoneUri = ContentUris.withAppendedId(Phone.CONTENT_URI, dataId);
					Cursor dataCursor = resolver.query(phoneUri,
                            new String[] { Phone.DATA1 }, null, null,
							null);

					if (dataCursor != null) {
						try {
							if (dataCursor.moveToFirst()) {
                                String dataTableNumber = PhoneNumberUtils.stripSeparators(dataCursor.getString(0));

									if (TextUtils.equals(savedNumber, dataTableNumber)) {
									// The flag chooses the form of the number returned. With a
									// saved value of "555-1234", true gives "5551234" and false
									// gives "555-1234".
									speedDialNum = fStripSeparators ? savedNumber : savedNumberOrig;
								}
							}
						} finally {
							dataCursor.close();
						}
					}
				}
			} finally {
				c.close();
			}
		}

		return speedDialNum;
	}

    /**
     * 빈번하게 전화를 거는 정도를 normalized value로 정의한다.
     */
    @Override
    public int getGrowingImageLevel(ContentResolver resolver, long contactId) {
        final String[] LAST_CONTACT_PROJECTION = new String[] { Contacts._ID, Contacts.TIMES_CONTACTED,
                Contacts.LAST_TIME_CONTACTED };

        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Cursor contactCursor = resolver.query(contactUri, LAST_CONTACT_PROJECTION, null, null, null);

        int imageLevel = 0;

        if (contactCursor != null) {
            try {
                if (contactCursor.moveToFirst()) {
					// A null count or null last-contact time leaves the level at 0. So does a
					// count of 0 or a last-contact time that is not in the past.
					if (!contactCursor.isNull(1) && !contactCursor.isNull(2)) {
                    long timesContacted = contactCursor.getLong(1);

					    if (timesContacted > 0) {
                            long pointLevel = 0;
                            long offsetDay = 0;
                            long offset = 0;
                            long currentTime = System.currentTimeMillis();
                            long lastTimeContacted = contactCursor.getLong(2);

                            if (currentTime > lastTimeContacted) {
							// Whole days since the last contact, rounded down by integer division.
							offsetDay = ((currentTime - lastTimeContacted) / DateUtils.DAY_IN_MILLIS);

							// Recency penalty: none under 5 days, 5 from day 5 to day 13, and from
							// day 14 on 5 + 10 × (whole weeks − 1). For example, 21 days gives
							// 21/7 = 3, so the penalty is 5 + 20 = 25, and day 14 jumps to 15.
							if (offsetDay < 5) {
								offset = 0;
							}
							else if (offsetDay < 14) {
								offset = 5;
							}
							else {
								offset = 5 + (10 * (offsetDay / 7 - 1));
							}

							// The adjusted score can be negative, and anything below 30 maps to
							// level 0. For example, 100 calls minus a penalty of 25 gives 75,
							// which is level 2.
							pointLevel = timesContacted - offset;

                    if (pointLevel >= 320) {
                        imageLevel = 6;
                    } else if (pointLevel >= 240) {
                        imageLevel = 5;
                    } else if (pointLevel >= 180) {
                        imageLevel = 4;
                    } else if (pointLevel >= 120) {
                        imageLevel = 3;
                    } else if (pointLevel >= 70) {
                        imageLevel = 2;
                    } else if (pointLevel >= 30) {
                        imageLevel = 1;
                    } else {
                        imageLevel = 0;
                    }
                            }
						}
                }
                }
            } finally {
                contactCursor.close();
            }
        }

        return imageLevel;
    }

    @Override
    public boolean saveGroupRingtone(ContentResolver cr, long groupId, Uri groupRingtone){
        // A group id of 0 is rejected before any query.
        if(0 == groupId){
            return false;
        }else{
			Uri SkyGroupUri = null;
            // Finds the existing settings row for this group. Only the first matching row is used,
            // and a null SkyGroupUri means none exists.
            Cursor cursor = cr.query(SkyGroups.CONTENT_URI, new String[] {"_id"}, "group_id" +"="+groupId, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        SkyGroupUri = ContentUris.withAppendedId(SkyGroups.CONTENT_URI, cursor.getInt(0));
                    }
                } finally {
                    cursor.close();
                }
            }

            ContentValues values = new ContentValues();            
            // A non-null ringtone inserts a row or updates the existing one. A null ringtone
            // deletes the existing row, and if there is no row nothing changes and false is
            // returned.
            if(null != groupRingtone){
                // The group id is stored as a string, while reads match it with an unquoted
                // numeric selection.
                values.put("group_id", String.valueOf(groupId));
                values.put("custom_ringtone", groupRingtone.toString());

                if(null == SkyGroupUri){
                    //SkyGroup 에 해당 GROUP 이 없을경우
                    Uri resultUri = cr.insert(SkyGroups.CONTENT_URI, values);
                    if (resultUri != null) {
                        return true;
                    }
                }else{
                   //SkyGroup 에 해당 GROUP 이 있을경우
                    int numOfRowUpdate = cr.update(SkyGroupUri, values, null, null);
                    // Success means the provider reported at least one row changed, or, for an
                    // insert, returned a non-null Uri.
                    if(0 < numOfRowUpdate){
                        return true;
                    }
                }
            }else{
                if(null != SkyGroupUri){
                    int numOfRowDelete = cr.delete(SkyGroupUri, null, null);
                    if(0 < numOfRowDelete){
                        return true;
                    }
                }
            }
        }    
        return false;
    }

    @Override
    public Uri getGroupRingtone(ContentResolver cr, long id, boolean isGroupId){
        Uri groupRingtone = null;
        
        // Ids of 0 or below return null with no query.
        if(0 >= id){
            return groupRingtone;
        }else{
            // When isGroupId is true, the id is a group id and the first settings row's
            // custom_ringtone is parsed. When it is false, the id is a contact id and each of its
            // groups is tried in turn.
            if(isGroupId){
                Cursor cursor = cr.query(SkyGroups.CONTENT_URI, new String[] {"custom_ringtone"}, "group_id" +"="+id, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            groupRingtone = Uri.parse(cursor.getString(0));
                            return groupRingtone;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }else{
                ArrayList<Long> rawContactIds = queryForRawContactIds(cr, id);
                if(0 >= rawContactIds.size()){
                    return groupRingtone;
                }else{
                    for (Long rcid : rawContactIds) {
                        if (rcid > 0) {
                            Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rcid), RawContacts.Data.CONTENT_DIRECTORY);
                            // Reads the group membership rows of one raw contact, whose first
                            // column is the group's row id.
                            Cursor cursor = cr.query(dataUri, new String[] { GroupMembership.GROUP_ROW_ID, }, Data.MIMETYPE+"=?", new String[] {GroupMembership.CONTENT_ITEM_TYPE,}, null);

                            if (cursor != null) {
                                try {
                                    while (cursor.moveToNext()) {
                                        // Each membership is resolved through the group-id branch
                                        // of this same method. The first group that has a ringtone
                                        // wins, so the order of raw contacts and memberships
                                        // decides between competing groups.
                                        groupRingtone = getGroupRingtone(cr, cursor.getInt(0), true);
                                        if(null != groupRingtone){
                                            return groupRingtone;
                                        }                                            
                                    }
                                    
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return groupRingtone;
    }

    @Override
    public String getGroupLedColor(ContentResolver cr, long id) {
        String groupLedColor = null;

        if (0 >= id) {
            Log.i(TAG, "getGroupLedColor - wrong input");
            return groupLedColor;
        } else {
            HashMap<String, String> groupLedColors = new HashMap<String, String>();
            // Reads every LED row marked as a group entry. The map key is the last path segment of
            // _URI, and a later row with the same key replaces an earlier one.
            Cursor c = cr.query(Uri.parse("content://ledpersonalprovider"),
                    new String[] { "_COLOR", "_URI" }, "_GROUP='group'", null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String ledColor = c.getString(0);
                        String ledGroup = Uri.parse(c.getString(1)).getLastPathSegment();
                        groupLedColors.put(ledGroup, ledColor);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // If no group colours are saved, the contact's memberships are never read.
            if (groupLedColors.size() > 0) {
                ArrayList<Long> rawContactIds = queryForRawContactIds(cr, id);
                if (0 >= rawContactIds.size()) {
                    Log.i(TAG, "getGroupLedColor - empty contact");
                    return groupLedColor;
                } else {
                    for (Long rcid : rawContactIds) {
                        if (rcid > 0) {
                            Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                                    RawContacts.CONTENT_URI, rcid), RawContacts.Data.CONTENT_DIRECTORY);
                            Cursor cursor = cr.query(dataUri, new String[] { GroupMembership.GROUP_ROW_ID, }, Data.MIMETYPE
                                    + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, }, null);

                            if (cursor != null) {
                                try {
                                    while (cursor.moveToNext()) {
                                        // The membership's group row id is read as a string so it
                                        // can match the map keys. For example, a _URI ending in
                                        // segment 7 matches a membership with group row id 7.
                                        groupLedColor = groupLedColors.get(cursor.getString(0));
                                        if(groupLedColor != null && groupLedColor.length() > 0) {
                                            Log.i(TAG, "getGroupLedColor - FOUND : "+cursor.getString(0)+" [" + groupLedColor + "]");
                                            return groupLedColor;
                                        }
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    Log.i(TAG, "getGroupLedColor - NOT FOUND");
                    // Reached only after every membership was checked, so a blank colour found
                    // last is not returned.
                    groupLedColor = null;
                }
            } else {
                Log.i(TAG, "getGroupLedColor - saved LED group count : " + groupLedColors.size());
            }
        }

        return groupLedColor;
    }
}
