// Stand-in for the phone's secret-apps settings (content://com.almero.app.secret.settings/
// table_secret_apps_settings): the packages hidden while secret mode is off.
package com.almero.phone;

public class SecretAppsProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.almero.app.secret.settings";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE table_secret_apps_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT)",
        };
    }
}
