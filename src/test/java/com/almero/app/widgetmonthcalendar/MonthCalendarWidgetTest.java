package com.almero.app.widgetmonthcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.almero.phone.LauncherAppWidgetManager;
import com.almero.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * LauncherAppWidgetManager serves as a shadow so that Phone can place, resize and remove widgets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LauncherAppWidgetManager.class }, qualifiers = Phone.SCREEN)
public class MonthCalendarWidgetTest {
    // Id of the widget placed last; view, text and the other lookup helpers read from it, so tests
    // that place two widgets reassign it before checking each one.
    private int mWidget;

    @Before
    public void setUp() {
        Phone.boot();
        // the services' month and focus outlive a session's services
        for (Class<?> service : new Class<?>[] { MonthCalendarWidgetUpdateService.class,
                MonthCalendarLockscreenWidgetUpdateService.class }) {
            // 0 is the current month; without this reset, one test's arrow taps would carry into
            // the next.
            ReflectionHelpers.setStaticField(service, "sMonthMove", 0);
            // Every test starts from -1, the value under which
            // placingDrawsTheCurrentMonthWithTodayMarked expects today to be focused.
            ReflectionHelpers.setStaticField(service, "sPosition", -1);
        }
    }

    /** Makes the widget open on that month, as if moved there with the arrows. */
    private static void openOn(Class<?> service, int year, int month) {
        // The offset counts whole months from now; Calendar.MONTH is zero-based, hence month - 1.
        // If now is March 2025 (MONTH 2) and the target is September 2024, it is (2024-2025)*12 +
        // 9 - 1 - 2 = -6.
        Calendar now = Calendar.getInstance();
        ReflectionHelpers.setStaticField(service, "sMonthMove",
                (year - now.get(Calendar.YEAR)) * 12 + month - 1 - now.get(Calendar.MONTH));
    }

    private static void openOn(int year, int month) {
        openOn(MonthCalendarWidgetUpdateService.class, year, month);
    }

    private String place(boolean big) {
        // 250 by 250 dp for the big layout, 150 by 150 for the small one.
        return place(MonthCalendarWidgetProvider.class, big ? 250 : 150, big ? 250 : 150);
    }

    private String place(Class<? extends android.appwidget.AppWidgetProvider> provider, int widthDp, int heightDp) {
        mWidget = Phone.addWidget(provider, widthDp, heightDp);
        // pump runs pending work and returns its log, which tests search for service and activity
        // lines.
        return Phone.pump();
    }

    private void redraw() {
        // The broadcast the lockscreen tests use to force a redraw as if contacts had changed.
        Phone.app().sendBroadcast(new Intent("com.android.calendar.APPWIDGET_UPDATE_CONTACT"));
        Phone.pump();
    }

    private int color(String cell) {
        // The colour of the day number inside a cell, used to check Sunday, Saturday and holiday
        // colours.
        return ((TextView) Phone.find(view(cell), "daytext")).getCurrentTextColor();
    }

