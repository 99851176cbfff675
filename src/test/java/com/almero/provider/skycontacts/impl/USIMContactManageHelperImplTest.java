/*
 * Checks the USIM helper and the card-level interface on a booted phone. Contacts and groups are
 * inserted, read, changed and deleted through the helper, while load state, record counts, field
 * lengths and field counts are read through the card interface. The capacity test inserts through
 * the helper and then expects the card's counts to reflect those records, so both sides share one
 * phone book. The last test turns the phone book service off and expects each card call to return
 * its empty value.
 */
package com.almero.provider.skycontacts.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.almero.phone.Phone;
import com.almero.provider.skycontacts.USIMContactEntry;
import com.almero.providers.skyusimcontacts.SkyUSimContacts;
import com.almero.providers.skyusimcontacts.impl.SkyUSimContactsImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USIMContactManageHelperImplTest {
    private USIMContactManageHelperImpl mHelper;
    private SkyUSimContactsImpl mCard;

    @Before
    public void setUp() {
        Phone.boot();
        mHelper = new USIMContactManageHelperImpl(Phone.app());
        mCard = new SkyUSimContactsImpl();
    }

    /**
     * Builds an entry with the given id and name and one phone number per extra argument, in
     * order; id 0 is used for new records.
     */
    private USIMContactEntry contact(int id, String name, String... phones) {
        USIMContactEntry entry = new USIMContactEntryImpl(id, name);
        for (String phone : phones) {
            entry.addPhoneNumber(phone);
        }
        return entry;
    }

    @Test
    public void usimContactsAreWrittenReadChangedAndDeleted() {
        // A contact with no name is refused and yields a null Uri.
        assertNull(mHelper.insertUSIMContact(contact(0, null)));
        USIMContactEntry kim = contact(0, "Kim", "010-1234-5678", "02-555-1234");
        kim.addGroupID("3");
        kim.setEmail("kim@example.com");
        Uri uri = mHelper.insertUSIMContact(kim);
        // The new record number is the Uri's last path segment, and its second segment names the
        // save book.
        int id = Integer.parseInt(uri.getLastPathSegment());
        assertEquals("usimsavebook", uri.getPathSegments().get(1));

        USIMContactEntry read = mHelper.getUSIMContact(id);
        assertEquals("Kim", read.getName());
        assertEquals(Arrays.asList("010-1234-5678", "02-555-1234"), read.getPhoneList());
        assertEquals("3", read.getGroupList().get(0));
        assertEquals("kim@example.com", read.getEmail());

        // only the fields given change
        assertTrue(mHelper.updateUSIMContact(contact(-id, null, "010-9999-0000")));
        read = mHelper.getUSIMContact(id);
        assertEquals("Kim", read.getName());
        assertEquals("010-9999-0000", read.getPhoneList().get(0));
        assertEquals("kim@example.com", read.getEmail());

        assertTrue(mHelper.deleteUSIMContact(id));
        assertNull(mHelper.getUSIMContact(id));
        // A second delete of the removed record returns false.
        assertFalse(mHelper.deleteUSIMContact(id));
    }

    @Test
    public void usimGroupsAreWrittenReadRenamedAndDeleted() {
        Uri uri = mHelper.insertUSIMGroup(new USIMGroupEntryImpl(0, "Family"));
        int id = Integer.parseInt(uri.getLastPathSegment());
        assertEquals("Family", mHelper.getUSIMGroup(id).getName());
        // A group with id 0 is readable even though this test never inserted it.
        assertEquals(0, mHelper.getUSIMGroup(0).getId());
        assertTrue(mHelper.updateUSIMGroup(new USIMGroupEntryImpl(id, "Relatives")));
        assertEquals("Relatives", mHelper.getUSIMGroup(id).getName());
        assertTrue(mHelper.deleteUSIMGroup(id));
        assertNull(mHelper.getUSIMGroup(id));
    }

    @Test
    public void loadStateGoesThroughThePhoneBookService() {
        // A fresh boot starts with no load; each state set through the card interface is read
        // back, and the load-check Uri returns the same state.
        assertEquals(SkyUSimContacts.USIM_LOAD_NONE, mCard.getUSimLoadState());
        mCard.setUSimLoadState(SkyUSimContacts.USIM_LOAD_PROGRESS);
        assertEquals(SkyUSimContacts.USIM_LOAD_PROGRESS, mCard.getUSimLoadState());
        mCard.setUSimLoadState(SkyUSimContacts.USIM_LOAD_END);
        assertEquals(SkyUSimContacts.USIM_LOAD_END, mCard.getUSIMInfo(Phone.app(), SkyUSimContacts.CHECKLOAD_URI));
    }

    @Test
    public void capacityCountsAndFieldsComeFromTheCard() {
        USIMContactEntry kim = contact(0, "Kim", "010-1234-5678", "02-555-1234");
        kim.setEmail("kim@example.com");
        mHelper.insertUSIMContact(kim);
        mHelper.insertUSIMContact(contact(0, "Lee", "010-2222-3333"));
        mHelper.insertUSIMGroup(new USIMGroupEntryImpl(0, "Family"));

        // Worked counts: 250 name records in all, two used by the two contacts, so 248 are free;
        // the first contact's second number takes the one additional-number record, and its email
        // takes the one email record.
        assertEquals(250, mCard.getRecordCount(SkyUSimContacts.MAX_RECORD_COUNT, SkyUSimContacts.SUBFN_ADN));
        assertEquals(2, mCard.getRecordCount(SkyUSimContacts.USED_RECORD_COUNT, SkyUSimContacts.SUBFN_ADN));
        assertEquals(248, mCard.getRecordCount(SkyUSimContacts.FREE_RECORD_COUNT, SkyUSimContacts.SUBFN_ADN));
        assertEquals(1, mCard.getRecordCount(SkyUSimContacts.USED_RECORD_COUNT, SkyUSimContacts.SUBFN_ANR));
        assertEquals(1, mCard.getRecordCount(SkyUSimContacts.USED_RECORD_COUNT, SkyUSimContacts.SUBFN_EMAIL));
        // With one group inserted, nine group slots are expected free; an unknown count selector
        // such as 7 gives 0.
        assertEquals(9, mCard.getRecordCount(SkyUSimContacts.FREE_RECORD_COUNT, SkyUSimContacts.SUBFN_GAS));
        assertEquals(0, mCard.getRecordCount(7, SkyUSimContacts.SUBFN_ADN));
        // The count and free-count Uris return the same numbers as the record counts above.
        assertEquals(2, mCard.getUSIMInfo(Phone.app(), SkyUSimContacts.NUM_COUNT_URI));
        assertEquals(248, mCard.getUSIMInfo(Phone.app(), SkyUSimContacts.FREE_COUTNT_URI));

        // Field sizes come from the card: length 14 for a name and 20 for an email, and two
        // numbers and one email per contact.
        assertEquals(14, mCard.getFieldLength(SkyUSimContacts.PBM_NAME_INDEX, 0));
        assertEquals(20, mCard.getFieldLength(SkyUSimContacts.PBM_EMAIL_INDEX, 1));
        assertEquals(2, mCard.getFieldCount(SkyUSimContacts.TYPE_NUMBER));
        assertEquals(1, mCard.getFieldCount(SkyUSimContacts.TYPE_EMAIL));
        // Any other path under the authority is refused with UnsupportedOperationException;
        // reaching the throw means no refusal happened.
        try {
            mCard.getUSIMInfo(Phone.app(), Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usim"));
            throw new AssertionError("no refusal");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void withoutThePhoneBookServiceEachCallFallsBack() {
        // The load state is set to end while the service is present, so the state reading none
        // below comes from the missing service.
        mCard.setUSimLoadState(SkyUSimContacts.USIM_LOAD_END);
        // Once the phone book service is unavailable, every card call returns its empty value: no
        // load, and zero counts and lengths.
        ShadowServiceManager.setServiceAvailability("skyusimphonebook", false);
        assertEquals(SkyUSimContacts.USIM_LOAD_NONE, mCard.getUSimLoadState());
        assertEquals(0, mCard.getRecordCount(SkyUSimContacts.MAX_RECORD_COUNT, SkyUSimContacts.SUBFN_ADN));
        assertEquals(0, mCard.getFieldLength(SkyUSimContacts.PBM_NAME_INDEX, 0));
        assertEquals(0, mCard.getFieldCount(SkyUSimContacts.TYPE_NAME));
    }
}
