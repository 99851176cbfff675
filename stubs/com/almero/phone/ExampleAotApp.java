// Stand-in for an always-on-top app of the phone's: a small AlwaysOnTopService subclass with a view,
// whose hooks print when the framework calls them. The phone installs it under ids of the code's lists.
package com.almero.phone;

import android.alwaysontopservice.AlwaysOnTopService;
import android.view.View;
import android.widget.TextView;

public class ExampleAotApp extends AlwaysOnTopService {
    private static void say(String what) {
        System.out.println("app: " + what);
    }

    @Override
    public View onCreateAlwaysOnView() {
        TextView view = new TextView(this);
        view.setText("example app");
        view.setPadding(24, 24, 24, 24);
        // the window's views are made anew for each mode: the action button is shown with each full view
        setActionBtnVisibility(View.VISIBLE);
        setActionBtnOnClickListener(v -> say("action"));
        return view;
    }

    @Override
    public void onStartAlwaysOnView(boolean savedInstanceState) {
        say("onStartAlwaysOnView");
    }

    @Override
    public void onChangeModeAlwaysOnView(boolean miniMode) {
        say("onChangeModeAlwaysOnView mini=" + miniMode);
    }

    @Override
    public void OnTitleMoveStart() {
        say("OnTitleMoveStart");
    }

    @Override
    public void OnTitleMoveStop() {
        say("OnTitleMoveStop");
    }

    @Override
    public void OnMediaState(int appType, int interval) {
        say("OnMediaState " + appType + " " + interval);
    }

    @Override
    public void OnSaveState() {
        say("OnSaveState");
    }

    @Override
    public void OnRestoreState() {
        say("OnRestoreState");
    }

    @Override
    public void OnSkipWindow() {
        say("OnSkipWindow");
        super.OnSkipWindow();
    }
}
