package com.almero.app.widgetmonthcalendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Each widget's theme colours, kept in the app's shared preferences and replaced from the theme
 * broadcast ACTION_MYWIDGET_UPDATE (extras bg1, text1, text2, outline1: ARGB ints; theme: "white" or "black").
 */
public class MyWidgetManager {
    public static final String ACTION_MYWIDGET_UPDATE = "com.almero.app.mywidget.ACTION_MYWIDGET_UPDATE";

    private static final String PREFS_NAME = "com.almero.app.widgetmonthcalendar_theme";
    private static final String[] COLOR_KEYS = { "bg1", "text1", "text2", "outline1" };
    private static final String KEY_THEME = "theme";

    public static class WidgetColor {
        private final int mBg1;
        private final int mText1;
        private final int mText2;
        private final int mOutline1;
        private final String mTheme;

        WidgetColor(int bg1, int text1, int text2, int outline1, String theme) {
            mBg1 = bg1;
            mText1 = text1;
            mText2 = text2;
            mOutline1 = outline1;
            mTheme = theme;
        }

        public int getBg1() { return mBg1; }
        public int getText1() { return mText1; }
        public int getText2() { return mText2; }
        public int getOutline1() { return mOutline1; }
        public String getTheme() { return mTheme; }

        // The accent colour (Sunday, Saturday, holiday) with the opacity of the text colour
        public int getOpacityColor2(int accent, int text1) {
            return (accent & 0x00ffffff) | (text1 & 0xff000000);
        }
    }

    public static WidgetColor getDefaultColor() {
        return new WidgetColor(0x99000000, 0xffffffff, 0xffffffff, 0x66ffffff, "white");
    }

    /** The widget's stored colours, first replaced by those the theme intent carries; null if it has none. */
    public static WidgetColor getWidgetValues(Context context, int widgetId, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (intent != null) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : COLOR_KEYS) {
                if (intent.hasExtra(key)) {
                    editor.putInt(widgetId + "_" + key, intent.getIntExtra(key, 0));
                }
            }
            if (intent.hasExtra(KEY_THEME)) {
                editor.putString(widgetId + "_" + KEY_THEME, intent.getStringExtra(KEY_THEME));
            }
            editor.commit();
        }
        if (!prefs.contains(widgetId + "_" + KEY_THEME)) {
            return null;
        }
        WidgetColor defaults = getDefaultColor();
        return new WidgetColor(prefs.getInt(widgetId + "_bg1", defaults.getBg1()),
                prefs.getInt(widgetId + "_text1", defaults.getText1()),
                prefs.getInt(widgetId + "_text2", defaults.getText2()),
                prefs.getInt(widgetId + "_outline1", defaults.getOutline1()),
                prefs.getString(widgetId + "_" + KEY_THEME, defaults.getTheme()));
    }
}
