// Stand-in for the phone's USIM phone-book service (binder "skyusimphonebook") over an in-memory card:
// it keeps the load state, answers the card's field table, and answers a file-info request with the
// reply layout the library reads (a 12-byte header of three big-endian ints, then "<file>\t<max>\t<used>"),
// the used counts taken from what the USIM contacts provider holds.
package com.almero.phone;

import android.database.Cursor;
import android.net.Uri;

import com.almero.providers.skyusimcontacts.SkyUSimContacts;
import com.android.internal.telephony.ISkyIccPhoneBook;

import java.nio.ByteBuffer;

public class SkyIccPhoneBookStandIn extends ISkyIccPhoneBook.Stub {
    // the card: records of each file, and the length of each field
    static final int MAX_NAMES = 250;
    static final int MAX_ADDITIONAL_NUMBERS = 250;
    static final int MAX_EXTENSIONS = 20;
    static final int MAX_EMAILS = 100;
    static final int MAX_GROUPS = 10;
    private static final String[] FIELDS = { "0\t14", "1\t40", "2\t40", "3\t10", "4\t40", "5\t16" };

    private int mLoadState = SkyUSimContacts.USIM_LOAD_NONE;

    @Override
    public void setLoadState(int state) {
        mLoadState = state;
    }

    @Override
    public int getLoadState() {
        return mLoadState;
    }

    @Override
    public String[] getPbrInfo() {
        return FIELDS.clone();
    }

    @Override
    public byte[] fw_qmi_sky(int func, int subFunction, int data2, int data3, byte[] data) {
        if (func != SkyUSimContacts.FW_QMI_GET_FILE_INFO_SKY) {
            return null;
        }
        int max;
        int used;
        switch (subFunction) {
            case SkyUSimContacts.SUBFN_ADN: max = MAX_NAMES; used = count("usim_contacts", null); break;
            case SkyUSimContacts.SUBFN_ANR: max = MAX_ADDITIONAL_NUMBERS; used = count("usim_contacts", "addnumber != ''"); break;
            case SkyUSimContacts.SUBFN_EXT1: max = MAX_EXTENSIONS; used = 0; break;
            case SkyUSimContacts.SUBFN_EMAIL: max = MAX_EMAILS; used = count("usim_contacts", "email != ''"); break;
            case SkyUSimContacts.SUBFN_GAS: max = MAX_GROUPS; used = count("usim_groups", null); break;
            default: return null;
        }
        byte[] payload = (subFunction + "\t" + max + "\t" + used).getBytes();
        return ByteBuffer.allocate(12 + payload.length).putInt(subFunction).putInt(3).putInt(max).put(payload).array();
    }

    private static int count(String table, String selection) {
        Cursor cursor = Phone.app().getContentResolver().query(
                Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, table), new String[] { "_id" }, selection, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
