// Stand-in for the SkyTodo app's tasks provider (content://com.almero.app.skytodo/tasks).
package com.almero.phone;

import android.net.Uri;

public class SkyTodoProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.almero.app.skytodo";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, due INTEGER,"
                    + " deleted INTEGER DEFAULT 0)",
        };
    }

    @Override
    protected String idColumn(Uri uri) {
        return "id";
    }
}
