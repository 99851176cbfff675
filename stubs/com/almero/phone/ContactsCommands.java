// The phone's program "contacts": an app that calls the contacts library, one command a call, printing
// what each call returned. See README.md for the commands.
package com.almero.phone;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import com.almero.provider.skycontacts.ContactEntry;
import com.almero.provider.skycontacts.ContactEntry.EditEntry;
import com.almero.provider.skycontacts.GroupEntry;
import com.almero.provider.skycontacts.SpeedDialEntry;
import com.almero.provider.skycontacts.USIMContactEntry;
import com.almero.provider.skycontacts.USIMGroupEntry;
import com.almero.provider.skycontacts.impl.ContactEntryImpl;
import com.almero.provider.skycontacts.impl.ContactManageHelperImpl;
import com.almero.provider.skycontacts.impl.GroupEntryImpl;
import com.almero.provider.skycontacts.impl.SkyContactsImpl;
import com.almero.provider.skycontacts.impl.USIMContactEntryImpl;
import com.almero.provider.skycontacts.impl.USIMContactManageHelperImpl;
import com.almero.provider.skycontacts.impl.USIMGroupEntryImpl;
import com.almero.providers.skyusimcontacts.SkyUSimContacts;
import com.almero.providers.skyusimcontacts.impl.SkyUSimContactsImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsCommands {
    // one contacts sync adapter per account type
    private static final Map<String, SyncAdapterType> sSyncAdapters = new LinkedHashMap<String, SyncAdapterType>();

    /** An account of that type on the phone, with its authenticator and its type's contacts sync adapter. */
    public static Account addAccount(String name, String type, boolean supportsUploading) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(Phone.app())).addAuthenticator(type);
        shadowOf(AccountManager.get(Phone.app())).addAccount(account);
        sSyncAdapters.putIfAbsent(type, new SyncAdapterType(ContactsContract.AUTHORITY, type, true, supportsUploading));
        ShadowContentResolver.setSyncAdapterTypes(sSyncAdapters.values().toArray(new SyncAdapterType[0]));
        return account;
    }

    /** A phone with no account: the content service answers an empty list of sync adapters. */
    static void reset() {
        sSyncAdapters.clear();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
    }

    /** key=value pairs; a value runs up to the next key. */
    static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("([a-z][a-z0-9-]*)=(.*?)(?=\\s+[a-z][a-z0-9-]*=|$)").matcher(text);
        while (m.find()) {
            pairs.put(m.group(1), m.group(2).trim());
        }
        return pairs;
    }

    static Account account(String name) {
        if (name == null) {
            return null;
        }
        for (Account account : AccountManager.get(Phone.app()).getAccounts()) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        throw new IllegalArgumentException("no account " + name);
    }

    /** Adds the items of kind=value pairs to the contact: a birthday or anniversary DATE[:lunar|:leap]. */
    static void addItems(ContactEntry contact, Map<String, String> items) {
        for (Map.Entry<String, String> item : items.entrySet()) {
            String value = item.getValue();
            switch (item.getKey()) {
                case "account": break;
                case "name": contact.addName(new ContactEntry.NameEntry(0, value)); break;
                case "nickname": contact.addNickName(new ContactEntry.NickNameEntry(0, value)); break;
                case "phone": contact.addPhoneNumber(new ContactEntry.PhoneEntry(0, value)); break;
                case "email": contact.addEmail(new ContactEntry.EmailEntry(0, value)); break;
                case "note": contact.addMemo(new ContactEntry.MemoEntry(0, value)); break;
                case "website": contact.addBlog(new ContactEntry.BlogEntry(0, value)); break;
                case "im": contact.addIm(new ContactEntry.ImEntry(0, value)); break;
                case "sip": contact.addSipAddress(new ContactEntry.SipAddressEntry(0, value)); break;
                case "twitter": contact.addTwitter(new ContactEntry.TwitterEntry(0, value)); break;
                case "facebook": contact.addFacebook(new ContactEntry.FacebookEntry(0, value)); break;
                case "relation": contact.addRelation(new ContactEntry.RelationEntry(0, ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND, value)); break;
                case "group": contact.addGroupmembership(new ContactEntry.GroupMembershipEntry(0, Long.parseLong(value))); break;
                case "photo": contact.addPhoto(new ContactEntry.PhotoEntry(0, value.getBytes())); break;
                case "company": {
                    ContactEntry.OrganizationEntry organization = new ContactEntry.OrganizationEntry(0);
                    organization.setCompany(value);
                    contact.addOrganization(organization);
                    break;
                }
                case "city": {
                    ContactEntry.PostalEntry postal = new ContactEntry.PostalEntry(0);
                    postal.setCity(value);
                    contact.addPostal(postal);
                    break;
                }
                case "birthday":
                case "anniversary": {
                    String[] date = value.split(":");
                    int dateType = date.length > 1 ? (date[1].equals("leap") ? 2 : 1) : 0;
                    int type = item.getKey().equals("birthday") ? ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                            : ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
                    contact.addAnniversary(new ContactEntry.AnniversaryEntry(0, type, date[0], dateType));
                    break;
                }
                default:
                    throw new IllegalArgumentException("no kind " + item.getKey());
            }
        }
    }

    /** Every item of the contact, each with its kind and data id. */
    public static List<EditEntry> items(ContactEntry contact) {
        List<EditEntry> items = new ArrayList<EditEntry>();
        for (Object item : new Object[] { contact.getName(), contact.getNickName(), contact.getPhoneList(),
                contact.getEmailList(), contact.getAnniversaryList(), contact.getBlogList(), contact.getMemoList(),
                contact.getPhoto(), contact.getImList(), contact.getPostalList(), contact.getOrganizationList(),
                contact.getTwitter(), contact.getFacebook(), contact.getMe2Day(), contact.getGroupmembershipList(),
                contact.getRelationList(), contact.getSipAddress() }) {
            if (item instanceof EditEntry) {
                items.add((EditEntry) item);
            } else if (item instanceof List) {
                for (Object each : (List<?>) item) {
                    items.add((EditEntry) each);
                }
            }
        }
        return items;
    }

    static String describe(EditEntry item) {
        String value = item.mData;
        if (item instanceof ContactEntry.OrganizationEntry) {
            value = ((ContactEntry.OrganizationEntry) item).mValues.toString();
        } else if (item instanceof ContactEntry.PostalEntry) {
            value = ((ContactEntry.PostalEntry) item).mValues.toString();
        } else if (item instanceof ContactEntry.PhotoEntry) {
            byte[] photo = ((ContactEntry.PhotoEntry) item).getPhoto();
            value = photo == null ? null : photo.length + " bytes";
        } else if (item instanceof ContactEntry.AnniversaryEntry) {
            value += " (" + new String[] { "solar", "lunar", "leap" }[((ContactEntry.AnniversaryEntry) item).getDateType()] + ")";
        }
        return item.getClass().getSimpleName().replace("Entry", "").toLowerCase() + " #" + item.getId()
                + " " + item.mMimeType + " type " + item.getDataType() + ": " + value;
    }

    static String describe(ContactEntry contact) {
        if (contact == null) {
            return "no contact";
        }
        StringBuilder out = new StringBuilder("contact " + contact.getId() + " version " + contact.getVersion()
                + " account " + contact.getAccount() + "\n");
        for (EditEntry item : items(contact)) {
            out.append("  ").append(describe(item)).append('\n');
        }
        return out.toString().trim();
    }

    static String describe(GroupEntry group) {
        return group == null ? "no group" : "group " + group.getId() + " \"" + group.getGrpName() + "\" account "
                + group.getAccount() + (group.isEditable() ? "" : " (not editable)");
    }

    static EditEntry item(ContactEntry contact, long dataId) {
        for (EditEntry item : items(contact)) {
            if (item.getId() == dataId) {
                return item;
            }
        }
        throw new IllegalArgumentException("no item " + dataId);
    }

    static boolean command(String[] w, String line) {
        ContactManageHelperImpl helper = new ContactManageHelperImpl(Phone.app());
        SkyContactsImpl sky = new SkyContactsImpl();
        ContentResolver resolver = Phone.app().getContentResolver();
        String rest = w.length > 1 ? line.substring(line.indexOf(' ') + 1) : "";
        switch (w[0]) {
            case "account":
                addAccount(w[1], w[2], w.length > 3 && w[3].equals("upload"));
                return true;
            case "accounts":
                System.out.println("queryAccount: " + helper.queryAccount());
                return true;
            case "add": {
                Map<String, String> items = pairs(rest);
                ContactEntry contact = new ContactEntryImpl(account(items.get("account")), 0);
                addItems(contact, items);
                System.out.println("insertContact: " + helper.insertContact(contact));
                return true;
            }
            case "show":
                System.out.println(describe(helper.getContact(Long.parseLong(w[1]))));
                return true;
            case "set":
            case "unset":
            case "append": {
                // set RAWID ITEMID VALUE, unset RAWID ITEMID, append RAWID kind=value...
                ContactEntry contact = helper.getContact(Long.parseLong(w[1]));
                if (w[0].equals("append")) {
                    addItems(contact, pairs(rest.substring(w[1].length())));
                } else if (w[0].equals("unset")) {
                    item(contact, Long.parseLong(w[2])).delete();
                } else {
                    EditEntry item = item(contact, Long.parseLong(w[2]));
                    item.mData = line.split("\\s+", 4)[3];
                    item.mDataOrTypeUpdated = true;
                }
                System.out.println("updateContact: " + helper.updateContact(contact));
                return true;
            }
            case "delete":
                System.out.println("deleteContact: " + helper.deleteContact(Long.parseLong(w[1])));
                return true;
            case "writable": {
                Cursor cursor = helper.getRewritbleContactsId();
                StringBuilder ids = new StringBuilder();
                while (cursor.moveToNext()) {
                    ids.append(' ').append(cursor.getLong(0));
                }
                cursor.close();
                System.out.println("getRewritbleContactsId:" + ids);
                return true;
            }
            case "groups":
                for (GroupEntry group : w.length > 1 ? helper.getGroupList(account(w[1])) : helper.getAllGroupList()) {
                    System.out.println(describe(group));
                }
                return true;
            case "group":
                System.out.println(describe(helper.getGroup(Long.parseLong(w[1]))));
                return true;
            case "group-add": {
                // group-add NAME [ACCOUNT]
                Account account = w.length > 2 ? account(w[2]) : null;
                System.out.println("insertGroup: " + helper.insertGroup(new GroupEntryImpl(account, 0, w[1])));
                return true;
            }
            case "group-rename": {
                GroupEntry group = helper.getGroup(Long.parseLong(w[1]));
                group.setGrpName(w[2]);
                System.out.println("updateGroup: " + helper.updateGroup(group));
                return true;
            }
            case "group-delete":
                System.out.println("deleteGroup: " + helper.deleteGroup(Long.parseLong(w[1])));
                return true;
            case "speed-dial-set":
                System.out.println("insertSpeedDial: " + helper.insertSpeedDial(Integer.parseInt(w[1]), Long.parseLong(w[2])));
                return true;
            case "speed-dial-change":
                System.out.println("updateSpeedDial: " + helper.updateSpeedDial(Integer.parseInt(w[1]), Long.parseLong(w[2])));
                return true;
            case "speed-dial-clear":
                System.out.println("deleteSpeedDial: " + helper.deleteSpeedDial(Integer.parseInt(w[1])));
                return true;
            case "speed-dial": {
                SpeedDialEntry entry = helper.getSpeedDial(Integer.parseInt(w[1]));
                System.out.println("getSpeedDial: " + (entry == null ? null : entry.getSpeedDialValue() + " "
                        + entry.getNumber() + " raw contact " + entry.getRawContactId() + " data " + entry.getDataId()));
                System.out.println("getSpeedDialNumber: " + sky.getSpeedDialNumber(resolver, Integer.parseInt(w[1])));
                return true;
            }
            case "default-speed-dial":
                System.out.println("getDefaultSpeedDial: " + sky.getDefaultSpeedDial(resolver, Long.parseLong(w[1])));
                return true;
            case "ringtone-save":
                // ringtone-save GROUPID URI|none
                System.out.println("saveGroupRingtone: " + sky.saveGroupRingtone(resolver, Long.parseLong(w[1]),
                        w[2].equals("none") ? null : Uri.parse(w[2])));
                return true;
            case "ringtone":
                // ringtone group|contact ID
                System.out.println("getGroupRingtone: " + sky.getGroupRingtone(resolver, Long.parseLong(w[2]), w[1].equals("group")));
                return true;
            case "led-set": {
                // led-set GROUPID COLOR: the LED app's colour for a group
                ContentValues values = new ContentValues();
                values.put("_COLOR", w[2]);
                values.put("_URI", "content://com.android.contacts/groups/" + w[1]);
                values.put("_GROUP", "group");
                resolver.insert(Uri.parse("content://" + LedProviderStandIn.AUTHORITY), values);
                return true;
            }
            case "led":
                System.out.println("getGroupLedColor: " + sky.getGroupLedColor(resolver, Long.parseLong(w[1])));
                return true;
            case "called": {
                // called CONTACTID TIMES DAYS-AGO: what the phone's call log counted
                ContentValues values = new ContentValues();
                values.put("times_contacted", Integer.parseInt(w[2]));
                values.put("last_time_contacted", System.currentTimeMillis() - Long.parseLong(w[3]) * 86400000L);
                resolver.update(ContactsContract.RawContacts.CONTENT_URI, values, "contact_id=" + Long.parseLong(w[1]), null);
                return true;
            }
            case "usim-add":
            case "usim-set": {
                // usim-add name=.. phone=.. phone2=.. group=.. email=..; usim-set ID field=value...
                boolean add = w[0].equals("usim-add");
                Map<String, String> fields = pairs(add ? rest : rest.substring(w[1].length()));
                USIMContactEntry entry = new USIMContactEntryImpl(add ? 0 : Integer.parseInt(w[1]), fields.get("name"));
                for (String key : new String[] { "phone", "phone2" }) {
                    if (fields.containsKey(key)) {
                        entry.addPhoneNumber(fields.get(key));
                    }
                }
                if (fields.containsKey("group")) {
                    entry.addGroupID(fields.get("group"));
                }
                entry.setEmail(fields.get("email"));
                USIMContactManageHelperImpl usim = new USIMContactManageHelperImpl(Phone.app());
                System.out.println(add ? "insertUSIMContact: " + usim.insertUSIMContact(entry)
                        : "updateUSIMContact: " + usim.updateUSIMContact(entry));
                return true;
            }
            case "usim-show": {
                USIMContactEntry entry = new USIMContactManageHelperImpl(Phone.app()).getUSIMContact(Integer.parseInt(w[1]));
                System.out.println("getUSIMContact: " + (entry == null ? null : entry.getId() + " " + entry.getName()
                        + " phones " + entry.getPhoneList() + " groups " + entry.getGroupList() + " email " + entry.getEmail()));
                return true;
            }
            case "usim-delete":
                System.out.println("deleteUSIMContact: " + new USIMContactManageHelperImpl(Phone.app()).deleteUSIMContact(Integer.parseInt(w[1])));
                return true;
            case "usim-group-add":
                System.out.println("insertUSIMGroup: " + new USIMContactManageHelperImpl(Phone.app())
                        .insertUSIMGroup(new USIMGroupEntryImpl(0, rest)));
                return true;
            case "usim-group-rename":
                System.out.println("updateUSIMGroup: " + new USIMContactManageHelperImpl(Phone.app())
                        .updateUSIMGroup(new USIMGroupEntryImpl(Integer.parseInt(w[1]), w[2])));
                return true;
            case "usim-group-delete":
                System.out.println("deleteUSIMGroup: " + new USIMContactManageHelperImpl(Phone.app()).deleteUSIMGroup(Integer.parseInt(w[1])));
                return true;
            case "usim-group": {
                USIMGroupEntry group = new USIMContactManageHelperImpl(Phone.app()).getUSIMGroup(Integer.parseInt(w[1]));
                System.out.println("getUSIMGroup: " + (group == null ? null : group.getId() + " " + group.getName()));
                return true;
            }
            case "usim-load-state":
                if (w.length > 1) {
                    new SkyUSimContactsImpl().setUSimLoadState(Integer.parseInt(w[1]));
                }
                System.out.println("getUSimLoadState: " + new SkyUSimContactsImpl().getUSimLoadState());
                return true;
            case "usim-count":
                // usim-count 0|1|2 (max, used, free) SUBFN
                System.out.println("getRecordCount: " + new SkyUSimContactsImpl().getRecordCount(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
                return true;
            case "usim-field-length":
                System.out.println("getFieldLength: " + new SkyUSimContactsImpl().getFieldLength(Integer.parseInt(w[1]),
                        w.length > 2 ? Integer.parseInt(w[2]) : 0));
                return true;
            case "usim-field-count":
                System.out.println("getFieldCount: " + new SkyUSimContactsImpl().getFieldCount(Integer.parseInt(w[1])));
                return true;
            case "usim-info":
                System.out.println("getUSIMInfo: " + new SkyUSimContactsImpl().getUSIMInfo(Phone.app(),
                        Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, w[1])));
                return true;
            case "usim-service":
                ShadowServiceManager.setServiceAvailability("skyusimphonebook", w[1].equals("on"));
                return true;
            case "growing":
                System.out.println("getGrowingImageLevel: " + sky.getGrowingImageLevel(resolver, Long.parseLong(w[1])));
                return true;
            default:
                return false;
        }
    }
}
