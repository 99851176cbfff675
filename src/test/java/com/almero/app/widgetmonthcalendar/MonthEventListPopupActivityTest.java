/*
 * Drives the day popup under Robolectric: each test opens it for a date through Phone.openPopup
 * and then reads the dialog's title views and the events_list rows. setUp turns contact events on,
 * so contact entries appear among the rows. The tests cover the lunar date line, the order of
 * rows, the list height, what tapping a row opens, the ways the popup closes, and how rotation
 * changes the list height.
 */
package com.almero.app.widgetmonthcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class MonthEventListPopupActivityTest {

    @Before
    public void setUp() {
        Phone.boot();
        Phone.pref("display_contact_event", "on");
    }

    private static MonthEventListPopupActivity open(String date) {
        MonthEventListPopupActivity popup = Phone.openPopup(Phone.parseTime(date, false));
        Phone.pump();
        return popup;
    }

    private static String text(String idName) {
        return ((TextView) Phone.find(Phone.dialog().getWindow().getDecorView(), idName)).getText().toString();
    }

    private static ListView list() {
        return (ListView) Phone.find(Phone.dialog().getWindow().getDecorView(), "events_list");
    }

    private static String row(int position) {
        // Passing a null convertView makes the adapter build a fresh row, so rows can be read
        // without being laid out on screen.
        TextView title = (TextView) list().getAdapter().getView(position, null, list()).findViewById(R.id.title);
        return title.getText().toString();
    }

    @Test
    public void openingShowsTheDateLunarLineAndTheDaysEntries() {
        Phone.addEvent("2024-09-17T10:00", "2024-09-17T11:00", "Dentist", "teeth (cake)");
        Phone.addEvent("2024-09-17", "2024-09-17", "Trip", null);
        Phone.addEvent("2024-09-18T10:00", "2024-09-18T11:00", "Tomorrow", null);
        Phone.addContactEvent("Kim", "1990-09-17", 3, 0);
        open("2024-09-17");
        assertTrue(text("title_date"), text("title_date").contains("September 17"));
        assertEquals("Lunar 8.15", text("title_lunar_date"));
        // Four rows in a fixed order: holiday, contact, all-day entry, then timed entry; the entry
        // on the 18th is left out.
        assertEquals(4, list().getCount());
        assertEquals("Chuseok", row(0));
        assertEquals("Kim", row(1));
        assertEquals("Trip", row(2));
        assertEquals("Dentist", row(3));
        android.view.View dentist = list().getAdapter().getView(3, null, list());
        assertTrue(((TextView) dentist.findViewById(R.id.when)).getText().toString().startsWith("10:00"));
        assertEquals(android.view.View.VISIBLE, dentist.findViewById(R.id.location).getVisibility());
        // Four rows at 146 each set the list height.
        assertEquals(4 * 146, list().getLayoutParams().height);
    }

    @Test
    public void lunarLineNamesLeapMonthsAndIsEmptyOutside1970To2036() {
        open("2020-05-23");
        // A date in a lunar leap month is labelled "Leap", and a date past 2036 gets an empty
        // line.
        assertEquals("Leap 4.1", text("title_lunar_date"));
        Phone.dialog().dismiss();
        open("2040-01-10");
        assertEquals("", text("title_lunar_date"));
    }

    @Test
    public void tappingAnEntryOpensItsApp() {
        Phone.addEvent("2024-09-17T10:00", "2024-09-17T11:00", "Dentist", null);
        long contact = Phone.addContactEvent("Kim", "1990-09-17", 3, 0);
        open("2024-09-17");
        // the holiday keeps the popup open
        Phone.tapRow(0);
        String log = Phone.pump();
        assertFalse(log.contains("activity"));
        Phone.tapRow(1);
        log = Phone.pump();
        // The contact row opens a contacts lookup URI built from the returned id and finishes the
        // popup.
        assertTrue(log, log.contains("dat=content://com.android.contacts/contacts/lookup/" + contact + "/" + contact));
        assertTrue(log.contains("activity finished"));

        open("2024-09-17");
        Phone.tapRow(2);
        log = Phone.pump();
        assertTrue(log, log.contains("cmp=com.android.calendar/.AllInOneActivity") && log.contains("VIEW=DETAIL"));

        // a phone without the calendar: the toast
        shadowOf(Phone.app()).checkActivities(true);
        open("2024-09-17");
        Phone.tapRow(2);
        Phone.pump();
        assertEquals(Phone.app().getString(R.string.error_excute_calendar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateTitleCloseButtonAndBackCloseIt() {
        MonthEventListPopupActivity popup = open("2024-09-17");
        Phone.find(Phone.dialog().getWindow().getDecorView(), "title_date").performClick();
        assertTrue(popup.isFinishing());
        popup = open("2024-09-17");
        Phone.find(Phone.dialog().getWindow().getDecorView(), "title_popup_close").performClick();
        assertTrue(popup.isFinishing());
        popup = open("2024-09-17");
        Phone.dialog().onBackPressed();
        Phone.pump();
        assertTrue(popup.isFinishing());
        assertNull(Phone.dialog());

        // an app that leaves the date out: it finishes at once
        assertTrue(Phone.openPopup(null).isFinishing());
        assertTrue(Phone.pump().contains("activity finished"));
        assertNull(Phone.dialog());
    }

    @Test
    public void rotationRecomputesTheListHeight() {
        // Six timed entries on one day, from 8:00 through 13:00.
        for (int hour = 8; hour < 14; hour++) {
            Phone.addEvent("2024-09-20T" + hour + ":00", "2024-09-20T" + hour + ":30", "Meeting " + hour, null);
        }
        open("2024-09-20");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list().getLayoutParams();
        assertEquals(6 * 146, params.height);
        // Six rows give six rows' height upright but only four rows' height in landscape, and
        // rotating back restores six.
        Phone.rotate(true);
        assertEquals(4 * 146, params.height);
        Phone.rotate(false);
        assertEquals(6 * 146, params.height);
    }
}
