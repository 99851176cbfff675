package android.view.alwaysontop;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;

/**
 * An installed always-on-top app: a service that handles AlwaysOnTopManager.SERVICE_INTERFACE,
 * shaped like InputMethodInfo. Its id is the service's component, "pkg/.Class".
 */
public final class AlwaysOnTopInfo {
    /** Meta-data of the service: a resource id, not 0 when the app is kept out of the picker's list. */
    public static final String META_DISABLE_LIST = "android.alwaysontop.disable_list";

    private final String mId;
    private final int mIsDisableListResourceId;
    private boolean mEnabled = true;

    public AlwaysOnTopInfo(ServiceInfo service) {
        mId = new ComponentName(service.packageName, service.name).flattenToShortString();
        mIsDisableListResourceId = service.metaData != null ? service.metaData.getInt(META_DISABLE_LIST, 0) : 0;
    }

    public String getId() {
        return mId;
    }

    public int getIsDisableListResourceId() {
        return mIsDisableListResourceId;
    }

    /** False while the app may not run (power saving). */
    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