    private View view(String idName) {
        return Phone.find(Phone.widgetView(mWidget), idName);
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** The cell id name of that day of the month shown. */
    private String cell(int year, int month, int day) {
        // clear zeroes the time fields so only the date decides the weekday. With DAY_OF_WEEK
        // Sunday = 1, September 2024 starts on a Sunday, so day 5 is day_5; November 2024 starts
        // on a Friday (6), so day 17 is day_22.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return "day_" + (cal.get(Calendar.DAY_OF_WEEK) - 1 + day);
    }

    private String cellText(String cell, String idName) {
        View found = Phone.find(view(cell), idName);
        // null means absent or hidden, while "" means shown but empty; tests assert both cases.
        return found == null || found.getVisibility() != View.VISIBLE ? null : ((TextView) found).getText().toString();
    }

    private boolean shows(String cell, String idName) {
        View found = Phone.find(view(cell), idName);
        return found != null && found.getVisibility() == View.VISIBLE;
    }

    private String tap(String idName) {
        Phone.tap(idName);
        return Phone.pump();
    }

    /** As an app for Android 7 and later, which may no longer open preferences for every app to read. */
    private static void targetNougat() {
        Phone.app().getApplicationInfo().targetSdkVersion = android.os.Build.VERSION_CODES.N;
    }

    private void setViewFormat(String value) {
        // Written into the calendar app's own preferences. The tests use "0" for text mode, which
        // shows titles, and "1" for dot mode, which shows marks.
        Phone.calendarApp().getSharedPreferences("com.android.calendar_preferences", 0).edit()
                .putString("preferences_month_view_format", value).commit();
    }

    @Test
    public void placingDrawsTheCurrentMonthWithTodayMarked() {
        // The log must show that placing started the update service.
        assertTrue(place(true).contains("MonthCalendarWidgetUpdateService"));
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, today = now.get(Calendar.DAY_OF_MONTH);
        assertEquals(String.valueOf(year), text("year"));
        // The month label is zero-padded here, unlike the single-digit label the Verizon model
        // test expects.
        assertEquals(String.format("%02d", month), text("month"));
        assertEquals("SUN", text("week_of_day_0"));
        assertEquals("SAT", text("week_of_day_6"));
        String todayCell = cell(year, month, today);
        assertEquals(String.valueOf(today), cellText(todayCell, "daytext"));
        // today is the focused day at first: text mode draws the focus marker on it
        assertTrue(shows(todayCell, "month_focus_text"));
        assertEquals(String.valueOf(today), text("day"));
    }

    @Test
    public void textModeShowsTitlesStickerAndCountAndDotModeShowsMarks() {
        // The fourth argument given to Dentist is what later makes the sticker view show in its
        // cell.
        Phone.addEvent("2024-09-05T10:00", "2024-09-05T11:00", "Dentist", "teeth (cake)");
        Phone.addEvent("2024-09-05T12:00", "2024-09-05T13:00", "Lunch", null);
        Phone.addEvent("2024-09-10T12:00", "2024-09-10T13:00", "Gym", null);
        openOn(2024, 9);
        setViewFormat("0");
        place(true);
        assertEquals("Dentist", cellText(cell(2024, 9, 5), "texttype_text1_title"));
        // Two entries fall on the 5th: the first title is shown and the other one is counted as
        // "+1".
        assertEquals("+1", cellText(cell(2024, 9, 5), "texttype_text_title_count"));
        assertTrue(shows(cell(2024, 9, 5), "sticker"));
        assertEquals("Gym", cellText(cell(2024, 9, 10), "texttype_text1_title"));
        // No event is added on the 17th, so this title comes from the widget's own holiday data.
        assertEquals("Chuseok", cellText(cell(2024, 9, 17), "texttype_text1_title"));
        // Sunday, Saturday and holiday numbers take their colours
        Context context = Phone.app();
        // September 1, 2024 is a Sunday and September 7 a Saturday.
        assertEquals(context.getResources().getColor(R.color.sunday), color(cell(2024, 9, 1)));
        assertEquals(context.getResources().getColor(R.color.saturday), color(cell(2024, 9, 7)));
        assertEquals(context.getResources().getColor(R.color.holiday), color(cell(2024, 9, 17)));
    }

    @Test
    public void textModeShowsEachDaysOwnEntriesAndContactsOnlyWhenTheCalendarShowsThem() {
        Phone.addEvent("2024-11-15T10:00", "2024-11-15T11:00", "Dentist", "teeth (cake)");
        for (String title : new String[] { "Meeting", "Gym", "Dinner" }) {
            Phone.addEvent("2024-11-15T14:00", "2024-11-15T15:00", title, null);
        }
        // All-day from the 21st through the 23rd; the assertions below show it drawn on the 23rd
        // but not on the 24th.
        Phone.addEvent("2024-11-21", "2024-11-23", "Trip", null);
        Phone.addEvent("2024-11-21T12:00", "2024-11-21T13:00", "Lunch", null);
        Phone.addEvent("2024-11-22T10:00", "2024-11-22T11:00", "Show", "tickets (cake)");
        Phone.addContactEvent("Kim", "1990-11-17", 3, 0);
        Phone.addContactEvent("Lee", "2000-11-03", 1, 0);
        Phone.addTodo("2024-11-08", "Buy milk");
        Phone.pref("display_todo", "on");
        openOn(2024, 11);
        setViewFormat("0");
        place(true);
        // Contact days show a visible but empty title, not null, while contact events are off.
        assertEquals("", cellText(cell(2024, 11, 17), "texttype_text1_title"));
        assertEquals("", cellText(cell(2024, 11, 3), "texttype_text1_title"));
        assertEquals("Buy milk", cellText(cell(2024, 11, 8), "texttype_text1_title"));
        // an all-day entry ends on its last day
        assertEquals("Trip", cellText(cell(2024, 11, 23), "texttype_text1_title"));
        assertEquals("", cellText(cell(2024, 11, 24), "texttype_text1_title"));
        // a day that a longer entry covers also shows its own entries
        assertEquals("Lunch", cellText(cell(2024, 11, 21), "texttype_text2_title"));
        assertEquals("Show", cellText(cell(2024, 11, 22), "texttype_text1_title"));
        assertEquals("+1", cellText(cell(2024, 11, 22), "texttype_text_title_count"));

        Phone.pref("display_contact_event", "on");
        // Adding an event makes the widget redraw after the preference change; the entry on the
        // 30th is not checked.
        Phone.addEvent("2024-11-30", "2024-11-30", "Redraw", null);
        Phone.pump();
        assertEquals("Kim", cellText(cell(2024, 11, 17), "texttype_text1_title"));
        assertEquals("Lee", cellText(cell(2024, 11, 3), "texttype_text1_title"));
        // a contact of another day leaves the day's own sticker title alone
        assertEquals("Dentist", cellText(cell(2024, 11, 15), "texttype_text1_title"));
        // The 15th has Dentist plus three other entries, so the count is "+3"; Kim on the 17th is
        // not counted here.
        assertEquals("+3", cellText(cell(2024, 11, 15), "texttype_text_title_count"));
    }

    @Test
    public void verizonModelMarksUsHolidaysAndNamesMonthsWithoutTheZero() {
        // With this model set, the month label drops its leading zero and US holidays are marked.
        ShadowBuild.setModel("ADR910L");
        openOn(2027, 1);
        place(false);
        assertEquals("1", text("month"));
        // Martin Luther King Jr. Day, the third Monday
        assertTrue(shows(cell(2027, 1, 18), "small_normal_event"));
        assertFalse(shows(cell(2027, 1, 11), "small_normal_event"));
    }

    @Test
    public void resizingPicksTheBigOrSmallLayout() {
        targetNougat();
        place(true);
        assertNotNull(view("weekday"));
        // Width goes from 184 to 185 dp while the height also changes, so the test pins only these
        // two sizes: the first drops the weekday view and adds the extra vertical line, the second
        // restores the big layout.
        Phone.resizeWidget(mWidget, 184, 300);
        Phone.pump();
        assertNull(view("weekday"));
        assertNotNull(view("table_line_vertical_extra_1"));
        Phone.resizeWidget(mWidget, 185, 206);
        Phone.pump();
        assertNotNull(view("weekday"));
    }

    @Test
    public void arrowsMoveAMonthWithin1970To2036() {
        openOn(2024, 9);
        place(true);
        tap("prev_button");
        assertEquals("2024", text("year"));
        assertEquals("08", text("month"));
        tap("next_button");
        tap("next_button");
        assertEquals("10", text("month"));

        // openOn only changes the static field; the event added next makes the widget redraw on
        // December 2036.
        openOn(2036, 12);
        Phone.addEvent("2036-12-01", "2036-12-01", "Redraw", null);
        Phone.pump();
        assertEquals("2036", text("year"));
        // At the last supported month the next arrow leaves year and month unchanged.
        tap("next_button");
        assertEquals("2036", text("year"));
        assertEquals("12", text("month"));
    }

    @Test
    public void tappingADayMovesTheFocusAndOpensTheDayViewWhenItHasEntries() {
        Phone.addEvent("2024-09-10T12:00", "2024-09-10T13:00", "Gym", null);
        openOn(2024, 9);
        setViewFormat("1");
        place(true);
        // A day with no entries only moves the focus and starts no activity.
        String log = tap(cell(2024, 9, 12));
        assertFalse(log.contains("activity started"));
        assertTrue(shows(cell(2024, 9, 10), "big_normal_event"));
        assertFalse(shows(cell(2024, 9, 11), "big_normal_event"));
        assertEquals("12", text("day"));
        // September 12, 2024 is a Thursday.
        assertEquals("THU", text("weekday"));
        assertTrue(shows(cell(2024, 9, 12), "month_focus_dot"));

        // A day that has entries opens the calendar's day view and also takes the focus.
        log = tap(cell(2024, 9, 10));
        assertTrue(log, log.contains("activity started: act=android.intent.action.VIEW"
                + " cmp=com.android.calendar/.AllInOneActivity"));
        assertTrue(log.contains("extras={VIEW=DAY}"));
        assertEquals("10", text("day"));
    }

    @Test
    public void labelCalendarAreaAndPlusOpenTheCalendar() {
        openOn(2024, 9);
        place(true);
        // Focusing the 12th first lets the plus button's begin time be checked against that day.
        tap(cell(2024, 9, 12));
        String log = tap("year_month_label_area");
        assertTrue(log, log.contains("cmp=com.android.calendar/.AllInOneActivity") && log.contains("VIEW=MONTH"));
        log = tap("plus_button");
        assertTrue(log, log.contains("cmp=com.android.calendar/.EditEventActivity"));
        // Pulls the digits after beginTime= out of the multi-line log.
        long begin = Long.parseLong(log.replaceAll("(?s).*beginTime=(\\d+).*", "$1"));
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(begin);
        assertEquals(12, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.SEPTEMBER, when.get(Calendar.MONTH));

        // At 150 by 150 the small layout is drawn, and its whole calendar_area is the tap target.
        Phone.resizeWidget(mWidget, 150, 150);
        Phone.pump();
        log = tap("calendar_area");
        assertTrue(log, log.contains("cmp=com.android.calendar/.AllInOneActivity") && log.contains("VIEW=MONTH"));
    }

    @Test
    public void dateChangesAlarmAndCalendarChangesRedraw() throws Exception {
        setViewFormat("0");
        place(true);
        Calendar now = Calendar.getInstance();
        // Moving to the next month and then sending DATE_CHANGED must bring the widget back to the
        // current month; TIMEZONE_CHANGED and the midnight alarm are checked the same way below.
        tap("next_button");
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        Phone.pump();
        assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), text("month"));

