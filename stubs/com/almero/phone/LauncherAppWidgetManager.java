// Stand-in for the launcher's side of AppWidgetManager: Robolectric's shadow applies full updates only;
// this one also applies partial updates onto the widget's view, as a launcher does, and removes widgets.
package com.almero.phone;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(AppWidgetManager.class)
public class LauncherAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        View view = getViewFor(appWidgetId);
        if (view != null) {
            views.reapply(RuntimeEnvironment.getApplication(), view);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        // the widgets here hold no collection views
    }

    public void deleteWidget(int appWidgetId) {
        Map<Integer, ?> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        widgets.remove(appWidgetId);
    }
}
