// The phone: the host that this project's programs run in on this machine. It runs one Robolectric
// session, registers the stand-ins, then reads typed commands from standard input, one per line, and
// after each prints what the screen shows and every activity started, service started or broadcast sent.
// Usage: Phone widget   (see README for the commands)
package com.almero.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.widgetmonthcalendar.MonthCalendarLockscreenWidgetProvider;
import com.almero.app.widgetmonthcalendar.MonthCalendarWidgetProvider;
import com.almero.app.widgetmonthcalendar.MonthEventListPopupActivity;
import com.almero.app.widgetmonthcalendar.MyWidgetManager;
import com.almero.util.Utils;
import com.android.internal.telephony.ISkyIccPhoneBook;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the device's screen: 720 x 1280 px at xhdpi
@Config(shadows = { LauncherAppWidgetManager.class }, qualifiers = Phone.SCREEN)
public class Phone {
    public static final String SCREEN = "w360dp-h640dp-xhdpi";
    public static final String CALENDAR_PACKAGE = "com.android.calendar";
    static final String CONTACT_UPDATE = "com.android.calendar.APPWIDGET_UPDATE_CONTACT";

    private static String sProgram = "widget";

    private static final Map<String, Service> sServices = new HashMap<String, Service>();
    private static final Map<Integer, Class<? extends AppWidgetProvider>> sWidgets =
            new LinkedHashMap<Integer, Class<? extends AppWidgetProvider>>();
    private static int sBroadcastsSeen;
    private static int sStartId;
    private static int sCurrentWidget = -1;
    private static ActivityController<MonthEventListPopupActivity> sPopup;
    private static int sToastsSeen;

    public static void main(String[] args) {
        // the session runs in Robolectric's own class loader: the program reaches it as a property
        System.setProperty("phone.program", args.length > 0 ? args[0] : "widget");
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("the phone stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        sProgram = System.getProperty("phone.program", "widget");
        boot();
        System.out.println("phone ready: " + sProgram);
        if ("aot".equals(sProgram)) {
            System.out.print(pump() + AotCommands.screen());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            loop(in);
        } finally {
            if ("aot".equals(sProgram)) {
                AotCommands.shutdown();
            }
        }
    }

    private static void loop(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (!command(line.split("\\s+"), line)) {
                    System.out.println("unknown command: " + line);
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
                continue;
            }
            System.out.print(pump());
            if ("widget".equals(sProgram)) {
                System.out.print(screen());
            } else if ("aot".equals(sProgram)) {
                System.out.print(AotCommands.screen());
            }
        }
    }

