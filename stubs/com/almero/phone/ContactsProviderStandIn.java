// Stand-in for the phone's contacts provider (authority com.android.contacts): raw contacts, data rows
// with their mimetype, the contacts and data views with contact_id and display_name, provider_status.
package com.almero.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ContactsProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String DISPLAY_NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = raw_contacts._id"
            + " AND n.mimetype = 'vnd.android.cursor.item/name' ORDER BY n._id LIMIT 1)";

    @Override
    protected String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i);
        }
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                    + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + dataColumns + ")",
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, "
                    + DISPLAY_NAME + " AS display_name FROM data JOIN raw_contacts"
                    + " ON raw_contacts._id = data.raw_contact_id WHERE raw_contacts.deleted = 0",
            "CREATE VIEW view_contacts AS SELECT contact_id AS _id, CAST(contact_id AS TEXT) AS lookup, "
                    + DISPLAY_NAME + " AS display_name FROM raw_contacts WHERE deleted = 0 GROUP BY contact_id",
        };
    }

    @Override
    protected String view(Uri uri) {
        String table = table(uri);
        return "data".equals(table) ? "view_data" : "contacts".equals(table) ? "view_contacts" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
            mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }
}
