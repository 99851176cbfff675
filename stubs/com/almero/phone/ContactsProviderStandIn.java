// Stand-in for the phone's contacts provider (authority com.android.contacts): raw contacts, data rows
// with their mimetype, groups, the contacts, data and raw_contact_entities views, data/phones/<id>,
// raw_contacts/<id>/data, provider_status. As the real provider, it works out a name row's display name
// (data1) from its parts, raises a raw contact's version when its data changes, and deletes a raw
// contact's data with it. applyBatch is ContentProvider's own (back references, version asserts).
package com.almero.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class ContactsProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String NAME = "'vnd.android.cursor.item/name'";
    private static final String PHONE = "'vnd.android.cursor.item/phone_v2'";
    private static final String DISPLAY_NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = raw_contacts._id"
            + " AND n.mimetype = " + NAME + " ORDER BY n._id LIMIT 1)";
    private static final String RAW_COLUMNS = "contact_id, account_name, account_type, data_set, dirty, version,"
            + " sourceid, sync1, sync2, sync3, sync4, deleted, starred, raw_contact_is_read_only";

    @Override
    protected String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i);
        }
        // In view_contacts the lookup key is only the contact id as text; the real provider's
        // lookup key is an opaque string built from the raw contacts.
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, dirty INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 1, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                    + " deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, raw_contact_is_read_only INTEGER DEFAULT 0,"
                    + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                    + " res_package TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                    + " data_version INTEGER DEFAULT 0, group_sourceid TEXT" + dataColumns
                    + ", data_sync1, data_sync2, data_sync3, data_sync4)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " title TEXT, res_package TEXT, title_res INTEGER, system_id TEXT, auto_add INTEGER DEFAULT 0,"
                    + " deleted INTEGER DEFAULT 0, sourceid TEXT, group_visible INTEGER DEFAULT 0)",
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, "
                    + DISPLAY_NAME + " AS display_name, account_name, account_type FROM data JOIN raw_contacts"
                    + " ON raw_contacts._id = data.raw_contact_id WHERE raw_contacts.deleted = 0",
            "CREATE VIEW view_contacts AS SELECT contact_id AS _id, CAST(contact_id AS TEXT) AS lookup, "
                    + DISPLAY_NAME + " AS display_name, times_contacted, last_time_contacted"
                    + " FROM raw_contacts WHERE deleted = 0 GROUP BY contact_id",
            "CREATE VIEW view_raw_contact_entities AS SELECT raw_contacts._id AS _id, " + RAW_COLUMNS
                    + ", data._id AS data_id, res_package, mimetype, is_primary, is_super_primary, data_version,"
                    + " group_sourceid" + dataColumns + ", data_sync1, data_sync2, data_sync3, data_sync4"
                    + " FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id",
        };
    }

    @Override
    protected String view(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = table(uri);
        if ("data".equals(table) || segments.size() == 3 && "data".equals(segments.get(2))) {
            return "view_data";
        }
        return "contacts".equals(table) ? "view_contacts"
                : "raw_contact_entities".equals(table) ? "view_raw_contact_entities" : table;
    }

    @Override
    protected String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && "phones".equals(segments.get(1))) {
            selection = DatabaseUtils.concatenateWhere(selection, "mimetype = " + PHONE);
            return segments.size() == 3 ? DatabaseUtils.concatenateWhere(selection, "_id=" + segments.get(2)) : selection;
        }
        if (segments.size() == 3 && "data".equals(segments.get(2))) {
            return DatabaseUtils.concatenateWhere(selection, "raw_contact_id=" + segments.get(1));
        }
        return super.withId(uri, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // provider_status always gives one row, status 0 (normal) with no data1; the real contacts
        // provider reports its actual state, such as busy or empty.
        if ("provider_status".equals(table(uri))) {
            MatrixCursor status = new MatrixCursor(new String[] { "status", "data1" });
            status.addRow(new Object[] { 0, null });
            return status;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = mDb.insertOrThrow(table, idColumn(uri), values);
        if ("raw_contacts".equals(table)) {
            // Each raw contact becomes its own contact, with contact_id equal to _id; the real
            // provider aggregates raw contacts, so several may share one contact.
            mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        } else if ("data".equals(table)) {
            dataChanged("_id = " + id, null);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String where = withId(uri, selection);
        // Nothing here marks a changed raw contact dirty; the real provider sets dirty to 1 when
        // the caller is not a sync adapter.
        int count = mDb.update(table(uri), values, where, selectionArgs);
        if ("data".equals(table(uri)) && count > 0) {
            dataChanged(TextUtils.isEmpty(where) ? "1" : where, selectionArgs);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = withId(uri, selection);
        if ("data".equals(table(uri))) {
            bumpVersion("SELECT raw_contact_id FROM data WHERE " + (TextUtils.isEmpty(where) ? "1" : where), selectionArgs);
        } else if ("raw_contacts".equals(table(uri))) {
            mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                    + (TextUtils.isEmpty(where) ? "1" : where) + ")", selectionArgs);
        }
        // Rows go at once here; for a caller that is not a sync adapter the real provider only
        // sets a raw contact's deleted flag to 1.
        int count = mDb.delete(table(uri), where, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    // The display name from the name's parts (prefix, given, middle, family, suffix), and a new version
    private void dataChanged(String where, String[] args) {
        mDb.execSQL("UPDATE data SET data1 = trim(coalesce(data4 || ' ', '') || coalesce(data2 || ' ', '')"
                + " || coalesce(data5 || ' ', '') || coalesce(data3 || ' ', '') || coalesce(data6, ''))"
                + " WHERE mimetype = " + NAME + " AND coalesce(data2, data3, data4, data5, data6) IS NOT NULL");
        bumpVersion("SELECT raw_contact_id FROM data WHERE " + where, args);
    }

    private void bumpVersion(String rawContactIds, String[] args) {
        mDb.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id IN (" + rawContactIds + ")",
                args == null ? new Object[0] : args);
    }
}
