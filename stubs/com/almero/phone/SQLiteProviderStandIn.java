// Stand-in base for the phone's content providers that this machine lacks: a ContentProvider over an
// in-memory SQLite database that stores what is inserted, filters by the selection it is given and
// notifies observers of the changed table's URI. Each subclass is one authority.
package com.almero.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import dalvik.system.CloseGuard;

import java.util.List;

public abstract class SQLiteProviderStandIn extends ContentProvider {
    protected SQLiteDatabase mDb;

    /** The CREATE statements of the provider's tables and views. */
    protected abstract String[] schema();

    /** The table or view that a URI of this authority reads and writes. */
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The table or view that a query of this URI reads. */
    protected String view(Uri uri) {
        return table(uri);
    }

    /** The key column that a numeric last path segment selects. */
    protected String idColumn(Uri uri) {
        return "_id";
    }

    @Override
    public boolean onCreate() {
        // the database lives as long as the session: no warning that it is never closed
        CloseGuard.setEnabled(false);
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    protected String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !TextUtils.isDigitsOnly(segments.get(1))) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(selection, idColumn(uri) + "=" + segments.get(1));
    }

    /** The URI whose observers hear of a change to this URI's table. */
    protected Uri changeUri(Uri uri) {
        return Uri.parse("content://" + uri.getAuthority() + "/" + uri.getPathSegments().get(0));
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(changeUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(view(uri), projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(table(uri), idColumn(uri), values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, withId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), withId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
