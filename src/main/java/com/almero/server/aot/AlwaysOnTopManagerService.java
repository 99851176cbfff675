package com.almero.server.aot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Slog;
import android.view.alwaysontop.AlwaysOnTopInfo;
import android.view.alwaysontop.AlwaysOnTopInterface;
import android.view.alwaysontop.AlwaysOnTopManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The system server's always-on-top manager, shaped like InputMethodManagerService: it finds the
 * installed always-on-top apps, owns the entry handle and the picker, binds the app picked (extra
 * "aot_id"), hands it a window token and shows its window. The system service "alwaysontop".
 */
public class AlwaysOnTopManagerService implements AlwaysOnTopManager {
    static final String TAG = "AlwaysOnTopManagerService";
    static final String CAMERA_ID = "com.almero.app.vegacamera/.aot.AOTCameraService";
    static final int THEME = android.R.style.Theme_Translucent_NoTitleBar;

    final Context mContext;
    // installed always-on-top apps by id; also the lock of the pickers
    final HashMap<String, AlwaysOnTopInfo> mAlwaysOnTopMap = new HashMap<String, AlwaysOnTopInfo>();
    final ArrayList<AlwaysOnTopInfo> mAlwaysOnTopList = new ArrayList<AlwaysOnTopInfo>();
    final HashMap<String, Session> mRunning = new HashMap<String, Session>();
    AlwaysOnTopManagerWindow mEntryWindow;
    AlwaysOnTopMenu mMenu;
    boolean mMultiPicker;
    boolean mMediaApp;

    // A bound app: its connection, its interface once connected and its window token
    class Session implements ServiceConnection {
        final String mId;
        final IBinder mToken = new Binder();
        AlwaysOnTopInterface mApp;

        Session(String id) {
            mId = id;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mApp = (AlwaysOnTopInterface) service;
            mApp.attachToken(mToken);
            mApp.showAlwaysOnTop();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mApp = null;
        }
    }

    public AlwaysOnTopManagerService(Context context) {
        mContext = context;
    }

    /** Boot: finds the installed apps and shows the entry handle. */
    public void systemReady() {
        buildAlwaysOnTopMap();
        mEntryWindow = new AlwaysOnTopManagerWindow(mContext, THEME);
        mEntryWindow.setWindowService(this);
        mEntryWindow.showAotmWindow();
    }

    void buildAlwaysOnTopMap() {
        synchronized (mAlwaysOnTopMap) {
            mAlwaysOnTopMap.clear();
            mAlwaysOnTopList.clear();
            for (ResolveInfo ri : mContext.getPackageManager().queryIntentServices(
                    new Intent(SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
                AlwaysOnTopInfo info = new AlwaysOnTopInfo(ri.serviceInfo);
                mAlwaysOnTopMap.put(info.getId(), info);
                mAlwaysOnTopList.add(info);
            }
        }
    }

    boolean isCalling() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /** The entry handle was tapped: a new picker, with the apps enabled unless the phone saves power. */
    public void showAlwaysOnTopPicker() {
        synchronized (mAlwaysOnTopMap) {
            boolean powerSaving = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
            for (AlwaysOnTopInfo info : mAlwaysOnTopList) {
                info.setEnabled(!powerSaving);
            }
            if (mMenu != null) {
                mMenu.dismiss();
            }
            mMenu = mMultiPicker ? new AlwaysOnTopMenuMulti(mContext, THEME, mAlwaysOnTopList, isCalling())
                    : new AlwaysOnTopMenuSingle(mContext, THEME, mAlwaysOnTopList, isCalling());
            mMenu.setWindowService(this);
            mMenu.showAotMenuWindow();
        }
    }

    /** The device's picker: the multi-page one, or the single bar. */
    public void setMultiPicker(boolean multi) {
        mMultiPicker = multi;
    }

    public void hideAlwaysOnTopMenu() {
        if (mMenu != null) {
            mMenu.hideAotMenuWindow();
        }
    }

    /** Starts the app of that id (or shows it again if it runs); extras go with the bind intent. */
    public boolean startAlwaysOnTopEx(String id, Bundle extras) {
        hideAlwaysOnTopMenu();
        AlwaysOnTopInfo info = mAlwaysOnTopMap.get(id);
        if (info == null) {
            Slog.w(TAG, "startAlwaysOnTopEx(): no always-on-top app " + id);
            return false;
        }
        Session session = mRunning.get(id);
        if (session != null) {
            if (session.mApp != null) {
                session.mApp.showAlwaysOnTop();
            }
            return true;
        }
        Intent intent = new Intent(SERVICE_INTERFACE)
                .setComponent(ComponentName.unflattenFromString(id))
                .putExtra("aot_id", id);
        if (extras != null) {
            intent.putExtras(extras);
        }
        session = new Session(id);
        if (!mContext.bindService(intent, session, Context.BIND_AUTO_CREATE)) {
            Slog.w(TAG, "startAlwaysOnTopEx(): can't bind " + id);
            return false;
        }
        mRunning.put(id, session);
        return true;
    }

    public boolean isAlwaysOnTopRunningID(String id) {
        return mRunning.containsKey(id);
    }

    /** Passes saveState, restoreState, skipAOTWindow or a media state to every running app. */
    public void saveState() {
        for (Session session : mRunning.values()) {
            if (session.mApp != null) session.mApp.saveState();
        }
    }

    public void restoreState() {
        for (Session session : mRunning.values()) {
            if (session.mApp != null) session.mApp.restoreState();
        }
    }

    public void skipAOTWindow() {
        for (Session session : mRunning.values()) {
            if (session.mApp != null) session.mApp.skipAOTWindow();
        }
    }

    public void sendMediaStateEvent(int appType, int interval) {
        for (Session session : mRunning.values()) {
            if (session.mApp != null) session.mApp.sendMediaStateEvent(appType, interval);
        }
    }

    // ---- AlwaysOnTopManager: the apps' calls ----

    @Override
    public void setMediaApp(boolean isMediaApp) {
        mMediaApp = isMediaApp;
    }

    @Override
    public void hideAlwaysOnTop(String id) {
        Slog.i(TAG, "hideAlwaysOnTop(): " + id);
    }

    @Override
    public boolean stopAlwaysOnTop(String id) {
        Session session = mRunning.remove(id);
        if (session == null) {
            return false;
        }
        if (session.mApp != null) {
            session.mApp.hideAlwaysOnTop();
        }
        mContext.unbindService(session);
        return true;
    }

    @Override
    public boolean isMediaRunning(int appType) {
        return mMediaApp && !mRunning.isEmpty();
    }

    @Override
    public int isCameraRunning() {
        return mRunning.containsKey(CAMERA_ID) ? 1 : 0;
    }
}