    // ---- the host's part, shared by the phone and the tests ----

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the stand-ins and installs the calendar app, whose preferences the widgets read. */
    public static void boot() {
        sServices.clear();
        sWidgets.clear();
        sCurrentWidget = -1;
        sBroadcastsSeen = 0;
        sToastsSeen = 0;
        sPopup = null;
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(SkyTodoProviderStandIn.class, SkyTodoProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(SkyContactsProviderStandIn.class, SkyContactsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(LedProviderStandIn.class, LedProviderStandIn.AUTHORITY);
        ShadowServiceManager.addBinderService("content", IContentService.class, new ContentServiceStandIn());
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
        Robolectric.setupContentProvider(UsimContactsProviderStandIn.class, UsimContactsProviderStandIn.AUTHORITY);
        ShadowServiceManager.addBinderService("skyusimphonebook", ISkyIccPhoneBook.class, new SkyIccPhoneBookStandIn());
        ShadowServiceManager.setServiceAvailability("skyusimphonebook", true);
        ContactsCommands.reset();
        if ("aot".equals(System.getProperty("phone.program"))) {
            AotCommands.boot();
        }
        PackageInfo calendar = new PackageInfo();
        calendar.packageName = CALENDAR_PACKAGE;
        calendar.applicationInfo = new ApplicationInfo();
        calendar.applicationInfo.packageName = CALENDAR_PACKAGE;
        calendar.applicationInfo.targetSdkVersion = 17;
        calendar.applicationInfo.dataDir = app().getDataDir().getParent() + "/" + CALENDAR_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(calendar);
    }

    /**
     * Runs what the system runs after an event: the main looper, the services started (created once,
     * then given each start command) and stopped, and the always-on-top apps' services unbound; returns a line
     * for each activity started, service started or broadcast sent.
     */
    public static String pump() {
        StringBuilder out = new StringBuilder();
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app()).getNextStoppedService();
            if (intent != null) {
                Service service = sServices.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.onDestroy();
                    out.append("service stopped: ").append(intent.getComponent().flattenToShortString()).append('\n');
                }
                continue;
            }
            if (AotCommands.unbound()) {
                continue;
            }
            intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                out.append("service started: ").append(describe(intent)).append('\n');
                startService(intent);
                continue;
            }
            intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                // A started activity is only reported here, never created or run; on a device the
                // system would launch it.
                out.append("activity started: ").append(describe(intent)).append('\n');
                continue;
            }
            if (sPopup != null && sPopup.get().isFinishing()) {
                out.append("activity finished: ").append(sPopup.get().getComponentName().flattenToShortString()).append('\n');
                sPopup.destroy();
                sPopup = null;
                continue;
            }
            if (sToastsSeen < ShadowToast.shownToastCount()) {
                sToastsSeen = ShadowToast.shownToastCount();
                out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
                continue;
            }
            List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
            if (sBroadcastsSeen < broadcasts.size()) {
                out.append("broadcast sent: ").append(describe(broadcasts.get(sBroadcastsSeen++))).append('\n');
                continue;
            }
            break;
        }
        return out.toString();
    }

    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = sServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                // another app's service (a bound always-on-top app): its app runs it
                return;
            }
            sServices.put(name, service);
        }
        service.onStartCommand(intent, 0, ++sStartId);
    }

    public static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        if (intent.getAction() != null) {
            s.append("act=").append(intent.getAction()).append(' ');
        }
        if (intent.getComponent() != null) {
            s.append("cmp=").append(intent.getComponent().flattenToShortString()).append(' ');
        }
        if (intent.getData() != null) {
            s.append("dat=").append(intent.getData()).append(' ');
        }
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            s.append("extras={");
            String sep = "";
            for (String key : new TreeSet<String>(extras.keySet())) {
                Object value = extras.get(key);
                s.append(sep).append(key).append('=').append(value instanceof int[] ? Arrays.toString((int[]) value) : value);
                sep = ", ";
            }
            s.append('}');
        }
        return s.toString().trim();
    }

    public static LauncherAppWidgetManager launcher() {
        return (LauncherAppWidgetManager) shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Delivers an app-widget broadcast to the provider, as the system's widget service does. */
    public static void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) {
        intent.setComponent(new ComponentName(app(), provider));
        try {
            provider.newInstance().onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Places a widget of that provider with the size in dp; returns its id. */
    public static int addWidget(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) {
        // Ids are the lowest free number from 1, so a removed widget's id is handed out again; the
        // system's widget service gives each new id above any it gave before and never reuses one.
        int id = 1;
        while (sWidgets.containsKey(id)) {
            id++;
        }
        boolean first = !sWidgets.containsValue(provider);
        sWidgets.put(id, provider);
        launcher().bindAppWidgetId(id, new ComponentName(app(), provider));
        if (first) {
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        resizeWidget(id, widthDp, heightDp);
        sCurrentWidget = id;
        return id;
    }

    public static void resizeWidget(int id, int widthDp, int heightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        AppWidgetManager.getInstance(app()).updateAppWidgetOptions(id, options);
        deliver(sWidgets.get(id), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    public static void removeWidget(int id) {
        Class<? extends AppWidgetProvider> provider = sWidgets.remove(id);
        launcher().deleteWidget(id);
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (!sWidgets.containsValue(provider)) {
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
        if (sCurrentWidget == id) {
            sCurrentWidget = sWidgets.isEmpty() ? -1 : sWidgets.keySet().iterator().next();
        }
    }

    public static View widgetView(int id) {
        return launcher().getViewFor(id);
    }

    /** The view of that id name in the root, or null. */
    public static View find(View root, String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    /** Taps the view of that id name on the current screen. */
    public static void tap(String idName) {
        View view = find(currentScreen(), idName);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        view.performClick();
    }

    /** Opens the day popup as another app does: explicit component, extra beginTime unless it is null. */
    public static MonthEventListPopupActivity openPopup(Long beginTime) {
        Intent intent = new Intent().setComponent(new ComponentName(app(), MonthEventListPopupActivity.class));
        if (beginTime != null) {
            intent.putExtra("beginTime", beginTime.longValue());
        }
        sPopup = Robolectric.buildActivity(MonthEventListPopupActivity.class, intent).setup();
        return sPopup.get();
    }

    /** The dialog on the screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps row N of the list on the screen. */
    public static void tapRow(int position) {
        AdapterView<?> list = (AdapterView<?>) find(currentScreen(), "events_list");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** Turns the phone to landscape or portrait; the popup handles the change itself. */
    public static void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        if (sPopup != null) {
            sPopup.configurationChange(app().getResources().getConfiguration());
        }
    }

    static View currentScreen() {
        if (dialog() != null) {
            return dialog().getWindow().getDecorView();
        }
        if (sCurrentWidget == -1) {
            throw new IllegalStateException("nothing on the screen");
        }
        return widgetView(sCurrentWidget);
    }

    /** The calendar app's preferences, which the widgets and the popup read. */
    public static Context calendarApp() {
        try {
            return app().createPackageContext(CALENDAR_PACKAGE, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires every alarm set, as the clock reaching them does. */
    public static void midnight() throws PendingIntent.CanceledException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Every scheduled alarm fires at once, whatever its trigger time, and the clock does not
        // move; the system fires an alarm only when its time is reached.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
    }

    // ---- input for the stand-ins ----

    public static long parseTime(String text, boolean utc) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(text.contains("T") ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd");
            format.setLenient(false);
            format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            return format.parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    /** A calendar event; a date without a time makes an all-day event through the end date. */
    public static Uri addEvent(String start, String end, String title, String description) {
        boolean allDay = !start.contains("T");
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("allDay", allDay ? 1 : 0);
        values.put("dtstart", parseTime(start, allDay));
        values.put("dtend", parseTime(end, allDay) + (allDay ? 24 * 3600 * 1000L : 0));
        return app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** A contact with one event row: type 3 birthday, 1 anniversary; lunar 0 solar, 1 lunar, 2 leap. */
    public static long addContactEvent(String name, String date, int type, int lunar) {
        Uri raw = app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", ContentUris.parseId(raw));
        values.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put("data1", name);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.put("mimetype", lunar == 0 ? ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                : "vnd.almero.cursor.item/lunar_event");
        values.put("data1", date);
        values.put("data2", type);
        values.put("data14", lunar);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        return ContentUris.parseId(raw);
    }

    public static void addTodo(String due, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("due", parseTime(due, false) + 12 * 3600 * 1000L);
        app().getContentResolver().insert(Uri.parse("content://" + SkyTodoProviderStandIn.AUTHORITY + "/tasks"), values);
    }

    // ---- commands ----

    private static boolean command(String[] w, String line) throws Exception {
        String rest = w.length > 1 ? line.substring(line.indexOf(w[1])) : "";
        switch (w[0]) {
            case "shot":
                shot(currentScreen(), w[1]);
                return true;
            case "event": {
                String[] parts = line.split("\\s+", 4);
                String[] text = parts[3].split("\\|", 2);
                System.out.println("added " + addEvent(parts[1], parts[2], text[0].trim(), text.length > 1 ? text[1].trim() : null));
                return true;
            }
            case "birthday":
            case "anniversary": {
                int lunar = w.length > 3 ? Arrays.asList("solar", "lunar", "leap").indexOf(w[3]) : 0;
                if (lunar < 0) {
                    throw new IllegalArgumentException("solar, lunar or leap");
                }
                System.out.println("added contact " + addContactEvent(w[1], w[2], w[0].equals("birthday") ? 3 : 1, lunar));
                return true;
            }
            case "todo":
                addTodo(w[1], rest.substring(w[1].length()).trim());
                return true;
            case "pref":
                return pref(w[1], w[2]);
            case "date":
                app().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
                return true;
            case "time":
                app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
                return true;
            case "timezone":
                TimeZone.setDefault(TimeZone.getTimeZone(w[1]));
                app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", w[1]));
                return true;
            case "contacts-changed":
                app().sendBroadcast(new Intent(CONTACT_UPDATE));
                return true;
            case "midnight":
                midnight();
                return true;
            default:
                return "widget".equals(sProgram) ? widgetCommand(w)
                        : "contacts".equals(sProgram) ? ContactsCommands.command(w, line)
                        : "aot".equals(sProgram) && AotCommands.command(w, rest);
        }
    }

    /** Sets a preference as the `pref` command does: month_view_format, display_contact_event, display_todo. */
    public static boolean pref(String key, String value) {
        if (key.equals("month_view_format")) {
            calendarApp().getSharedPreferences("com.android.calendar_preferences", 0).edit()
                    .putString("preferences_month_view_format", value.equals("text") ? "0" : "1").commit();
        } else if (key.equals("display_contact_event")) {
            calendarApp().getSharedPreferences("com.android.calendar_preferences", 0).edit()
                    .putBoolean("preferences_display_contact_event", value.equals("on")).commit();
        } else if (key.equals("display_todo")) {
            Utils.getInstance().getSharedPreferences(app()).edit()
                    .putBoolean("preferences_display_todo", value.equals("on")).commit();
        } else {
            return false;
        }
        return true;
    }

    private static boolean widgetCommand(String[] w) {
        switch (w[0]) {
            case "add": {
                // add [lockscreen] big|small
                boolean lockscreen = w.length > 1 && w[1].equals("lockscreen");
                boolean big = !"small".equals(w.length > (lockscreen ? 2 : 1) ? w[lockscreen ? 2 : 1] : "big");
                int id = lockscreen
                        ? addWidget(MonthCalendarLockscreenWidgetProvider.class, big ? 290 : 150, big ? 290 : 150)
                        : addWidget(MonthCalendarWidgetProvider.class, big ? 250 : 150, big ? 250 : 150);
                System.out.println("widget " + id + " placed");
                return true;
            }
            case "resize":
                resizeWidget(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                return true;
            case "remove":
                removeWidget(Integer.parseInt(w[1]));
                return true;
            case "show":
                if (!sWidgets.containsKey(Integer.parseInt(w[1]))) {
                    throw new IllegalArgumentException("no widget " + w[1]);
                }
                sCurrentWidget = Integer.parseInt(w[1]);
                return true;
            case "tap":
                if (w[1].equals("row")) {
                    tapRow(Integer.parseInt(w[2]));
                } else {
                    tap(w[1]);
                }
                return true;
            case "model":
                // the device's model, which the calendar app reads for its holidays, month names and colours
                org.robolectric.shadows.ShadowBuild.setModel(w[1]);
                return true;
            case "popup":
                openPopup(w.length > 1 ? Long.valueOf(parseTime(w[1], false)) : null);
                return true;
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else if (sPopup != null) {
                    sPopup.get().onBackPressed();
                }
                return true;
            case "rotate":
                rotate(w[1].equals("landscape"));
                return true;
            case "theme": {
                // theme ID TARGET [all] [bg1=#AARRGGBB] [text1=..] [text2=..] [outline1=..] [theme=white|black]
                Intent intent = new Intent(MyWidgetManager.ACTION_MYWIDGET_UPDATE)
                        .putExtra("widget_id", Integer.parseInt(w[1]))
                        .putExtra("update_target", Integer.parseInt(w[2]));
                for (int i = 3; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    if (kv[0].equals("all")) {
                        intent.putExtra("applyall", true);
                    } else if (kv[0].equals("theme")) {
                        intent.putExtra("theme", kv[1]);
                    } else {
                        intent.putExtra(kv[0], Color.parseColor(kv[1]));
                    }
                }
                app().sendBroadcast(intent);
                return true;
            }
            default:
                return false;
        }
    }

    // ---- the screen ----

    /** What the current screen shows: each widget's views with id names, texts and images. */
    public static String screen() {
        if (dialog() != null) {
            StringBuilder out = new StringBuilder("-- dialog\n");
            print(dialog().getWindow().getDecorView(), out);
            return out.toString();
        }
        if (sCurrentWidget == -1) {
            return "(home screen: no widget)\n";
        }
        StringBuilder out = new StringBuilder();
        boolean lockscreen = sWidgets.get(sCurrentWidget) == MonthCalendarLockscreenWidgetProvider.class;
        out.append(lockscreen ? "-- lockscreen widget " : "-- home-screen widget ").append(sCurrentWidget).append('\n');
        View root = widgetView(sCurrentWidget);
        if (root == null) {
            return out.append("(not drawn)\n").toString();
        }
        print(root, out);
        return out.toString();
    }

    /** The views of that root: id names, texts with their colour, images, taps. */
    public static String describeViews(View root) {
        StringBuilder out = new StringBuilder();
        print(root, out);
        return out.toString();
    }

    private static String name(View view) {
        if (view.getId() == View.NO_ID || (view.getId() & 0xff000000) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The views worth naming on one line: texts with their colour, images, taps
    private static void items(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = name(view);
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                line.append(name == null ? "" : name + " ").append('"').append(text).append('"')
                        .append(String.format(" #%08x", ((TextView) view).getCurrentTextColor())).append("  ");
            }
        } else if (view instanceof ImageView && name != null && ((ImageView) view).getDrawable() != null
                || name != null && !(view instanceof ImageView) && !(view instanceof ViewGroup)) {
            line.append('[').append(name).append("]  ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                items(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            out.append(name(view)).append(": ").append(list.getCount()).append(" rows, height ")
                    .append(view.getLayoutParams().height).append('\n');
            for (int i = 0; i < list.getCount(); i++) {
                StringBuilder line = new StringBuilder();
                items(list.getAdapter().getView(i, null, (ViewGroup) view), line);
                out.append("  row ").append(i).append(" (tap): ").append(line.toString().trim()).append('\n');
            }
            return;
        }
        boolean row = view instanceof ViewGroup && (name(view) != null || view.hasOnClickListeners())
                && !hasNamedGroup((ViewGroup) view);
        if (row || !(view instanceof ViewGroup)) {
            StringBuilder line = new StringBuilder();
            items(view, line);
            if (line.length() > 0 || view.hasOnClickListeners()) {
                String name = name(view);
                if (row && name != null) {
                    line.insert(0, name + (view.hasOnClickListeners() ? " (tap): " : ": "));
                } else if (view.hasOnClickListeners()) {
                    line.append("(tap)");
                }
                out.append(line.toString().trim()).append('\n');
            }
            return;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static boolean hasNamedGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup && (name(child) != null && ((ViewGroup) child).getChildCount() > 0
                    || hasNamedGroup((ViewGroup) child))) {
                return true;
            }
        }
        return false;
    }

    /** Draws the view into a PNG file. */
    public static void shot(View view, String file) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 520;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("shot " + file + " " + width + "x" + height);
    }
}
