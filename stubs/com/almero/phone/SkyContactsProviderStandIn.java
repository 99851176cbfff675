// Stand-in for the phone's provider behind SkyContacts (authority com.almero.provider.skycontacts):
// speed-dial slots (speed_dial, speed_dial/<_id>, speed_dial/value/<value>, speed_dial/raw_contact/<id>)
// and group ringtones (sky_groups, sky_groups/<_id>).
package com.almero.phone;

import android.database.DatabaseUtils;
import android.net.Uri;

import com.almero.provider.skycontacts.SkyContacts;

import java.util.List;

public class SkyContactsProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = SkyContacts.AUTHORITY;

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE speed_dial (_id INTEGER PRIMARY KEY AUTOINCREMENT, value INTEGER, rawcontact_id INTEGER,"
                    + " data_id INTEGER, number TEXT)",
            "CREATE TABLE sky_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, custom_ringtone TEXT)",
        };
    }

    @Override
    protected String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && "value".equals(segments.get(1))) {
            return DatabaseUtils.concatenateWhere(selection, "value=" + Long.parseLong(segments.get(2)));
        }
        if (segments.size() == 3 && "raw_contact".equals(segments.get(1))) {
            return DatabaseUtils.concatenateWhere(selection, "rawcontact_id=" + Long.parseLong(segments.get(2)));
        }
        return super.withId(uri, selection);
    }
}
