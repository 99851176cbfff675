/*
 * Names the content provider of AUTHORITY and its speed-dial and group-ringtone tables, and
 * declares the contact, group, speed-dial, ringtone, LED-colour and growing-image lookups an
 * implementation supplies. Every method takes a ContentResolver or Context, so an implementation
 * reads through the provider rather than holding data itself.
 */
package com.almero.provider.skycontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The phone's own contacts features: speed dials, group ringtones, group LED colours, growing images.
 * Speed dials and group ringtones are kept by the provider of AUTHORITY.
 */
public interface SkyContacts {
    /**
     * Shared by both nested tables; a mismatch with the provider's registered authority would make
     * every URI below resolve to nothing.
     */
    String AUTHORITY = "com.almero.provider.skycontacts";
    Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** Speed-dial slots: columns _id, value (1..99), rawcontact_id, data_id (the phone row), number. */
    interface SpeedDial {
        /**
         * Uri.withAppendedPath adds one encoded path segment, giving AUTHORITY_URI/speed_dial;
         * VALUE_URI and RAW_CONTACT_URI add one more segment, and the caller appends the id.
         */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "speed_dial");
        /** CONTENT_URI/value/<value>: the slot of that value. */
        Uri VALUE_URI = Uri.withAppendedPath(CONTENT_URI, "value");
        /** CONTENT_URI/raw_contact/<raw contact id>: the slots of that raw contact. */
        Uri RAW_CONTACT_URI = Uri.withAppendedPath(CONTENT_URI, "raw_contact");
    }

    /** Group ringtones: columns _id, group_id, custom_ringtone. */
    interface SkyGroups {
        /**
         * AUTHORITY_URI/sky_groups, the table saveGroupRingtone and getGroupRingtone concern.
         */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "sky_groups");
    }

    @Deprecated String getGroupNameFromRawContact(ContentResolver cr, long id);
    @Deprecated ArrayList<String> getGroupNameFromContact(ContentResolver cr, long contactId);
    @Deprecated int getGroupIdForRawContact(ContentResolver resolver, long id);
    @Deprecated ArrayList<Long> getGroupIdForContact(ContentResolver resolver, long id);
    @Deprecated String getGroupName(ContentResolver cr, long id);
    @Deprecated int getGroupMemberCount(Context context, long id);
    @Deprecated Cursor queryGroupMember(ContentResolver cr, long id);
    @Deprecated Uri getGroupRingtoneForPerson(ContentResolver cr, long personId, boolean isMmsRingtone);
    @Deprecated Uri addToGroup(ContentResolver cr, long rawContactId, String grpName);
    @Deprecated Uri addToGroup(ContentResolver cr, long rawContactId, long groupId);
    @Deprecated boolean isCallRejectedGroup(ContentResolver resolver, long id);
    @Deprecated boolean isCallAllowedGroup(ContentResolver resolver, long id);
    @Deprecated int updateGroupMembership(ContentResolver resolver, long rawContactId, String groupName);
    @Deprecated int updateGroupMembership(ContentResolver resolver, long rawContactId, long groupId);
    @Deprecated InputStream openGroupPhotoInputStream(ContentResolver cr, Uri person);
    @Deprecated Bitmap loadGroupPhoto(Context context, Uri personUri, int defaultResource, BitmapFactory.Options options);

    /**
     * Takes a contact id, whereas the SpeedDial rows hold rawcontact_id.
     */
    long getDefaultSpeedDial(ContentResolver resolver, long contactId);
    String getSpeedDialNumber(ContentResolver resolver, long speedDialValue);
    /**
     * Same lookup as the two-argument form, with a flag for stripping separators from the returned
     * number.
     */
    String getSpeedDialNumber(ContentResolver resolver, long speedDialValue, boolean fStripSeparators);
    int getGrowingImageLevel(ContentResolver resolver, long contactId);
    boolean saveGroupRingtone(ContentResolver cr, long groupId, Uri groupRingtone);
    /**
     * isGroupId says whether id is read as a group id.
     */
    Uri getGroupRingtone(ContentResolver cr, long id, boolean isGroupId);
    /**
     * The LED colour comes back as a String, not an int.
     */
    String getGroupLedColor(ContentResolver cr, long id);
}