        tap("next_button");
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Phone.pump();
        assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), text("month"));

        // the midnight alarm the service sets redraws on the current month
        tap("next_button");
        android.app.AlarmManager alarms = (android.app.AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(org.robolectric.Shadows.shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // The alarm the service scheduled fires at hour 0 in the local zone.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
        Phone.midnight();
        Phone.pump();
        assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), text("month"));

        // a new event shows at once
        int day = now.get(Calendar.DAY_OF_MONTH);
        String date = String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day);
        Phone.addEvent(date + "T10:00", date + "T11:00", "Fresh", null);
        // The new event is drawn after a pump, with no explicit redraw call.
        Phone.pump();
        assertEquals("Fresh", cellText(cell(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day), "texttype_text1_title"));
    }

    @Test
    public void themeBroadcastRecoloursOneWidgetOrAll() {
        place(true);
        int first = mWidget;
        place(false);
        int second = mWidget;
        // The update is sent for the first widget only, with update_target 3 and a text1 colour;
        // the second widget keeps white year text.
        Phone.app().sendBroadcast(new Intent(MyWidgetManager.ACTION_MYWIDGET_UPDATE)
                .putExtra("widget_id", first).putExtra("update_target", 3)
                .putExtra("text1", 0xff00ff00).putExtra("theme", "black"));
        Phone.pump();
        mWidget = first;
        assertEquals(0xff00ff00, ((TextView) view("year")).getCurrentTextColor());
        mWidget = second;
        assertEquals(0xffffffff, ((TextView) view("year")).getCurrentTextColor());

        // With applyall set, the colour reaches every widget: mWidget is still the second one, and
        // it turns blue.
        Phone.app().sendBroadcast(new Intent(MyWidgetManager.ACTION_MYWIDGET_UPDATE)
                .putExtra("widget_id", first).putExtra("update_target", 3).putExtra("applyall", true)
                .putExtra("text1", 0xff0000ff).putExtra("theme", "white"));
        Phone.pump();
        assertEquals(0xff0000ff, ((TextView) view("year")).getCurrentTextColor());
    }

    @Test
    public void removingClearsTheLayoutTypeAndTheLastStopsTheService() {
        place(true);
        int first = mWidget;
        place(false);
        android.content.SharedPreferences prefs = Phone.app().getSharedPreferences(
                "com.almero.app.widgetmonthcalendar_preferences", Context.MODE_PRIVATE);
        // Placing the big widget stored layout type 0 under its id.
        assertEquals(0, prefs.getInt("layoutType_" + first, -1));
        Phone.removeWidget(first);
        // Removing one widget while another remains keeps the service running and deletes only
        // that widget's key.
        assertFalse(Phone.pump().contains("service stopped"));
        assertFalse(prefs.contains("layoutType_" + first));
        Phone.removeWidget(mWidget);
        assertTrue(Phone.pump().contains("service stopped"));
    }

    // ---- the lockscreen widget ----

    @Test
    public void lockscreenPlacingDrawsTheMonthWithItsColoursAndEntries() {
        Phone.addEvent("2024-09-05T10:00", "2024-09-05T11:00", "Dentist", "teeth (cake)");
        Phone.addEvent("2024-09-09", "2024-09-11", "Trip", null);
        Phone.addEvent("2024-09-09T12:00", "2024-09-09T13:00", "Lunch", null);
        Phone.addEvent("2024-09-10T10:00", "2024-09-10T11:00", "Show", "tickets (cake)");
        setViewFormat("0");
        // Placed before openOn, so the first draw is on the current month; the openOn and event
        // below then redraw it on September 2024.
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        Calendar now = Calendar.getInstance();
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), text("year"));
        String todayCell = cell(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(shows(todayCell, "month_focus_text"));

        openOn(MonthCalendarLockscreenWidgetUpdateService.class, 2024, 9);
        Phone.addEvent("2024-09-30", "2024-09-30", "Redraw", null);
        Phone.pump();
        assertEquals("09", text("month"));
        assertEquals("Dentist", cellText(cell(2024, 9, 5), "texttype_text1_title"));
        assertTrue(shows(cell(2024, 9, 5), "sticker"));
        assertEquals("Lunch", cellText(cell(2024, 9, 9), "texttype_text2_title"));
        assertEquals("Show", cellText(cell(2024, 9, 10), "texttype_text1_title"));
        Context context = Phone.app();
        assertEquals(context.getResources().getColor(R.color.sunday_lockscreen), color(cell(2024, 9, 1)));
        assertEquals(context.getResources().getColor(R.color.saturday_lockscreen), color(cell(2024, 9, 7)));
        // The lockscreen variant uses its own colour set, and here its holiday colour is checked
        // on the 16th.
        assertEquals(context.getResources().getColor(R.color.holiday_lockscreen), color(cell(2024, 9, 16)));
    }

    @Test
    public void lockscreenSizeInCellsPicksTheLayout() {
        targetNougat();
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        assertNotNull(view("plus_button"));
        // 3 x 4 cells keeps the big layout, 3 x 3 and 4 x 3 take the small one
        Phone.resizeWidget(mWidget, 200, 260);
        Phone.pump();
        assertNotNull(view("plus_button"));
        Phone.resizeWidget(mWidget, 200, 200);
        Phone.pump();
        assertNull(view("plus_button"));
        Phone.resizeWidget(mWidget, 260, 200);
        Phone.pump();
        assertNull(view("plus_button"));
        // 200 by 330 brings the big layout back.
        Phone.resizeWidget(mWidget, 200, 330);
        Phone.pump();
        assertNotNull(view("plus_button"));
    }

    @Test
    public void lockscreenArrowsStopAt1970() {
        openOn(MonthCalendarLockscreenWidgetUpdateService.class, 1970, 2);
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        // The arrow's log names the lockscreen previous-month action; from February 1970 it
        // reaches January, and a further tap stays there.
        assertTrue(tap("prev_button").contains("PREV_MONTH-Lockscreen"));
        assertEquals("1970", text("year"));
        assertEquals("01", text("month"));
        tap("prev_button");
        assertEquals("01", text("month"));
        tap("next_button");
        assertEquals("02", text("month"));
    }

    @Test
    public void lockscreenDayTapMovesTheFocusAndOpensTheDayViewInTextMode() {
        Phone.addEvent("2024-09-05T10:00", "2024-09-05T11:00", "Dentist", null);
        openOn(MonthCalendarLockscreenWidgetUpdateService.class, 2024, 9);
        setViewFormat("0");
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        String log = tap(cell(2024, 9, 12));
        // substring(4) drops "day_", so the focus action carries the cell index.
        assertTrue(log.contains("FOCUS" + cell(2024, 9, 12).substring(4) + "-Lockscreen"));
        assertFalse(log.contains("activity started"));
        assertEquals("12", text("day"));
        log = tap(cell(2024, 9, 5));
        assertTrue(log, log.contains("cmp=com.android.calendar/.AllInOneActivity") && log.contains("VIEW=DAY"));
    }

    @Test
    public void lockscreenLabelPlusAndCalendarAreaOpenTheCalendar() {
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        assertTrue(tap("year_month_label_area").contains("VIEW=MONTH"));
        assertTrue(tap("plus_button").contains("cmp=com.android.calendar/.EditEventActivity"));
        Phone.resizeWidget(mWidget, 150, 150);
        Phone.pump();
        assertTrue(tap("calendar_area").contains("VIEW=MONTH"));
    }

    @Test
    public void lockscreenRedrawsOnTheCurrentMonthAfterDateAlarmAndCalendarChanges() throws Exception {
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        String month = text("month");
        tap("next_button");
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        Phone.pump();
        assertEquals(month, text("month"));
        tap("next_button");
        Phone.midnight();
        Phone.pump();
        assertEquals(month, text("month"));
        Calendar now = Calendar.getInstance();
        String date = String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
        setViewFormat("0");
        Phone.addEvent(date + "T10:00", date + "T11:00", "Fresh", null);
        // Unlike the home-screen test, the new event is checked after the contact-update broadcast
        // rather than after a bare pump.
        redraw();
        assertEquals("Fresh", cellText(cell(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), "texttype_text1_title"));
        // a contact update keeps the month moved to and its focus
        tap("next_button");
        String moved = text("month");
        String focus = text("day");
        redraw();
        assertEquals(moved, text("month"));
        assertEquals(focus, text("day"));
    }

    @Test
    public void disablingTheLastLockscreenWidgetStopsItsService() {
        place(MonthCalendarLockscreenWidgetProvider.class, 290, 290);
        place(true);
        // Id 1 is taken to be the lockscreen widget, the first one placed; removing it must stop
        // only the lockscreen service.
        Phone.removeWidget(1);
        String log = Phone.pump();
        assertTrue(log, log.contains("service stopped: com.almero.app.widgetmonthcalendar/.MonthCalendarLockscreenWidgetUpdateService"));
        assertFalse(log.contains(".MonthCalendarWidgetUpdateService"));
    }
}
