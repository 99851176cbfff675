// Stand-in for the phone's USIM contacts provider (authority com.almero.skyusimcontacts): the card's
// contacts (usim_contacts) and groups (usim_groups); usimgrp/<id> answers a group, 0 being "no group".
package com.almero.phone;

import android.database.DatabaseUtils;
import android.net.Uri;

import com.almero.providers.skyusimcontacts.SkyUSimContacts;

import java.util.List;

public class UsimContactsProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = SkyUSimContacts.AUTHORITY;

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE usim_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                    + " addnumber TEXT, group_id TEXT, email TEXT)",
            "CREATE TABLE usim_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        };
    }

    @Override
    protected String view(Uri uri) {
        return "usimgrp".equals(table(uri))
                ? "(SELECT 0 AS _id, 'No group' AS name UNION ALL SELECT _id, name FROM usim_groups)" : table(uri);
    }

    @Override
    protected String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if ("usimgrp".equals(table(uri)) && segments.size() == 2) {
            return DatabaseUtils.concatenateWhere(selection, "_id=" + Long.parseLong(segments.get(1)));
        }
        return super.withId(uri, selection);
    }
}
