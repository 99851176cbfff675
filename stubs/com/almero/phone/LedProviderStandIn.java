// Stand-in for the phone's personal LED colour provider (content://ledpersonalprovider): rows of _COLOR,
// _URI (a group's or contact's URI) and _GROUP ("group" for a group's colour).
package com.almero.phone;

import android.net.Uri;

public class LedProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "ledpersonalprovider";

    @Override
    protected String[] schema() {
        return new String[] { "CREATE TABLE led (_id INTEGER PRIMARY KEY AUTOINCREMENT, _COLOR TEXT, _URI TEXT, _GROUP TEXT)" };
    }

    @Override
    protected String table(Uri uri) {
        return "led";
    }

    @Override
    protected Uri changeUri(Uri uri) {
        return Uri.parse("content://" + AUTHORITY);
    }
}
