/*
 * Exercises the contact helper on a freshly booted phone: account listing, contact insert and read
 * back, versioned updates, deletion, groups, speed dials, group ringtones and LED colours, the
 * growing-image level, and lunar birthdays on the month calendar. Each test starts from a new boot
 * with one Google and one Exchange account. It writes through the helper and checks the result
 * through the helper itself, the content resolver or the provider-level helper. Several tests
 * depend on order: a contact must be read back to learn its items' row ids before a speed dial or
 * an update can refer to them.
 */
package com.almero.provider.skycontacts.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.almero.phone.ContactsCommands;
import com.almero.phone.LedProviderStandIn;
import com.almero.phone.Phone;
import com.almero.provider.skycontacts.ContactEntry;
import com.almero.provider.skycontacts.GroupEntry;
import com.almero.provider.skycontacts.SpeedDialEntry;
import com.almero.util.CalendarUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactManageHelperImplTest {
    /**
     * Helper under test; it is built in setUp for each test and rebuilt once more inside the group
     * test.
     */
    private ContactManageHelperImpl mHelper;
    private ContentResolver mResolver;
    /**
     * The two accounts every test can write into; both are among the accounts queryAccount is
     * expected to list.
     */
    private Account mGoogle;
    private Account mExchange;

    @Before
    public void setUp() {
        // The phone is booted first so that the accounts and the helper are created against the
        // fresh application.
        Phone.boot();
        // The false flag matters for queryAccount: among other account types, only the com.example
        // account, added with true in the account test, is listed.
        mGoogle = ContactsCommands.addAccount("kim@gmail.com", "com.google", false);
        mExchange = ContactsCommands.addAccount("me@corp.com", "com.android.exchange", false);
        mHelper = new ContactManageHelperImpl(Phone.app());
        mResolver = Phone.app().getContentResolver();
    }

    /**
     * Builds an unsaved contact, with id 0 for the entry and for each item; the phone is skipped
     * when null so tests can make name-only contacts.
     */
    private ContactEntry newContact(Account account, String name, String phone) {
        ContactEntry contact = new ContactEntryImpl(account, 0);
        contact.addName(new ContactEntry.NameEntry(0, name));
        if (phone != null) {
            contact.addPhoneNumber(new ContactEntry.PhoneEntry(0, phone));
        }
        return contact;
    }

    /**
     * Returns the new contact id parsed from the helper's Uri; a test that expects insertContact
     * to refuse calls it directly instead.
     */
    private long insert(ContactEntry contact) {
        return ContentUris.parseId(mHelper.insertContact(contact));
    }

    private static ContactEntry.EditEntry find(List<ContactEntry.EditEntry> items, String mimeType) {
        for (ContactEntry.EditEntry item : items) {
            if (mimeType.equals(item.mMimeType)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void queryAccountListsGoogleExchangeAndUploadingAdaptersEachAccountOnce() {
        Account google2 = ContactsCommands.addAccount("kim2@gmail.com", "com.google", false);
        ContactsCommands.addAccount("other@x.com", "com.example", true);
        ContactsCommands.addAccount("quiet@x.com", "com.quiet", false);
        ArrayList<Account> accounts = mHelper.queryAccount();
        // Four accounts are expected: two Google, one Exchange and the com.example one added with
        // the flag set, while com.quiet, added without it, is left out.
        assertEquals(4, accounts.size());
        assertTrue(accounts.contains(mGoogle));
        assertTrue(accounts.contains(google2));
        assertTrue(accounts.contains(mExchange));
        assertTrue(accounts.contains(new Account("other@x.com", "com.example")));

        // a phone with no contacts sync adapter
        Phone.boot();
        assertEquals(0, mHelper.queryAccount().size());
    }

    @Test
    public void insertedContactReadsBackWithEveryKind() {
        // Fills one contact with every item kind the helper writes, so that a single read back
        // checks each of them.
        ContactEntry contact = newContact(mGoogle, "Kim Minsu", "010-1234-5678");
        contact.addNickName(new ContactEntry.NickNameEntry(0, "Min"));
        contact.addEmail(new ContactEntry.EmailEntry(0, "kim@example.com"));
        // The last argument is the date type: 1 here is expected back under the lunar mime type,
        // and 0 on the next line under the standard event type.
        contact.addAnniversary(new ContactEntry.AnniversaryEntry(0, Event.TYPE_BIRTHDAY, "1985-08-01", 1));
        contact.addAnniversary(new ContactEntry.AnniversaryEntry(0, Event.TYPE_ANNIVERSARY, "2010-05-05", 0));
        contact.addBlog(new ContactEntry.BlogEntry(0, "http://kim.example"));
        contact.addMemo(new ContactEntry.MemoEntry(0, "Met at school"));
        contact.addPhoto(new ContactEntry.PhotoEntry(0, new byte[] { 1, 2, 3 }));
        contact.addIm(new ContactEntry.ImEntry(0, "kimchat"));
        ContactEntry.PostalEntry postal = new ContactEntry.PostalEntry(0);
        postal.setCity("Seoul");
        contact.addPostal(postal);
        ContactEntry.OrganizationEntry company = new ContactEntry.OrganizationEntry(0);
        company.setCompany("Almero");
        contact.addOrganization(company);
        contact.addTwitter(new ContactEntry.TwitterEntry(0, "@kim"));
        contact.addFacebook(new ContactEntry.FacebookEntry(0, "kimfb"));
        contact.addMe2Day(new ContactEntry.Me2DayEntry(0, "kim2day"));
        contact.addRelation(new ContactEntry.RelationEntry(0, ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND, "Lee"));
        contact.addSipAddress(new ContactEntry.SipAddressEntry(0, "kim@sip.example"));
        // The group is inserted first because a membership item needs the group's row id.
        Uri group = mHelper.insertGroup(new GroupEntryImpl(mGoogle, 0, "Friends"));
        contact.addGroupmembership(new ContactEntry.GroupMembershipEntry(0, ContentUris.parseId(group)));
        long id = insert(contact);

        ContactEntry read = mHelper.getContact(id);
        assertEquals(mGoogle, read.getAccount());
        assertEquals("Kim Minsu", read.getName().mData);
        assertEquals("Min", read.getNickName().mData);
        assertEquals("010-1234-5678", read.getPhoneList().get(0).getNumber());
        assertEquals("kim@example.com", read.getEmailList().get(0).mData);
        assertEquals("http://kim.example", read.getBlogList().get(0).mData);
        assertEquals("Met at school", read.getMemo().getMemo());
        assertEquals(3, read.getPhoto().getPhoto().length);
        assertEquals("kimchat", read.getImList().get(0).mData);
        assertEquals("Seoul", read.getPostalList().get(0).getCity());
        assertEquals("Almero", read.getOrganizationList().get(0).getCompany());
        assertEquals("@kim", read.getTwitter().mData);
        assertEquals("kimfb", read.getFacebook().mData);
        assertEquals("kim2day", read.getMe2Day().mData);
        assertEquals("Lee", read.getRelationList().get(0).mData);
        assertEquals("kim@sip.example", read.getSipAddress().mData);
        // A membership reads back with the group id as its text data.
        assertEquals(String.valueOf(ContentUris.parseId(group)), read.getGroupmembershipList().get(0).mData);
        // Anniversaries come back in the order they were added: index 0 is the lunar birthday and
        // index 1 the plain anniversary.
        ContactEntry.AnniversaryEntry lunar = read.getAnniversaryList().get(0);
        assertEquals("vnd.almero.cursor.item/lunar_event", lunar.mMimeType);
        assertEquals(1, lunar.getDateType());
        assertEquals(Event.CONTENT_ITEM_TYPE, read.getAnniversaryList().get(1).mMimeType);

        // only Google, Exchange or no account can be written; Exchange keeps no relation
        assertNull(mHelper.insertContact(newContact(new Account("x", "com.example"), "X", null)));
        ContactEntry exchange = newContact(mExchange, "Park", null);
        exchange.addRelation(new ContactEntry.RelationEntry(0, ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND, "Lee"));
        // The Exchange contact is still saved, but its relation list reads back null.
        assertNull(mHelper.getContact(insert(exchange)).getRelationList());
    }

    @Test
    public void updateChangesAddsAndRemovesItemsGuardedByTheVersion() {
        ContactEntry contact = newContact(mGoogle, "Kim", "010-1111-2222");
        contact.addEmail(new ContactEntry.EmailEntry(0, "old@example.com"));
        long id = insert(contact);
        // Two copies of the same saved contact: read is edited and saved, while stale keeps the
        // version it was read at.
        ContactEntry read = mHelper.getContact(id);
        ContactEntry stale = mHelper.getContact(id);

        // The phone's row id exists only after the read, and the speed dial in slot 3 is tied to
        // that id.
        long phoneId = read.getPhoneList().get(0).getId();
        assertNotNull(mHelper.insertSpeedDial(3, phoneId));
        read.getPhoneList().get(0).setNumber("010-3333-4444");
        // Marking the item deleted, rather than removing it from the list, is what makes
        // updateContact drop the email row.
        read.getEmailList().get(0).delete();
        read.addEmail(new ContactEntry.EmailEntry(0, "new@example.com"));
        assertTrue(mHelper.updateContact(read));

        // The speed dial number is read back without dashes, so 010-3333-4444 becomes 01033334444.
        ContactEntry after = mHelper.getContact(id);
        assertEquals("010-3333-4444", after.getPhoneList().get(0).getNumber());
        assertEquals(1, after.getEmailList().size());
        assertEquals("new@example.com", after.getEmailList().get(0).mData);
        // the speed dial follows the changed number
        assertEquals("01033334444", mHelper.getSpeedDial(3).getNumber());

        // stale still carries the version from before the first update, so its save is refused and
        // the stored number stays as the first update left it.
        stale.getPhoneList().get(0).setNumber("010-0000-0000");
        assertFalse(mHelper.updateContact(stale));
        assertEquals("010-3333-4444", mHelper.getContact(id).getPhoneList().get(0).getNumber());
    }

    @Test
    public void lunarDateTypeChangeIsSavedAsALunarEvent() {
        ContactEntry contact = newContact(mGoogle, "Kim", null);
        // Added through the two-argument constructor, so it is saved as a plain event; only its
        // date type is changed afterwards.
        contact.addAnniversary(new ContactEntry.AnniversaryEntry(0, "1985-08-01"));
        long id = insert(contact);
        ContactEntry read = mHelper.getContact(id);
        // Changing the date type to 1 on an existing item is enough for the update to rewrite it
        // under the lunar mime type.
        read.getAnniversaryList().get(0).setDateType(1);
        assertTrue(mHelper.updateContact(read));
        assertEquals("vnd.almero.cursor.item/lunar_event", mHelper.getContact(id).getAnniversaryList().get(0).mMimeType);
    }

    @Test
    public void deleteAndWritableContacts() {
        long google = insert(newContact(mGoogle, "Kim", null));
        // A contact with no account; its raw contact is then flagged read only directly through
        // the resolver, using the same id.
        long local = insert(newContact(null, "Lee", null));
        ContentValues readOnly = new ContentValues();
        readOnly.put("raw_contact_is_read_only", 1);
        mResolver.update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, local), readOnly, null, null);
        // Only the Google contact stays writable, so the cursor holds one row whose first column
        // is its id; the test closes the cursor itself.
        Cursor writable = mHelper.getRewritbleContactsId();
        assertEquals(1, writable.getCount());
        writable.moveToFirst();
        assertEquals(google, writable.getLong(0));
        writable.close();
        // A second delete of the same id returns false once the row is gone.
        assertTrue(mHelper.deleteContact(google));
        assertNull(mHelper.getContact(google));
        assertFalse(mHelper.deleteContact(google));
    }

    @Test
    public void groupsAreUniqueInTheirAccountAndSystemGroupsStay() {
        // Group titles must be unique per account: a second Friends in the Google account is
        // refused, while the same title in the Exchange account is accepted.
        Uri friends = mHelper.insertGroup(new GroupEntryImpl(mGoogle, 0, "Friends"));
        assertNotNull(friends);
        assertNull(mHelper.insertGroup(new GroupEntryImpl(mGoogle, 0, "Friends")));
        assertNotNull(mHelper.insertGroup(new GroupEntryImpl(mExchange, 0, "Friends")));
        long id = ContentUris.parseId(friends);

        GroupEntry group = mHelper.getGroup(id);
        group.setGrpName("Buddies");
        assertTrue(mHelper.updateGroup(group));
        assertEquals("Buddies", mHelper.getGroup(id).getGrpName());
        // After the rename the Google account still has one group, and the full list has two: the
        // Google one and the Exchange one.
        assertEquals(1, mHelper.getGroupList(mGoogle).size());
        assertEquals(2, mHelper.getAllGroupList().size());

        // A group with a system_id is written straight through the resolver, bypassing the helper,
        // to check how the helper treats system groups.
        ContentValues system = new ContentValues();
        system.put("title", "My Contacts");
        system.put("account_name", mGoogle.name);
        system.put("account_type", mGoogle.type);
        system.put("system_id", "Contacts");
        long systemId = ContentUris.parseId(mResolver.insert(ContactsContract.Groups.CONTENT_URI, system));
        mHelper = new ContactManageHelperImpl(Phone.app());
        // The system group reads back as not editable and deleteGroup refuses it, while the user
        // group is deleted and then reads back null.
        assertFalse(mHelper.getGroup(systemId).isEditable());
        assertFalse(mHelper.deleteGroup(systemId));
        assertTrue(mHelper.deleteGroup(id));
        assertNull(mHelper.getGroup(id));
    }

    @Test
    public void speedDialTakesAFreeSlotAndFollowsThePhone() {
        long id = insert(newContact(mGoogle, "Kim", "010-1234-5678"));
        ContactEntry read = mHelper.getContact(id);
        long phone = read.getPhoneList().get(0).getId();
        // Slot 2 is free, so the first insert succeeds; a second insert into the same slot returns
        // null.
        assertNotNull(mHelper.insertSpeedDial(2, phone));
        assertNull(mHelper.insertSpeedDial(2, phone));
        SpeedDialEntry dial = mHelper.getSpeedDial(2);
        // The stored number drops the dashes, so 010-1234-5678 reads back as 01012345678, and the
        // entry also records the owning contact id.
        assertEquals("01012345678", dial.getNumber());
        assertEquals(id, dial.getRawContactId());

        SkyContactsImpl sky = new SkyContactsImpl();
        // The provider-level helper sees the same slot: by contact id it reports slot 2, and by
        // slot it reports the number.
        assertEquals(2, sky.getDefaultSpeedDial(mResolver, id));
        assertEquals("01012345678", sky.getSpeedDialNumber(mResolver, 2));

        // A second phone is added and saved first, so that it gets a row id the speed dial can
        // move to.
        read.addPhoneNumber(new ContactEntry.PhoneEntry(0, "02-555-1234"));
        assertTrue(mHelper.updateContact(read));
        long second = mHelper.getContact(id).getPhoneList().get(1).getId();
        // Moving slot 2 to the second phone changes its number to 025551234; after deleteSpeedDial
        // the contact has no slot and getDefaultSpeedDial returns -1.
        assertTrue(mHelper.updateSpeedDial(2, second));
        assertEquals("025551234", mHelper.getSpeedDial(2).getNumber());
        assertTrue(mHelper.deleteSpeedDial(2));
        assertNull(mHelper.getSpeedDial(2));
        assertEquals(-1, sky.getDefaultSpeedDial(mResolver, id));
    }

    @Test
    public void groupRingtoneLedColourAndGrowingImage() {
        long group = ContentUris.parseId(mHelper.insertGroup(new GroupEntryImpl(mGoogle, 0, "Friends")));
        ContactEntry contact = newContact(mGoogle, "Kim", null);
        contact.addGroupmembership(new ContactEntry.GroupMembershipEntry(0, group));
        long id = insert(contact);
        SkyContactsImpl sky = new SkyContactsImpl();
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        // The ringtone is saved on the group; the boolean selects how the id is read, true for a
        // group id and false for a contact id, which reaches the ringtone through the contact's
        // membership.
        assertTrue(sky.saveGroupRingtone(mResolver, group, ringtone));
        assertEquals(ringtone, sky.getGroupRingtone(mResolver, group, true));
        assertEquals(ringtone, sky.getGroupRingtone(mResolver, id, false));
        // Saving null clears the group's ringtone.
        assertTrue(sky.saveGroupRingtone(mResolver, group, null));
        assertNull(sky.getGroupRingtone(mResolver, group, true));

        // The LED row links a colour to the group's content Uri, and getGroupLedColor finds it
        // starting from the contact id.
        ContentValues led = new ContentValues();
        led.put("_COLOR", "#ff00ff");
        led.put("_URI", "content://com.android.contacts/groups/" + group);
        led.put("_GROUP", "group");
        mResolver.insert(Uri.parse("content://" + LedProviderStandIn.AUTHORITY), led);
        assertEquals("#ff00ff", sky.getGroupLedColor(mResolver, id));

        // A contact with no call history is at level 0.
        assertEquals(0, sky.getGrowingImageLevel(mResolver, id));
        // With 100 contacts and a last contact two days ago written into this contact's raw
        // contacts, the level is expected to be 2.
        ContentValues calls = new ContentValues();
        calls.put("times_contacted", 100);
        calls.put("last_time_contacted", System.currentTimeMillis() - 2 * 86400000L);
        mResolver.update(ContactsContract.RawContacts.CONTENT_URI, calls, "contact_id=" + id, null);
        assertEquals(2, sky.getGrowingImageLevel(mResolver, id));
    }

    @Test
    public void lunarBirthdaySavedHereShowsOnTheCalendar() {
        // A local contact with a lunar birthday; the calendar setting for contact events is
        // switched on before the month is checked.
        ContactEntry contact = newContact(null, "Lee", null);
        // lunar 8/1 falls on 2024-09-03
        contact.addAnniversary(new ContactEntry.AnniversaryEntry(0, Event.TYPE_BIRTHDAY, "1985-08-01", 1));
        insert(contact);
        Phone.pref("display_contact_event", "on");
        // One flag per day of the month, index 0 for the first day; checkMonthEvent is expected to
        // set the flag of each day that has an event.
        boolean[] days = new boolean[31];
        CalendarUtil.getInstance().checkMonthEvent(Phone.app(), days, 2024, 9, -1, null, null, null, null,
                com.almero.app.widgetmonthcalendar.R.string.no_title, com.almero.app.widgetmonthcalendar.R.array.holiday_solar_ko,
                com.almero.app.widgetmonthcalendar.R.array.holiday_lunar_ko, com.almero.app.widgetmonthcalendar.R.string.holiday_event,
                0, 0, 0);
        // Index 2 is the third of September, the day the birthday falls on, and the first of the
        // month has no event.
        assertTrue(days[2]);
        assertFalse(days[0]);
    }
}
