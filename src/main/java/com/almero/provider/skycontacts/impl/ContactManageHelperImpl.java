/*
 * Reads and writes contacts through the Android contacts provider. It also manages contact groups
 * and a speed-dial table that is reached through the SkyContacts.SpeedDial URIs. getContact turns
 * one raw contact's data rows into a ContactEntry. insertContact and updateContact do the reverse:
 * they pass each field entry through buildValue and apply the resulting operations as one
 * applyBatch call. buildValue checks each type code against per-account-type tables that
 * setDefaultKindByAccountType fills from the constructor. Group calls share a GroupInfoCache,
 * which ensureGroupInfoCache rebuilds whenever fRefreshGroupInfo is set; group writes and the list
 * calls set that flag.
 */
package com.almero.provider.skycontacts.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.IContentService;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.collect.Lists;
import com.almero.provider.skycontacts.ContactEntry;
import com.almero.provider.skycontacts.ContactEntry.AnniversaryEntry;
import com.almero.provider.skycontacts.ContactEntry.BlogEntry;
import com.almero.provider.skycontacts.ContactEntry.EditEntry;
import com.almero.provider.skycontacts.ContactEntry.EmailEntry;
import com.almero.provider.skycontacts.ContactEntry.FacebookEntry;
import com.almero.provider.skycontacts.ContactEntry.GroupMembershipEntry;
import com.almero.provider.skycontacts.ContactEntry.ImEntry;
import com.almero.provider.skycontacts.ContactEntry.Me2DayEntry;
import com.almero.provider.skycontacts.ContactEntry.MemoEntry;
import com.almero.provider.skycontacts.ContactEntry.NameEntry;
import com.almero.provider.skycontacts.ContactEntry.NickNameEntry;
import com.almero.provider.skycontacts.ContactEntry.OrganizationEntry;
import com.almero.provider.skycontacts.ContactEntry.PhoneEntry;
import com.almero.provider.skycontacts.ContactEntry.PhotoEntry;
import com.almero.provider.skycontacts.ContactEntry.PostalEntry;
import com.almero.provider.skycontacts.ContactEntry.RelationEntry;
import com.almero.provider.skycontacts.ContactEntry.SipAddressEntry;
import com.almero.provider.skycontacts.ContactEntry.TwitterEntry;
import com.almero.provider.skycontacts.ContactManageHelper;
import com.almero.provider.skycontacts.GroupEntry;
import com.almero.provider.skycontacts.SkyContacts;
import com.almero.provider.skycontacts.SpeedDialEntry;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Concrete helper bound to one Context. It holds the context weakly, keeps the resolver taken from
 * it, and builds its own type tables and group cache on demand. Contact writes accept only three
 * kinds of account: no account, ACCOUNT_TYPE_GOOGLE and ACCOUNT_TYPE_EXCHANGE.
 */
public final class ContactManageHelperImpl
        extends ContactManageHelper
{
    /**
     * Key for the no-account kind table; it is also the masterAccountType for contacts without an
     * account. It is passed only to buildValue and isSupportedType, and isSupportedType treats it
     * as allowing every type code.
     */
    private static final String ACCOUNT_TYPE_NULL = "local_fallback";
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String ACCOUNT_TYPE_EXCHANGE = "com.android.exchange";

    /**
     * System id that isGoogleMyContacts matches, together with ACCOUNT_TYPE_GOOGLE, so that
     * insertContact never adds a membership row for that group.
     */
    private static final String GOOGLE_MY_CONTACTS_SYSTEM_ID = "Contacts";
    private static final String GOOGLE_MY_CONTACTS_GROUP = "System Group: My Contacts";

    /**
     * Maps account type to mime type to the set of type codes that account can store.
     * isSupportedType checks only whether a key is present. The stored values are -1, or a small
     * count in the Exchange phone and postal tables, and no method here reads those counts.
     */
    HashMap<String, HashMap<String, SparseIntArray>> mKindSections = new HashMap<String, HashMap<String, SparseIntArray>>();

    /**
     * Every use calls get() and dereferences the result directly. The helper therefore works only
     * while the caller keeps the context alive.
     */
    private final WeakReference<Context> mContext;
    /**
     * Taken once in the constructor and reused by every query, batch and the group cache
     * constructor.
     */
    private ContentResolver mContentResolver;
    private  static final String TAG = "ContactManageHelperImpl";

    /**
     * Columns read from a phone data row by insertSpeedDial and updateSpeedDial. The two index
     * constants below must follow this order.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
        RawContacts.Data.RAW_CONTACT_ID, Phone.NUMBER
    };
    private static final int PHONES_RAW_CONTACT_COLUMN = 0;
    private static final int PHONES_NUMBER_COLUMN = 1;

    /**
     * Columns of the SkyContacts speed-dial table. The SDIAL_* indexes below address this array by
     * position, so reordering it requires changing them together.
     */
    private static final String[] SPEED_DIAL_PROJECTION = new String[] {
        "_id",
        "rawcontact_id",
        "data_id",
        "number"
    };
    private static final int SDIAL_ID_COLUMN = 0;
    private static final int SDIAL_RAWCONTACT_ID_COLUMN = 1;
    private static final int SDIAL_DATA_ID_COLUMN = 2;
    private static final int SDIAL_PHONE_NUM_COLUMN = 3;

    /**
     * Output patterns. format rewrites every parsed date into one of these two shapes: a full
     * date, or a month and day with a leading "--" when no year is known.
     */
    private static final String PATTERN_WITH_YEAR = "yyyy-MM-dd";
    private static final String PATTERN_WITHOUT_YEAR = "--MM-dd";
    private static final String NO_YEAR_PATTERN_PREFIX = "--";
    private static final SimpleDateFormat OUT_FORMAT_WITH_YEAR =
            new SimpleDateFormat(PATTERN_WITH_YEAR, Locale.US);
    private static final SimpleDateFormat OUT_FORMAT_WITHOUT_YEAR =
            new SimpleDateFormat(PATTERN_WITHOUT_YEAR, Locale.US);
    /**
     * Candidate input patterns, tried in order by format; the first one that consumes the whole
     * string wins. The no-year pattern comes first so "--03-12" stays yearless. The compact forms
     * come last. For example, "19990312" fails the first four patterns and parses as "yyyyMMdd",
     * which gives "1999-03-12".
     */
    private static final SimpleDateFormat[] DATE_FORMATS = {
            OUT_FORMAT_WITHOUT_YEAR,
            OUT_FORMAT_WITH_YEAR,
            new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
            new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm'Z'", Locale.US),
            new SimpleDateFormat("yyyyMMdd", Locale.US),
            new SimpleDateFormat(
                    "yyyyMMdd'T'HHmmssSSS'Z'", Locale.US),
            new SimpleDateFormat(
                    "yyyyMMdd'T'HHmmss'Z'", Locale.US),
            new SimpleDateFormat(
                    "yyyyMMdd'T'HHmm'Z'", Locale.US),
    };

    /**
     * System ids that isGoogleSystemGroup treats as fixed when the group belongs to
     * ACCOUNT_TYPE_GOOGLE. Groups with these ids are neither deletable nor editable.
     */
    private static final String[] GOOGLE_SYSTEM_GRP_ID = new String[] {
            "Contacts",
            "Friends",
            "Family",
            "Coworkers"
    };

    /**
     * Dirty flag for mGroupInfoCache. When it is true, the next ensureGroupInfoCache call
     * requeries the Groups table. The GroupInfoCache constructor clears it, and group inserts,
     * updates, deletions and list calls set it.
     */
    private boolean fRefreshGroupInfo;
    private GroupInfoCache mGroupInfoCache;

    /**
     * Fills mKindSections before any write can call isSupportedType. It also marks the group cache
     * dirty so that the first group call performs a query.
     */
    public ContactManageHelperImpl(Context context)
    {
        super(context);

        mContext = new WeakReference<Context>(context);
        mContentResolver = mContext.get().getContentResolver();
        setDefaultKindByAccountType();

        fRefreshGroupInfo = true;
    }

    /**
     * Releases nothing: every cursor, iterator and file stream is closed inside the call that
     * opened it.
     */
    @Override
    public void destroyContactManageHelper() {}


    /**
     * Gather all possible accounts for the user to assign contacts.
     */
    @Override
    public synchronized ArrayList<Account> queryAccount() {
        // Builds the list in two passes. The first collects account types that have a contacts
        // sync adapter. The second collects every device account of those types, grouped by type
        // in the order of the sync adapter list.
        final AccountManager am = AccountManager.get(mContext.get().getApplicationContext());
        final Account[] accounts = am.getAccounts();
        ArrayList<Account> result = Lists.newArrayList();

        final ArrayList<String> accountTypes = Lists.newArrayList();

        // A missing content service returns null rather than an empty list, so callers must handle
        // both results.
        final IContentService cs = ContentResolver.getContentService();
        if (cs == null) {
            return null;
        }

        try {
            final SyncAdapterType[] syncs = cs.getSyncAdapterTypes();
            final AuthenticatorDescription[] auths = am.getAuthenticatorTypes();

            // Collect all known source types
            for (SyncAdapterType sync : syncs) {
                // We only care about contacts
                if (!ContactsContract.AUTHORITY.equals(sync.authority)) continue;

                final String accountType = sync.accountType;
                // findAuthenticator throws IllegalStateException when no authenticator matches.
                // Only RemoteException is caught below, so that exception reaches the caller.
                AuthenticatorDescription auth = findAuthenticator(auths, accountType);

                // Google and Exchange types are always kept; any other type is kept only if its
                // adapter can upload. A type served by several contacts adapters is appended once
                // per adapter, and the loop below then adds its accounts once per entry.
                if (ACCOUNT_TYPE_GOOGLE.equals(accountType) || ACCOUNT_TYPE_EXCHANGE.equals(accountType)) {
                    accountTypes.add(auth.type);
                } else if (sync.supportsUploading()) {
                    accountTypes.add(auth.type);
                }
            }

            // Collect all candidate accounts into list
            for (String accountTypeString : accountTypes) {
                for (Account account : accounts) {
                    if (account.type.equals(accountTypeString))
                        result.add(account);
                }
            }
        } catch (RemoteException e) {
            // A failed remote call discards any partial list and reports null, the same result as
            // a missing content service.
            Log.w(TAG, "Problem loading accounts: " + e.toString());
            result = null;
        }

        return (result);
    }


    /**
     * Builds one batch in which operation 0 inserts the raw contact. Every data insert after it
     * takes that row's id through withValueBackReference(..., 0). Returns the new raw contact's
     * URI. Returns null for an unsupported account type, a failed batch, or a result without a raw
     * contact insert.
     */
    @Override
    public Uri insertContact(ContactEntry newContact) {
        ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();
        final Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);

        Account account = newContact.getAccount();
        String masterAccountType;
        // Any account whose type is not Google or Exchange is refused before any operation is
        // built.
        if (!checkValidAccountType(account)) {
            return null;
        }

        // With an account, the raw contact row carries its name and type. Without one, the row is
        // inserted with empty values, which creates a contact without an account.
        if (account != null) {
            builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
            builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
            if (ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
                Cursor tmpCursor = mContentResolver.query(ContactsContract.Groups.CONTENT_URI,
                        new String[]{ContactsContract.Groups.SOURCE_ID},
                        ContactsContract.Groups.AUTO_ADD + "=1", null, null);
                try {
                    if (tmpCursor != null && tmpCursor.moveToFirst()) tmpCursor.getString(0);
                } finally {
                    if (tmpCursor != null) tmpCursor.close();
                }
            }
        } else {
            builder.withValues(new ContentValues());
        }
        // This insert must stay at index 0: every back reference below points at result 0, and
        // getRawContactId searches the list for it.
        diff.add(builder.build());

        // Chooses the kind table that buildValue uses to decide which TYPE and PROTOCOL columns
        // may be written. Any type other than Google or Exchange uses the unrestricted
        // ACCOUNT_TYPE_NULL entry.
        if (account == null) {
            masterAccountType = ACCOUNT_TYPE_NULL;
        } else if (ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
            masterAccountType = ACCOUNT_TYPE_GOOGLE;
        } else if (ACCOUNT_TYPE_EXCHANGE.equals(account.type)) {
            masterAccountType = ACCOUNT_TYPE_EXCHANGE;
        } else {
            masterAccountType = ACCOUNT_TYPE_NULL;
        }

        // Single-valued fields produce at most one data insert. Because insert is true, buildValue
        // also drops the operation when the entry has no usable value, such as an empty name.
        NameEntry name = newContact.getName();
        if(name != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, name, true, masterAccountType);
        }

        NickNameEntry nickNameEntry = newContact.getNickName();
        if(nickNameEntry != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(Nickname.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, nickNameEntry, true, masterAccountType);
        }

        // List fields add one data insert per element, each bound to the new raw contact through
        // back reference 0. A null list is skipped, and an empty list adds nothing.
        ArrayList<MemoEntry> memoList = newContact.getMemoList();
        if(memoList != null) {
            for (MemoEntry memoEntry : memoList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Note.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, memoEntry, true, masterAccountType);
            }
        }

        PhotoEntry photoEntry = newContact.getPhoto();
        if(photoEntry != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(Photo.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, photoEntry, true, masterAccountType);
        }

        ArrayList<PhoneEntry> phoneList = newContact.getPhoneList();
        if(phoneList != null) {
            for (PhoneEntry phoneEntry : phoneList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, phoneEntry, true, masterAccountType);
            }
        }

        ArrayList<EmailEntry> emailList = newContact.getEmailList();
        if(emailList != null) {
            for (EmailEntry emailEntry : emailList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Email.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, emailEntry, true, masterAccountType);
            }
        }

        ArrayList<BlogEntry> blogList = newContact.getBlogList();
        if(blogList != null) {
            for (BlogEntry blogEntry : blogList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Website.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, blogEntry, true, masterAccountType);
            }
        }

        ArrayList<AnniversaryEntry> anniversaryList= newContact.getAnniversaryList();
        if(anniversaryList != null) {
            for (AnniversaryEntry anniversaryEntry : anniversaryList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Event.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, anniversaryEntry, true, masterAccountType);
            }
        }

        ArrayList<ImEntry> imList = newContact.getImList();
        if(imList != null) {
            for (ImEntry imEntry : imList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Im.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, imEntry, true, masterAccountType);
            }
        }

        ArrayList<PostalEntry> postalList= newContact.getPostalList();
        if(postalList != null) {
            for (PostalEntry postalEntry : postalList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, postalEntry, true, masterAccountType);
            }
        }

        ArrayList<OrganizationEntry> organizationList = newContact.getOrganizationList();
        if(organizationList != null) {
            for (OrganizationEntry organizationEntry : organizationList) {
                ContentProviderOperation.Builder builder1 =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder1.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
                buildValue(diff, builder1, organizationEntry, true, masterAccountType);
            }
        }

        // Me2DayEntry, TwitterEntry and FacebookEntry use custom mime types. buildValue writes
        // their text into DATA1, and the Data.RAW_CONTACT_ID column is referenced back to the raw
        // contact row.
        Me2DayEntry me2day = newContact.getMe2Day();
        if(me2day != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, me2day, true, masterAccountType);
        }

        TwitterEntry twitter = newContact.getTwitter();
        if(twitter != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, twitter, true, masterAccountType);
        }

        FacebookEntry facebook = newContact.getFacebook();
        if(facebook != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, facebook, true, masterAccountType);
        }

        ArrayList<GroupMembershipEntry> groupmemberList = newContact.getGroupmembershipList();
        if(groupmemberList != null) {
            // The group cache is fetched once for the whole loop, so every membership is checked
            // against the same snapshot of the Groups table.
            GroupInfoCache infoCache = ensureGroupInfoCache();
            for (GroupMembershipEntry groupMembershipEntry : groupmemberList) {
                // 구글 계정인 경우 ‘Google’ 그룹에 연락처를 추가할 수 없도록 처리함.
                boolean fLimitToAdd;
                // A membership is kept only if its group is not the Google "Contacts" system group
                // and belongs to the same account name (or is also accountless). For example, a
                // contact with no account and a group whose account name is null is kept. A group
                // owned by any named account, or an id missing from the cache, is dropped.
                long groupId = groupMembershipEntry.getGroupId();
                fLimitToAdd = !infoCache.isGoogleMyContacts(groupId);
                if (fLimitToAdd) {
                    // Only a group of the contact's own account (or of no account) can take it.
                    fLimitToAdd = infoCache.isPossibleToAdd(account != null ? account.name : null, groupId);
                }

                if (fLimitToAdd) {
                    ContentProviderOperation.Builder builder1 =
                            ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder1.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0);
                    buildValue(diff, builder1, groupMembershipEntry, true, masterAccountType);
                }
            }
        }

        // Relation rows are written only for accountless and Google contacts; for an Exchange
        // contact they are omitted. getContact applies the same rule when reading.
        if (account==null || ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
            ArrayList<RelationEntry> relationList= newContact.getRelationList();
            if(relationList != null) {
                for (RelationEntry relationEntry : relationList) {
                    ContentProviderOperation.Builder builder1 =
                            ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder1.withValueBackReference(Relation.RAW_CONTACT_ID, 0);
                    buildValue(diff, builder1, relationEntry, true, masterAccountType);
                }
            }
        }

        SipAddressEntry sipAddressEntry= newContact.getSipAddress();
        if(sipAddressEntry != null) {
            ContentProviderOperation.Builder builder1 =
                    ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder1.withValueBackReference(SipAddress.RAW_CONTACT_ID, 0);
            buildValue(diff, builder1, sipAddressEntry, true, masterAccountType);
        }

        ContentProviderResult[] result = null;
        try {
            // The insert counts as successful only if the raw contact insert can be found among
            // the results; getRawContactId returns -1 otherwise and the method falls through to
            // null.
            result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, diff);
            long rawContactId = getRawContactId(diff, result);
            if (rawContactId != -1) {
                return ContentUris.withAppendedId(
                                RawContacts.CONTENT_URI, rawContactId);

            }
        } catch (RemoteException e) {
            // Both failure kinds are logged and end in the shared null return, so callers cannot
            // tell which one happened.
            Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
        } catch (OperationApplicationException e) {
            Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
        }

        return null;
    }

    /**
     * Applies one batch of per-field operations against an existing raw contact. Returns true only
     * when the provider returned one result per operation, after which the speed-dial rows of the
     * edited phone numbers are refreshed.
     */
    @Override
    public boolean updateContact(ContactEntry newProfile) {
        Account account = newProfile.getAccount();
        String masterAccountType;
        if (!checkValidAccountType(account)) {
            return false;
        }
        ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();

        Long beforeId = newProfile.getId();
        Long beforeVersion = newProfile.getVersion();
        // Missing id or version fails silently; a non-positive id is logged first. Both values
        // normally come from getContact.
        if (beforeId == null || beforeVersion == null) return false;
        if (beforeId <= 0) {
            Log.e(TAG, "raw Contact id must be set when updateContact");
            return false;
        }
        // Operation 0 asserts that the raw contact still has the version read earlier. If another
        // writer bumped VERSION in between, applyBatch throws OperationApplicationException and
        // the method returns false.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newAssertQuery(RawContacts.CONTENT_URI);
        builder.withSelection(RawContacts._ID + "=" + beforeId, null);
        builder.withValue(RawContacts.VERSION, beforeVersion);
        diff.add(builder.build());

        // Same mapping as in insertContact; after checkValidAccountType only null, Google and
        // Exchange reach here, and null maps to the unrestricted table.
        if (account == null) {
            masterAccountType = ACCOUNT_TYPE_NULL;
        } else if (ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
            masterAccountType = ACCOUNT_TYPE_GOOGLE;
        } else if (ACCOUNT_TYPE_EXCHANGE.equals(account.type)) {
            masterAccountType = ACCOUNT_TYPE_EXCHANGE;
        } else {
            masterAccountType = ACCOUNT_TYPE_NULL;
        }

        // Collects the data ids of every phone entry passed in, whether it is being added, changed
        // or removed. After a successful batch, each id is looked up in the speed-dial table.
        HashSet<Long> SDialPhoneNumID = new HashSet<Long>();

        NameEntry name = newProfile.getName();
        if(name != null) {
            // buildDiff picks insert, delete or update from the entry's id and data. buildValue
            // then adds the column values, or skips the entry if hasChanged is false.
            builder = buildDiff(beforeId, name);
            buildValue(diff, builder, name ,false, masterAccountType);
        }

        NickNameEntry nicknameEntry = newProfile.getNickName();
        if(nicknameEntry != null) {
            builder = buildDiff(beforeId, nicknameEntry);
            buildValue(diff, builder, nicknameEntry, false, masterAccountType);
        }

        ArrayList<MemoEntry> memoList = newProfile.getMemoList();
        if(memoList != null) {
            for (MemoEntry memoEntry : memoList) {
                builder = buildDiff(beforeId, memoEntry);
                buildValue(diff, builder, memoEntry, false, masterAccountType);
            }
        }

        PhotoEntry photoEntry = newProfile.getPhoto();
        if(photoEntry != null) {
            builder = buildDiff(beforeId, photoEntry);
            buildValue(diff, builder, photoEntry, false, masterAccountType);
        }

        ArrayList<PhoneEntry> phoneList = newProfile.getPhoneList();
        if(phoneList != null) {
            for (PhoneEntry phoneEntry : phoneList) {
                builder = buildDiff(beforeId, phoneEntry);
                // The flag is raised only for the buildValue call and cleared right after, so each
                // phone entry leaves this method with mDataOrTypeUpdated false.
                phoneEntry.mDataOrTypeUpdated = true;
                buildValue(diff, builder, phoneEntry, false, masterAccountType);
                phoneEntry.mDataOrTypeUpdated = false;
                SDialPhoneNumID.add(phoneEntry.getId());
            }
        }

        ArrayList<EmailEntry> emailList = newProfile.getEmailList();
        if(emailList != null) {
            for (EmailEntry emailEntry : emailList) {
                builder = buildDiff(beforeId, emailEntry);
                buildValue(diff, builder, emailEntry, false, masterAccountType);
            }
        }

        ArrayList<BlogEntry> blogList = newProfile.getBlogList();
        if(blogList != null) {
            for (BlogEntry blogEntry : blogList) {
                builder = buildDiff(beforeId, blogEntry);
                buildValue(diff, builder, blogEntry, false, masterAccountType);
            }
        }

        ArrayList<AnniversaryEntry> anniversaryList = newProfile.getAnniversaryList();
        if(anniversaryList != null) {
            for (AnniversaryEntry anniversaryEntry : anniversaryList) {
                builder = buildDiff(beforeId, anniversaryEntry);
                buildValue(diff, builder, anniversaryEntry, false, masterAccountType);
            }
        }

        ArrayList<ImEntry> imList = newProfile.getImList();
        if(imList != null) {
            for (ImEntry imEntry : imList) {
                builder = buildDiff(beforeId, imEntry);
                buildValue(diff, builder, imEntry, false, masterAccountType);
            }
        }

        ArrayList<PostalEntry> postalList = newProfile.getPostalList();
        if(postalList != null) {
            for (PostalEntry postalEntry : postalList) {
                builder = buildDiff(beforeId, postalEntry);
                buildValue(diff, builder, postalEntry, false, masterAccountType);
            }
        }

        ArrayList<OrganizationEntry> organizationList = newProfile.getOrganizationList();
        if(organizationList != null) {
            for (OrganizationEntry organizationEntry : organizationList) {
                builder = buildDiff(beforeId, organizationEntry);
                buildValue(diff, builder, organizationEntry, false, masterAccountType);
            }
        }

        Me2DayEntry me2DayEntry = newProfile.getMe2Day();
        if(me2DayEntry != null) {
            builder = buildDiff(beforeId, me2DayEntry);
            buildValue(diff, builder, me2DayEntry, false, masterAccountType);
        }

        TwitterEntry twitterEntry = newProfile.getTwitter();
        if(twitterEntry != null) {
            builder = buildDiff(beforeId, twitterEntry);
            buildValue(diff, builder, twitterEntry, false, masterAccountType);
        }

        FacebookEntry facebookEntry = newProfile.getFacebook();
        if(facebookEntry != null) {
            builder = buildDiff(beforeId, facebookEntry);
            buildValue(diff, builder, facebookEntry, false, masterAccountType);
        }

        ArrayList<GroupMembershipEntry> groupmemberList = newProfile.getGroupmembershipList();
        if(groupmemberList != null) {
            GroupInfoCache infoCache = ensureGroupInfoCache();
            for (GroupMembershipEntry groupMembershipEntry : groupmemberList) {
                // newProfile.getId() is the raw contact id, already checked to be positive above.
                // The first branch is therefore taken when the membership entry carries data (an
                // added group). The else branch is taken when mData is null, which buildDiff turns
                // into a delete for an existing row.
                long dataId = newProfile.getId();
                if (dataId == 0 || (dataId > 0 && groupMembershipEntry.mData != null)) {
                    // 추가되는 group에 항목을 추가할 수 있으면 추가함.
                    long groupId = groupMembershipEntry.getGroupId();
                    // Added memberships must pass the account-name check in the cache. Unlike
                    // insertContact, there is no extra check against the Google "Contacts" group.
                    if (infoCache.isPossibleToAdd(account != null ? account.name : null, groupId)) {
                        builder = buildDiff(beforeId, groupMembershipEntry);
                        buildValue(diff, builder, groupMembershipEntry, false, masterAccountType);
                    }
                } else {
                    // 삭제시.
                    builder = buildDiff(beforeId, groupMembershipEntry);
                    buildValue(diff, builder, groupMembershipEntry, false, masterAccountType);
                }
            }
        }

        // Relation entries are ignored for Exchange contacts, matching the read side in
        // getContact.
        if (account==null || ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
            ArrayList<RelationEntry> relationList = newProfile.getRelationList();
            if(relationList != null) {
                for (RelationEntry relationEntry : relationList) {
                    builder = buildDiff(beforeId, relationEntry);
                    buildValue(diff, builder, relationEntry, false, masterAccountType);
                }
            }
        }

        SipAddressEntry sipAddressEntry = newProfile.getSipAddress();
        if(sipAddressEntry != null) {
            builder = buildDiff(beforeId, sipAddressEntry);
            buildValue(diff, builder, sipAddressEntry, false, masterAccountType);
        }

        try {
            ContentProviderResult[] result =
                    mContentResolver.applyBatch(ContactsContract.AUTHORITY, diff);
            // A full result count is the success condition. Speed dials are refreshed only after
            // the batch has been applied.
            if (diff.size() == result.length) {
                if(SDialPhoneNumID.size() > 0) {
                    Iterator<Long> iter = SDialPhoneNumID.iterator();
                    while(iter.hasNext()) {
                        // For each touched phone id that holds a slot, updateSpeedDial rereads the
                        // phone row and rewrites the slot's number. For example, editing a number
                        // stored in slot 3 rewrites slot 3's number column. For a removed phone,
                        // that reread finds no row and the slot is left unchanged.
                        long DataId = iter.next();
                        int SDialValue = getSpeedDialValue(DataId);
                        if (SDialValue > 0) {
                            updateSpeedDial(SDialValue, DataId);
                        }
                    }
                }

                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
        } catch (OperationApplicationException e) {
            Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
        }
        return false;
    }

    @Override
    public boolean deleteContact(long rawContactId) {
        boolean fSuccess = false;
        // Deletes through the raw contact URI; success means the provider reported at least one
        // affected row.
        Uri rawContactUri = ContentUris.withAppendedId(
                RawContacts.CONTENT_URI, rawContactId);
        int numOfRowDeleted = mContentResolver.delete(rawContactUri, null, null);
        if (numOfRowDeleted > 0) {
            fSuccess = true;
        }
        return fSuccess;
    }

    /**
     * Loads a raw contact with all its data rows through RawContactsEntity. EntityIterator groups
     * the rows into entities. Each data row is dispatched on its mime type into a ContactEntry
     * field with mDataOrTypeUpdated false. Returns null when no row matches the id.
     */
    @Override
    public ContactEntry getContact(long rawContactId) {
        ContactEntry returnProfile = null;
        EntityIterator iterator = null;
        try {
            iterator = RawContacts.newEntityIterator(mContentResolver.query(
                    RawContactsEntity.CONTENT_URI,
                    null,
                    RawContacts._ID + "=?",
                    new String[] { String.valueOf(rawContactId) },
                    null));

            // These flags sit outside the entity loop and keep single-valued fields to their first
            // non-empty row; later rows of the same kind are ignored.
            boolean existName = false;
            boolean existNickname = false;
            boolean existPhoto = false;
            boolean existMe2Day = false;
            boolean existTwitter = false;
            boolean existFacebook = false;
            boolean existSipAddress = false;

            if (iterator != null) {
                while (iterator.hasNext()) {
                    Entity before = iterator.next();
                    ContentValues entValues = before.getEntityValues();

                    String accountType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
                    String accountName = entValues.getAsString(RawContacts.ACCOUNT_NAME);
                    Account accountInfo = null;
                    // The stored account is kept only if the device currently has an account with
                    // the same name and type. Otherwise accountInfo stays null and the contact is
                    // treated as accountless, both below and in a later updateContact.
                    if (!TextUtils.isEmpty(accountType) && !TextUtils.isEmpty(accountName)) {
                        final Account readAccount = new Account(accountName, accountType);
                        final Account[] accounts = AccountManager.get(
                                mContext.get().getApplicationContext()).getAccounts();
                        for (Account account : accounts) {
                            if (account.equals(readAccount)) {
                                accountInfo = account;
                                break;
                            }
                        }
                    }

                    Long rawId = entValues.getAsLong(RawContacts._ID);
                    Long version = entValues.getAsLong(RawContacts.VERSION);

                    // A new ContactEntryImpl is created per entity, so if the query ever produced
                    // several entities, the last one would be returned.
                    returnProfile = new ContactEntryImpl(accountInfo, rawId, version);

                    for (Entity.NamedContentValues subValue : before.getSubValues()) {
                        ContentValues entryValues = subValue.values;
                        // The raw contact id is stamped into each data row's values before they
                        // are read.
                        entryValues.put(RawContacts.Data.RAW_CONTACT_ID, rawId);

                        long dataId = entryValues.getAsLong(Data._ID);
                        String mimeType = entryValues.getAsString(Data.MIMETYPE);

                        if(mimeType != null) {
                            if(StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String name = entryValues.getAsString(StructuredName.DISPLAY_NAME);
                                if (!TextUtils.isEmpty(name) && !existName) {
                                    NameEntry nameEntry = new NameEntry(dataId, name);
                                    nameEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addName(nameEntry);
                                    existName = true;
                                }
                            } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String nickname = entryValues.getAsString(
                                        ContactsContract.CommonDataKinds.Nickname.NAME);
                                if (!TextUtils.isEmpty(nickname) && !existNickname) {
                                    NickNameEntry nicknameEntry = new NickNameEntry(dataId, nickname);
                                    nicknameEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addNickName(nicknameEntry);
                                    existNickname = true;
                                }
                            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String number = entryValues.getAsString(Phone.NUMBER);
                                if (!TextUtils.isEmpty(number)) {
                                    // A row without a TYPE column gets -1. On a Google or Exchange
                                    // contact, -1 is absent from the phone tables, so a later
                                    // update writes the number without TYPE.
                                    int type = -1;
                                    if (entryValues.containsKey(Phone.TYPE)) {
                                        type = entryValues.getAsInteger(Phone.TYPE);
                                    }
                                    PhoneEntry phoneEntry = new PhoneEntry(dataId, type, number);
                                    if (type == CommonDataKinds.Phone.TYPE_CUSTOM) {
                                       phoneEntry.setCustomLabel(
                                               entryValues.getAsString(Phone.LABEL));
                                    }
                                    phoneEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addPhoneNumber(phoneEntry);
                                }
                            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                int type = -1;
                                if (entryValues.containsKey(Email.TYPE)) {
                                    type = entryValues.getAsInteger(Email.TYPE);
                                }
                                String email = entryValues.getAsString(Email.DATA);
                                if (!TextUtils.isEmpty(email)) {
                                    EmailEntry emailEntry = new EmailEntry(dataId, type, email);
                                    if (type == Email.TYPE_CUSTOM) {
                                        emailEntry.setCustomLabel(
                                                entryValues.getAsString(Email.LABEL));
                                    }
                                    emailEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addEmail(emailEntry);
                                }
                            } else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)
                                    || "vnd.almero.cursor.item/lunar_event".equals(mimeType)) {
                                int type = -1;
                                if (entryValues.containsKey(CommonDataKinds.Event.TYPE)) {
                                    type = entryValues.getAsInteger(CommonDataKinds.Event.TYPE);
                                }
                                String date = entryValues.getAsString(CommonDataKinds.Event.START_DATE);
                                if (!TextUtils.isEmpty(date)) {
                                    int dateType = 0;
                                    // A missing data14 column means date type 0. For example, a
                                    // stored start date of "19990312" is returned as "1999-03-12".
                                    if (entryValues.containsKey("data14")) {
                                        dateType = entryValues.getAsInteger("data14");
                                    }
                                    String formattedDate;
                                    try {
                                        formattedDate = format(date, dateType);
                                    } catch (ParseException e) {
                                        Log.e(TAG, "Unable to parse date. ", e);
                                        // An unparsable date skips only this data row; the
                                        // remaining rows of the contact are still read.
                                        continue;
                                    }

                                    AnniversaryEntry anniversaryEntry =
                                            new AnniversaryEntry(dataId, type, formattedDate, dateType);
                                    anniversaryEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addAnniversary(anniversaryEntry);
                                }
                            } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String blog = entryValues.getAsString(CommonDataKinds.Website.URL);
                                if (!TextUtils.isEmpty(blog)) {
                                    BlogEntry blogEntry = new BlogEntry(dataId, blog);
                                    blogEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addBlog(blogEntry);
                                }
                            } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String memo = entryValues.getAsString(CommonDataKinds.Note.NOTE);
                                if (!TextUtils.isEmpty(memo)) {
                                    MemoEntry memoEntry = new MemoEntry(dataId, memo);
                                    memoEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addMemo(memoEntry);
                                }
                            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                // The display photo's file id is read from DATA14 with a separate
                                // query on the data row. If the query returns no row, the id stays
                                // 0 and the thumbnail bytes are used instead.
                                long photoFileId = 0;

                                // photo file id 조회
                                Cursor c = mContext.get().getContentResolver().query(
                                        ContactsContract.Data.CONTENT_URI, new String[]{
                                       ContactsContract.Data.DATA14,
                                    },
                                    Data._ID + "=?",
                                    new String[] {String.valueOf(dataId)}, null);
                                if (c != null && c.moveToFirst()) {
                                    photoFileId = c.getLong(0);
                                }
                                if (c != null) {
                                    c.close();
                                }

                                byte[] photoBytes = null;
                                Uri photoUri = ContentUris.withAppendedId(
                                        DisplayPhoto.CONTENT_URI, photoFileId);
                                // When a file id exists, the full-size photo is read in 16 KB
                                // chunks into memory. Any IOException, including a failed open,
                                // falls back to the thumbnail stored in Photo.PHOTO.
                                if(photoFileId != 0 && photoUri != null) {
                                    try {
                                        AssetFileDescriptor fd =
                                            mContext.get().getContentResolver().openAssetFileDescriptor(photoUri, "r");
                                        byte[] buffer = new byte[16384];
                                        FileInputStream fis = fd.createInputStream();
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        try {
                                            int size;
                                            while ((size = fis.read(buffer)) != -1) {
                                                baos.write(buffer, 0, size);
                                            }

                                            photoBytes = baos.toByteArray();
                                        } finally {
                                            baos.close();
                                            fis.close();
                                            fd.close();
                                        }
                                    } catch (IOException e) {
                                        Log.e(TAG, "Cannot read the display photo, keeping the thumbnail: " + e);
                                        photoBytes = entryValues.getAsByteArray(Photo.PHOTO);
                                    }
                                } else {
                                    photoBytes = entryValues.getAsByteArray(Photo.PHOTO);
                                }

                                // The first photo row becomes the entry even when photoBytes is
                                // null.
                                if (!existPhoto) {
                                    PhotoEntry photoEntry = new PhotoEntry(dataId, photoBytes);
                                    photoEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addPhoto(photoEntry);
                                    existPhoto = true;
                                }

                            } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String im = entryValues.getAsString(Im.DATA);
                                if (!TextUtils.isEmpty(im)) {
                                    int imType = -1;
                                    if (entryValues.containsKey(Im.PROTOCOL)) {
                                        imType = entryValues.getAsInteger(Im.PROTOCOL);
                                    }
                                    ImEntry imEntry = new ImEntry(dataId, imType, im);
                                    if (imType == Im.PROTOCOL_CUSTOM) {
                                        imEntry.setCustomLabel(
                                                entryValues.getAsString(Im.CUSTOM_PROTOCOL));
                                    }
                                    imEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addIm(imEntry);
                                }
                            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                // A postal entry is added only if at least one of the seven
                                // address fields is non-empty; type and label alone do not count.
                                boolean fDataExist = false;

                                String country = entryValues.getAsString(StructuredPostal.COUNTRY);
                                String region = entryValues.getAsString(StructuredPostal.REGION);
                                String city = entryValues.getAsString(StructuredPostal.CITY);
                                String street = entryValues.getAsString(StructuredPostal.STREET);
                                String postcode = entryValues.getAsString(StructuredPostal.POSTCODE);
                                String postbox = entryValues.getAsString(StructuredPostal.POBOX);
                                String neighborhood = entryValues.getAsString(StructuredPostal.NEIGHBORHOOD);

                                int postalType = -1;
                                if (entryValues.containsKey(StructuredPostal.TYPE)) {
                                    postalType = entryValues.getAsInteger(StructuredPostal.TYPE);
                                }
                                PostalEntry postalEntry = new PostalEntry(dataId, postalType);
                                if (postalType == StructuredPostal.TYPE_CUSTOM) {
                                    postalEntry.setCustomLabel(
                                            entryValues.getAsString(StructuredPostal.LABEL));
                                }

                                if (!TextUtils.isEmpty(country)) {
                                    postalEntry.setCountry(country);
                                    fDataExist = true;
                                }
                                if (!TextUtils.isEmpty(region)) {
                                    postalEntry.setRegion(region);
                                    fDataExist = true;
                                }
                                if (!TextUtils.isEmpty(city)) {
                                    postalEntry.setCity(city);
                                    fDataExist = true;
                                }
                                if (!TextUtils.isEmpty(street)) {
                                    postalEntry.setStreet(street);
                                    fDataExist = true;
                                }
                                if (!TextUtils.isEmpty(postcode)) {
                                    postalEntry.setPostCode(postcode);
                                    fDataExist = true;
                                }
                                if (!TextUtils.isEmpty(postbox)) {
                                    postalEntry.setPostBox(postbox);
                                    fDataExist = true;
                                }
                                if (!TextUtils.isEmpty(neighborhood)) {
                                    postalEntry.setNeighborhood(neighborhood);
                                    fDataExist = true;
                                }

                                if (fDataExist) {
                                    postalEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addPostal(postalEntry);
                                }

                            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String company = entryValues.getAsString(Organization.COMPANY);
                                String title = entryValues.getAsString(Organization.TITLE);

                                // An organization is kept when either company or title is present,
                                // and only the non-empty one is set on the entry.
                                if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(title)) {
                                    int organizationType = -1;
                                    if (entryValues.containsKey(Organization.TYPE)) {
                                        organizationType =
                                                entryValues.getAsInteger(Organization.TYPE);
                                    }
                                    OrganizationEntry organizationEntry =
                                            new OrganizationEntry(dataId, organizationType);
                                    if (organizationType == Organization.TYPE_CUSTOM) {
                                        organizationEntry.setCustomLabel(
                                                entryValues.getAsString(Organization.LABEL));
                                    }
                                    if (!TextUtils.isEmpty(company)) {
                                        organizationEntry.setCompany(company);
                                    }
                                    if (!TextUtils.isEmpty(title)) {
                                        organizationEntry.setTitle(title);
                                    }
                                    organizationEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addOrganization(organizationEntry);
                                }
                            } else if ("vnd.android.cursor.item/me2day".equals(mimeType)) {
                                String me2day = entryValues.getAsString(Data.DATA1);
                                if (!TextUtils.isEmpty(me2day) && !existMe2Day) {
                                    Me2DayEntry me2dayEntry = new Me2DayEntry(dataId, me2day);
                                    me2dayEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addMe2Day(me2dayEntry);
                                    existMe2Day = true;
                                }
                            } else if ("vnd.android.cursor.item/twitter".equals(mimeType)) {
                                String twitter = entryValues.getAsString(Data.DATA1);
                                if (!TextUtils.isEmpty(twitter) && !existTwitter) {
                                    TwitterEntry twitterEntry = new TwitterEntry(dataId, twitter);
                                    twitterEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addTwitter(twitterEntry);
                                    existTwitter = true;
                                }
                            } else if ("vnd.android.cursor.item/facebook".equals(mimeType)) {
                                String facebook = entryValues.getAsString(Data.DATA1);
                                if (!TextUtils.isEmpty(facebook) && !existFacebook) {
                                    FacebookEntry facebookEntry = new FacebookEntry(dataId, facebook);
                                    facebookEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addFacebook(facebookEntry);
                                    existFacebook = true;
                                }
                            } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                long groupId = entryValues.getAsLong(GroupMembership.GROUP_ROW_ID);
                                // Rows without a positive group id are skipped, matching
                                // buildValue, which writes a membership only for a positive group
                                // id.
                                if (groupId > 0) {
                                    GroupMembershipEntry memberEntry =
                                            new GroupMembershipEntry(dataId, groupId);
                                    memberEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addGroupmembership(memberEntry);
                                }
                            } else if (Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                // Relations are read only for accountless or Google contacts;
                                // Exchange contacts never expose them.
                                if (accountInfo == null || ACCOUNT_TYPE_GOOGLE.equals(accountInfo.type)) {
                                    String relation = entryValues.getAsString(Relation.NAME);
                                    if (!TextUtils.isEmpty(relation)) {
                                        int type = -1;
                                        if (entryValues.containsKey(Relation.TYPE)) {
                                            type = entryValues.getAsInteger(Relation.TYPE);
                                        }
                                        RelationEntry relationEntry =
                                                    new RelationEntry(dataId, type, relation);
                                        if (type == CommonDataKinds.Relation.TYPE_CUSTOM) {
                                            relationEntry.setCustomLabel(
                                                    entryValues.getAsString(Relation.LABEL));
                                        }
                                        relationEntry.mDataOrTypeUpdated = false;
                                        returnProfile.addRelation(relationEntry);
                                    }
                                }
                            } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                String sipAddress = entryValues.getAsString(SipAddress.SIP_ADDRESS);
                                if (!TextUtils.isEmpty(sipAddress) && !existSipAddress) {
                                    SipAddressEntry sipAddressEntry =
                                            new SipAddressEntry(dataId, sipAddress);
                                    sipAddressEntry.mDataOrTypeUpdated = false;
                                    returnProfile.addSipAddress(sipAddressEntry);
                                    existSipAddress = true;
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Closing the iterator also closes the cursor it wraps, including when a row throws
            // while being read.
            if (iterator != null) {
                iterator.close();
            }
        }

        return returnProfile;
    }

    /**
     * rewritable contacts cursor get from provider
     * @return cursor of contacts id
     */
    @Override
    public Cursor getRewritbleContactsId() {
        // Returns ids of non-deleted, writable raw contacts whose account type is Google, Exchange
        // or absent, the same set that checkValidAccountType accepts. The caller owns the cursor,
        // must close it, and may receive null.
        Cursor cursor = mContentResolver.query(
                RawContacts.CONTENT_URI,
                new String[] {
                        RawContacts._ID // 0
                },
                RawContacts.DELETED + "=0 AND "
                        + RawContacts.RAW_CONTACT_IS_READ_ONLY + "=0 "
                        + "AND (account_type = '" + ACCOUNT_TYPE_GOOGLE
                        + "' " + " OR account_type = '" + ACCOUNT_TYPE_EXCHANGE
                        + "'" +" OR account_type is null)",
                        null, null);
        return cursor;
    }

    /**
     * Insert a new group
     * @param group entry to be added
     * @return result of add
     */
    @Override
    public Uri insertGroup(GroupEntry newGroup) {
        Uri result = null;
        ContentValues values = new ContentValues();

        // A non-zero id means the entry already names a stored group, so it is refused.
        long groupId = newGroup.getId();
        if (groupId != 0) {
            Log.e(TAG, "group id must empty when inserting group");
            return result;
        }

        String grpName = newGroup.getGrpName();
        // The name must be unique among groups of the same account, or among accountless groups. A
        // null name passes this check because no title equals null, and is then rejected by the
        // check that follows.
        if (!isValidGroupName(newGroup.getAccount(), grpName, 0)) {
            Log.e(TAG, "group name is not vaild, check its name is already exist or system group name");
            return result;
        }
        if (grpName == null || !TextUtils.isGraphic(grpName)) {
            Log.e(TAG, "group name must be set");
            return result;
        }
        values.put(Groups.TITLE, grpName);
        // 항상 표시.
        values.put(Groups.GROUP_VISIBLE, 1);

        // 부가 정보.
        Account account = newGroup.getAccount();
        if (account != null) {
            values.put(RawContacts.ACCOUNT_NAME, account.name);
            values.put(RawContacts.ACCOUNT_TYPE, account.type);
        }

        // 정보 갱신 필요.
        fRefreshGroupInfo = true;
        result = mContentResolver.insert(Groups.CONTENT_URI, values);

        return result;
    }


    /**
     * Gather all group information
     * @return list of group info
     */
    @Override
    public ArrayList<GroupEntry> getAllGroupList() {
        ArrayList<GroupEntry> groupList = new ArrayList<GroupEntry>();

        // 정보 갱신 필요.
        fRefreshGroupInfo = true;

        GroupInfoCache infoCache = ensureGroupInfoCache();

        Iterator<GroupInfo> iter = infoCache.getGroupInfo().values().iterator();
        while (iter.hasNext()) {
            GroupInfo info = iter.next();
            groupList.add(info.toGroupEntry());
        }

        return groupList;
    }


    /**
     * Gather possible group entries by given account
     * @param Account to look for
     * @return list of group info
     */
    @Override
    public ArrayList<GroupEntry> getGroupList(Account account) {
        ArrayList<GroupEntry> groupList = new ArrayList<GroupEntry>();

        // 정보 갱신 필요.
        fRefreshGroupInfo = true;

        GroupInfoCache infoCache = ensureGroupInfoCache();

        Iterator<GroupInfo> iter = infoCache.getGroupInfo().values().iterator();
        while (iter.hasNext()) {
            GroupInfo info = iter.next();
            if (account != null) {
                // A match needs both account name and type; with a null account, only groups whose
                // name and type are both null are returned.
                if (account.name.equals(info.accountName) &&
                        account.type.equals(info.accountType)) {
                    groupList.add(info.toGroupEntry());
                }
            } else {
                // account null일 때는 no aacount 그룹만 추출
                if (info.accountName == null && info.accountType == null) {
                    groupList.add(info.toGroupEntry());
                }
            }
        }

        return groupList;
    }


    /**
     * update group
     * @param group entry to be updated
     */
    @Override
    public boolean updateGroup(GroupEntry newGroup) {
        boolean fSuccess = false;
        // The editable flag is read from the entry the caller passes in. Entries produced by
        // toGroupEntry mark default groups and Google system groups as not editable.
        if (!newGroup.isEditable()) {
            Log.e(TAG, "this group cannot be modified");
            return fSuccess;
        }

        ContentValues values = new ContentValues();
        Uri groupUri = null;

        long groupId = newGroup.getId();
        if (groupId == 0) {
            Log.e(TAG, "group id must be set when update group");
            return fSuccess;
        }
        groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);

        String grpName = newGroup.getGrpName();
        // The group's own id is excluded from the uniqueness check, so saving a group under its
        // current name is accepted.
        if (!isValidGroupName(newGroup.getAccount(), grpName, newGroup.getId())) {
            Log.e(TAG, "group name is not vaild, check its name is already exist or system group name");
            return fSuccess;
        }
        if (grpName ==  null || !TextUtils.isGraphic(grpName)) {
            Log.e(TAG, "group name must be set");
            return fSuccess;
        }
        values.put(Groups.TITLE, grpName);

        // Only the title is changed; account and visibility stay as stored. The cache is marked
        // dirty only when a row was actually updated.
        int numOfRowUpdate = mContentResolver.update(groupUri, values, null, null);
        if (numOfRowUpdate > 0) {
            fSuccess = true;

            // 정보 갱신 필요.
            fRefreshGroupInfo = true;
        }
        return fSuccess;
    }

    /**
     * delete group
     * @param group entrt to be deleted
     */
    @Override
    public boolean deleteGroup(long groupId) {
        boolean fSuccess = false;

        // The check uses the cached snapshot. An id not in that snapshot returns false without
        // logging.
        GroupInfoCache infoCache = ensureGroupInfoCache();

        HashMap<Long, GroupInfo> groupInfoMap = infoCache.getGroupInfo();
        GroupInfo groupInfo = groupInfoMap.get(groupId);
        if (groupInfo != null) {
            boolean fIsDeletable = false;

            // group 정보 확인해서 삭제 가능한지 판단.
            fIsDeletable = !groupInfo.isDefaultGroup;
            if (fIsDeletable) {
                // 그룹이 google 계정이면서 google에서 제공하는 그룹인 경우 삭제 안됨.
                fIsDeletable = !isGoogleSystemGroup(groupInfo.accountType, groupInfo.systemId);
            }

            if (fIsDeletable) {
                Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);

                int numOfRowUpdate = mContentResolver.delete(groupUri, null, null);
                if (numOfRowUpdate > 0) {
                    fSuccess = true;

                    // 정보 갱신 필요.
                    fRefreshGroupInfo = true;
                }
            } else {
                Log.e(TAG, "this group cannot be modified");
            }
        }

        return fSuccess;
    }

    /**
     * get group
     * @param group id to look for
     * @return group entry, or null if not found
     */
    @Override
    public GroupEntry getGroup(long groupId) {
        // Served from the cache without forcing a refresh. While the cache lives, repeated calls
        // return the same memoized GroupEntry instance.
        GroupEntry group = null;

        GroupInfoCache infoCache = ensureGroupInfoCache();

        HashMap<Long, GroupInfo> groupInfoMap = infoCache.getGroupInfo();
        GroupInfo groupInfo = groupInfoMap.get(groupId);
        if (groupInfo != null) {
            group = groupInfo.toGroupEntry();
        }

        return group;
    }


    /**
     * insert spped dial for given value, value must be 1 ~ 99
     * @param speed dial value
     * @param phone number data id
     * @return contents uri of result
     */
    @Override
    public Uri insertSpeedDial(int speedDialValue, long phoneNumberID) {
        // Stores a slot that points at a phone data row together with its separator-free number.
        // Returns the new row's URI, or null when the phone id is 0, the value is outside 1 to 99,
        // the slot is taken, or the phone row is missing or has an empty number.
        Uri  rtnUri = null;

        // 전화번호 id는 반드시 설정.
        if (phoneNumberID == 0) {
            Log.e(TAG, "phoneNumber data id must be set");
            return rtnUri;
        }

        // speed dial value는 1~99까지 있기 때문에 유효성 체크
        if (speedDialValue <= 0 || speedDialValue > 99) {
            Log.e(TAG, speedDialValue + " is not a vaild value, value must be 1 ~ 99");
            return rtnUri;
        }

        Uri sdialUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.VALUE_URI, speedDialValue);
        Cursor speedDialCursor = mContentResolver.query(sdialUri, SPEED_DIAL_PROJECTION, null, null, null);
        try {
            // 해당 위치에 이미 값이 있는경우 사용 할 수 없음.
            if (speedDialCursor != null && speedDialCursor.moveToFirst()) {
                Log.e(TAG, "Speed dial value " + speedDialValue + " is used, update speed dial or delete first");
                return rtnUri;
            }
        } finally {
            if (speedDialCursor != null) {
                speedDialCursor.close();
            }
        }

        long rawContact_Id = 0;
        String number = null;
        Uri phoneUri = ContentUris.withAppendedId(Phone.CONTENT_URI, phoneNumberID);
        Cursor phoneCursor = mContentResolver.query(phoneUri, PHONES_PROJECTION, null, null, null);
        try {
            if (phoneCursor != null) {
                if (!phoneCursor.moveToFirst()) {
                    Log.e(TAG, "No vaild phone information");
                    return rtnUri;
                }
                rawContact_Id = phoneCursor.getLong(PHONES_RAW_CONTACT_COLUMN);
                // stripSeparators removes formatting characters, so "(555) 123-4567" is stored as
                // "5551234567".
                number = PhoneNumberUtils.stripSeparators(phoneCursor.getString(PHONES_NUMBER_COLUMN));
                if (TextUtils.isEmpty(number)) {
                    return rtnUri;
                }
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        // If the phone query returned no cursor, the raw contact id stays 0 and nothing is
        // inserted.
        if (rawContact_Id != 0) {
            ContentValues values = new ContentValues();
            values.put("value", speedDialValue);
            values.put("rawcontact_id", rawContact_Id);
            values.put("data_id", phoneNumberID);
            values.put("number", number);

            rtnUri = mContentResolver.insert(SkyContacts.SpeedDial.CONTENT_URI, values);
        }

        return rtnUri;
    }

    /**
     * update speed dial for given value and phone number id
     * @param speed dial value
     * @param phone number data id
     * @return result of update
     */
    @Override
    public boolean updateSpeedDial(int speedDialValue, long phoneNumberID) {
        // Rewrites an existing slot to point at a phone data row and refreshes its stored number.
        // Returns true only if the slot exists, the phone row exists with a non-empty number, and
        // the update changed at least one row.
        boolean fSuccess = false;

        // 전화번호 id는 반드시 설정.
        if (phoneNumberID == 0) {
            Log.e(TAG, "phoneNumberId id must be set");
            return fSuccess;
        }

        int speedDialId = 0;

        // speed dial value는 1~99까지 있기 때문에 유효성 체크
        if (speedDialValue <= 0 || speedDialValue > 99) {
            Log.e(TAG, speedDialValue + " is not a vaild value, value must be 1 ~ 99");
            return fSuccess;
        }

        Uri sdialUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.VALUE_URI, speedDialValue);
        Cursor speedDialCursor = mContentResolver.query(sdialUri, SPEED_DIAL_PROJECTION, null, null, null);
        try {
            // 해당 speed dial 값에 대하여 식별 정보를 얻어옴.
            if (speedDialCursor != null && speedDialCursor.moveToFirst()) {
                // The slot's row id is read first because the update is addressed by row id, not
                // by slot value.
                speedDialId = speedDialCursor.getInt(SDIAL_ID_COLUMN);
            } else if (speedDialCursor != null) {
                Log.e(TAG, "Speed dial value " + speedDialValue + " is empty, use insertSpeedDial");
                return fSuccess;
            }
        } finally {
            if (speedDialCursor != null) {
                speedDialCursor.close();
            }
        }

        int rawContact_Id = 0;
        String number = null;
        Uri phoneUri = ContentUris.withAppendedId(Phone.CONTENT_URI, phoneNumberID);
        Cursor phoneCursor = mContentResolver.query(phoneUri, PHONES_PROJECTION, null, null, null);
        try {
            if (phoneCursor != null) {
                if (!phoneCursor.moveToFirst()) {
                    Log.e(TAG, "No vaild phone information");
                    return fSuccess;
                }
                rawContact_Id = phoneCursor.getInt(PHONES_RAW_CONTACT_COLUMN);
                number = PhoneNumberUtils.stripSeparators(phoneCursor.getString(PHONES_NUMBER_COLUMN));
                if (TextUtils.isEmpty(number)) {
                    return fSuccess;
                }
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        // A null speed-dial or phone cursor leaves the matching id at 0, which makes this test
        // fail and the method return false.
        if (rawContact_Id != 0 && speedDialId != 0) {
            ContentValues values = new ContentValues();
            values.put("value", speedDialValue);
            values.put("rawcontact_id", rawContact_Id);
            values.put("data_id", phoneNumberID);
            values.put("number", number);

            Uri speedDialuri = ContentUris.withAppendedId(SkyContacts.SpeedDial.CONTENT_URI, speedDialId);
            int numOfRowUpdate = mContentResolver.update(speedDialuri, values, null, null);
            if (numOfRowUpdate > 0) {
                fSuccess = true;
            }
        }

        return fSuccess;
    }

    /**
     * delete speed dial for given value
     * @param speed dial value
     * @return result of delete
     */
    @Override
    public boolean deleteSpeedDial(int speedDialValue) {
        // Removes the row occupying a slot; returns false for out-of-range values, empty slots, or
        // a delete that affected no rows.
        boolean fSuccess = false;
        int speedDialId = 0;

        // speed dial value는 1~99까지 있기 때문에 유효성 체크
        if (speedDialValue <= 0 || speedDialValue > 99) {
            Log.e(TAG, speedDialValue + " is not a vaild value, value must be 1 ~ 99");
            return fSuccess;
        }

        Uri sdialUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.VALUE_URI, speedDialValue);
        Cursor speedDialCursor = mContentResolver.query(sdialUri, SPEED_DIAL_PROJECTION, null, null, null);
        try {
            // 해당 speed dial 값에 대하여 식별 정보를 얻어옴.
            if (speedDialCursor != null && speedDialCursor.moveToFirst()) {
                speedDialId = speedDialCursor.getInt(SDIAL_ID_COLUMN);
            } else if (speedDialCursor != null) {
                Log.e(TAG, "Speed dial value " + speedDialValue + " is empty");
                return fSuccess;
            }
        } finally {
            if (speedDialCursor != null) {
                speedDialCursor.close();
            }
        }

        if (speedDialId != 0) {
            Uri speedDialUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.CONTENT_URI, speedDialId);
            int numOfRowDeleted = mContentResolver.delete(speedDialUri, null, null);
            if (numOfRowDeleted > 0) {
                fSuccess = true;
            }
        }

        return fSuccess;
    }


    /**
     * get speed dial for given value
     * @param speed dial value
     * @return speed dial entry, or null if not set
     */
    @Override
    public SpeedDialEntry getSpeedDial(int speedDialValue) {
        // Returns a slot only if its phone data row still exists and that row's number still
        // matches the stored number. The strict PhoneNumberUtils.compare is used for the match. A
        // slot whose number was edited or deleted elsewhere therefore reads as empty (null).
        SpeedDialEntry speedDialEntry = null;

        // speed dial value는 1~99까지 있기 때문에 유효성 체크
        if (speedDialValue <= 0 || speedDialValue > 99) {
            Log.e(TAG, speedDialValue + " is not a vaild value, value must be 1 ~ 99");
            return speedDialEntry;
        }

        Uri sdialUri = ContentUris.withAppendedId(SkyContacts.SpeedDial.VALUE_URI, speedDialValue);
        Cursor speedDialCursor = mContentResolver.query(sdialUri, SPEED_DIAL_PROJECTION, null, null, null);
        try {
            // 해당 speed dial 값에 대하여 식별 정보를 얻어옴.
            if (speedDialCursor != null && speedDialCursor.moveToFirst()) {
                long dataId = speedDialCursor.getLong(SDIAL_DATA_ID_COLUMN);
                String number = speedDialCursor.getString(SDIAL_PHONE_NUM_COLUMN);

                Uri phoneUri = ContentUris.withAppendedId(Phone.CONTENT_URI, dataId);
                Cursor dataCursor = mContentResolver.query(phoneUri, new String[] { Phone.NUMBER }, null, null, null);
                try {
                    if (dataCursor != null && dataCursor.moveToFirst()) {
                        // For example, a slot storing "5551234567" still matches a phone row
                        // "555-123-4567", but not one changed to "5559876543".
                        if (PhoneNumberUtils.compare(dataCursor.getString(0), number, true)) {
                            speedDialEntry = new SpeedDialEntryImpl(speedDialValue, number);
                            speedDialEntry.setRawContactId(speedDialCursor.getInt(SDIAL_RAWCONTACT_ID_COLUMN));
                            speedDialEntry.setDataId(dataId);
                        }
                    }
                } finally {
                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                }
            } else if (speedDialCursor != null) {
                Log.e(TAG, "Speed dial value " + speedDialValue + " is empty");
            }
        } finally {
            if (speedDialCursor != null) {
                speedDialCursor.close();
            }
        }

        return speedDialEntry;
    }

    /**
     * 전화번호 id으로 speed dial value를 얻기 위한 privete 함수
     *
     * @param phoneNumberID phone number data id registered as a speed dial
     */
    private int getSpeedDialValue(long phoneNumberID) {
        // Scans every speed-dial row and returns the first slot value pointing at the given data
        // id. It returns 0 when there is none, which is outside the valid 1 to 99 range and so
        // means no slot.
        int ret = 0;
        Cursor cursor = mContentResolver.query(SkyContacts.SpeedDial.CONTENT_URI,
                    new String[]{"value", "data_id"}, null, null, null);
        if (cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    long phoneNumId = cursor.getLong(1);
                    if (phoneNumberID == phoneNumId){
                        ret = cursor.getInt(0);
                        break;
                    }
                }
            }
            finally{
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Chooses the operation for one field entry of an existing raw contact. Id 0 gives an insert
     * bound to the raw contact. A positive id with null data gives a delete, except for photos.
     * Anything else gives an update of that data row. A non-positive raw contact id yields null,
     * which buildValue skips.
     */
    private Builder buildDiff(Long beforeId, EditEntry profile) {
        Builder builder = null;
        if (beforeId>0) {
            if(profile.getId() == 0) {
                builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValue(Data.RAW_CONTACT_ID, beforeId);
            } else if (profile.getId() > 0 &&
                    profile.mData == null &&
                    !Photo.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
                builder.withSelection(Data._ID + "=" + profile.getId(), null);
            } else {
                builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI);
                builder.withSelection(Data._ID + "=" + profile.getId(), null);
            }
        }
        return builder;
    }

    /**
     * Fills a builder with the columns for the entry's mime type and appends it to diff. Entries
     * with a null builder, no change, or an unknown mime type add nothing. For inserts, the
     * operation is appended only when a real value was written. Updates and deletes are appended
     * even without values.
     */
    private void buildValue(ArrayList<ContentProviderOperation> diff,
                            Builder builder,
                            ContactEntry.EditEntry profile,
                            boolean insert,
                            String masterAccountType) {
        boolean fDataValueExist = false;
        if (builder != null && profile.hasChanged()) {
            if(StructuredName.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                NameEntry name = (NameEntry)profile;
                String data = name.getName();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    // The whole name goes into GIVEN_NAME, and every other structured and phonetic
                    // part is set to null, so parts stored by earlier edits do not mix with the
                    // new name.
                    builder.withValue(StructuredName.GIVEN_NAME, data);
                    builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, null);
                    builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, null);
                    builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, null);
                    builder.withValue(StructuredName.FAMILY_NAME, null);
                    builder.withValue(StructuredName.MIDDLE_NAME, null);
                    builder.withValue(StructuredName.PREFIX, null);
                    builder.withValue(StructuredName.SUFFIX, null);
                    fDataValueExist = true;
                }
            } else if(Nickname.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                NickNameEntry nickname = (NickNameEntry)profile;
                String data = nickname.getNickName();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Nickname.NAME, data);
                    fDataValueExist = true;
                }
            } else if(CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                MemoEntry memo = (MemoEntry)profile;
                String data = memo.getMemo();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(CommonDataKinds.Note.NOTE, data);
                    fDataValueExist = true;
                }
            } else if(Photo.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                // A photo entry without data or bytes writes Photo.PHOTO as null. On insert this
                // operation is dropped because fDataValueExist stays false; on update it clears
                // the stored picture.
                if (profile.mData != null) {
                    PhotoEntry photo = (PhotoEntry)profile;
                    byte[] data = photo.getPhoto();
                    if (data != null) {
                        builder.withValue(Data.MIMETYPE, profile.mMimeType);
                        setPhotoBitmap(builder, data);
                        fDataValueExist = true;
                    } else {
                        // photo data delete
                        builder.withValue(Data.MIMETYPE, profile.mMimeType);
                        builder.withValue(Photo.PHOTO, null);
                    }
                } else {
                    // photo data delete
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Photo.PHOTO, null);
                }
            } else if(Phone.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                PhoneEntry phone = (PhoneEntry)profile;
                String data = phone.getNumber();
                int phoneType = phone.getDataType();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Phone.NUMBER, data);
                    // TYPE is written only if the account's table lists it; otherwise the number
                    // is stored without a type. For example, TYPE_OTHER is absent from the
                    // Exchange phone table, so an Exchange number keeps no type.
                    if (isSupportedType(masterAccountType, Phone.CONTENT_ITEM_TYPE, phoneType)) {
                        builder.withValue(Phone.TYPE, phoneType);
                        if (phoneType == CommonDataKinds.Phone.TYPE_CUSTOM) {
                            String customLabel = phone.getCustomLabel();
                            if (customLabel != null) {
                                builder.withValue(Phone.LABEL, customLabel);
                            } else {
                                // A custom type without a label is replaced by TYPE_MOBILE; the
                                // later withValue overwrites the TYPE set above.
                                builder.withValue(Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
                            }
                        }
                    }
                    fDataValueExist = true;
                }
            } else if(Email.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                EmailEntry email = (EmailEntry)profile;
                String data = email.getEmail();
                int emailType = email.getDataType();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Email.ADDRESS, data);
                    if (isSupportedType(masterAccountType, Email.CONTENT_ITEM_TYPE, emailType)) {
                        builder.withValue(Email.TYPE, emailType);
                        if (emailType == CommonDataKinds.Phone.TYPE_CUSTOM) {
                            String customLabel = email.getCustomLabel();
                            if (customLabel != null) {
                                builder.withValue(Email.LABEL, customLabel);
                            } else {
                                // An email custom type without a label falls back to TYPE_WORK,
                                // overwriting the TYPE written above.
                                builder.withValue(Email.TYPE, CommonDataKinds.Email.TYPE_WORK);
                            }
                        }
                    }
                    fDataValueExist = true;
                }
            } else if(CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                BlogEntry blog = (BlogEntry)profile;
                String data = blog.getBlog();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(CommonDataKinds.Website.URL, data);
                    fDataValueExist = true;
                }
            } else if(CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(profile.mMimeType)
                    || "vnd.almero.cursor.item/lunar_event".equals(profile.mMimeType)) {
                AnniversaryEntry anniversary = (AnniversaryEntry)profile;
                try{
                    int dateType = anniversary.getDateType();
                    int annivType = anniversary.getDataType();
                    // The date is normalized through format before it is stored, and data14 stores
                    // the date type so that getContact can read it back. Lunar events are checked
                    // against the regular event table.
                    if (!TextUtils.isEmpty(anniversary.mData)) {
                        builder.withValue(CommonDataKinds.Event.START_DATE
                                , format(anniversary.mData, dateType));

                        builder.withValue("data14", dateType);

                        builder.withValue(Data.MIMETYPE, profile.mMimeType);
                        if (isSupportedType(masterAccountType, CommonDataKinds.Event.CONTENT_ITEM_TYPE, annivType)) {
                            builder.withValue(CommonDataKinds.Event.TYPE, annivType);
                        }
                        fDataValueExist = true;
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "date is " + anniversary.mData + ". "
                            + e.getMessage());
                    return;
                }
            } else if(Im.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                ImEntry im = (ImEntry)profile;
                String data = im.getIm();
                int imType = im.getDataType();
                if (!TextUtils.isEmpty(im.mData)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Im.DATA, data);
                    // IM rows always get TYPE_OTHER. The account table checks only the protocol,
                    // and -1 is listed in every IM table, so an entry without a protocol still
                    // passes.
                    builder.withValue(CommonDataKinds.Im.TYPE, CommonDataKinds.Im.TYPE_OTHER);
                    if (isSupportedType(masterAccountType, CommonDataKinds.Im.CONTENT_ITEM_TYPE, imType)) {
                        builder.withValue(CommonDataKinds.Im.PROTOCOL, imType);
                        if (imType == Im.PROTOCOL_CUSTOM) {
                            String customLabel = im.getCustomLabel();
                            if (customLabel != null) {
                                builder.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, customLabel);
                            } else {
                                // A custom protocol without a name is stored as
                                // PROTOCOL_GOOGLE_TALK, overwriting the protocol written just
                                // above.
                                builder.withValue(Im.PROTOCOL, CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
                            }
                        }
                    }
                    fDataValueExist = true;
                }
            } else if(StructuredPostal.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                PostalEntry postal = (PostalEntry)profile;
                if (postal.mValues.size() > 0) {
                    int postalType = postal.getDataType();
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    // All address values carried by the entry are copied in one withValues call;
                    // TYPE and LABEL are added afterwards only if the account supports the type. A
                    // custom type without a label falls back to TYPE_HOME.
                    builder.withValues(postal.mValues);
                    if (isSupportedType(masterAccountType, StructuredPostal.CONTENT_ITEM_TYPE, postalType)) {
                        builder.withValue(StructuredPostal.TYPE, postalType);
                        if (postalType == StructuredPostal.TYPE_CUSTOM) {
                            String customLabel = postal.getCustomLabel();
                            if (customLabel != null) {
                                builder.withValue(StructuredPostal.LABEL, customLabel);
                            } else {
                                builder.withValue(StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME);
                            }
                        }
                    }
                    fDataValueExist = true;
                }
            } else if(Organization.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                OrganizationEntry organization = (OrganizationEntry)profile;
                if (organization.mValues.size() > 0) {
                    int organizationType = organization.getDataType();
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    // Company, title and any other stored values are copied together. A custom
                    // type without a label falls back to TYPE_WORK, and a type the account does
                    // not list is omitted.
                    builder.withValues(organization.mValues);
                    if (isSupportedType(masterAccountType, Organization.CONTENT_ITEM_TYPE, organizationType)) {
                        builder.withValue(Organization.TYPE, organizationType);
                        if (organizationType == Organization.TYPE_CUSTOM) {
                            String customLabel = organization.getCustomLabel();
                            if (customLabel != null) {
                                builder.withValue(Organization.LABEL, customLabel);
                            } else {
                                builder.withValue(Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
                            }
                        }
                    }
                    fDataValueExist = true;
                }
            } else if("vnd.android.cursor.item/me2day".equals(profile.mMimeType)) {
                Me2DayEntry me2day = (Me2DayEntry)profile;
                String data = me2day.getMe2Day();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Data.DATA1, data);
                    fDataValueExist = true;
                }
            } else if("vnd.android.cursor.item/twitter".equals(profile.mMimeType)) {
                TwitterEntry twitter = (TwitterEntry)profile;
                String data = twitter.getTwitter();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Data.DATA1, data);
                    fDataValueExist = true;
                }
            } else if("vnd.android.cursor.item/facebook".equals(profile.mMimeType)) {
                FacebookEntry facebook = (FacebookEntry)profile;
                String data = facebook.getFacebook();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Data.DATA1, data);
                    fDataValueExist = true;
                }
            } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                GroupMembershipEntry memberEntry = (GroupMembershipEntry)profile;
                long groupId = memberEntry.getGroupId();
                // Only a positive group id produces a membership row, the same rule getContact
                // uses when reading.
                if (groupId > 0) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
                    fDataValueExist = true;
                }
            } else if(Relation.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                RelationEntry relation = (RelationEntry)profile;
                String data = relation.getRelation();
                int type = relation.getDataType();
                if (!TextUtils.isEmpty(profile.mData)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(Relation.NAME, data);
                    // An unsupported relation type drops the entire relation, not just its TYPE
                    // column. Only the Google table lists relation types. Accountless contacts
                    // bypass the tables entirely.
                    if (!isSupportedType(masterAccountType, Relation.CONTENT_ITEM_TYPE, type)) {
                        return;
                    }
                    // A custom relation without a label is stored with no TYPE at all, unlike the
                    // other kinds, which fall back to a fixed type.
                    if (type == Relation.TYPE_CUSTOM) {
                        String customLabel = relation.getCustomLabel();
                        if (customLabel != null) {
                            builder.withValue(Relation.TYPE, type);
                            builder.withValue(Relation.LABEL, customLabel);
                        }
                    } else {
                        builder.withValue(Relation.TYPE, type);
                    }
                    fDataValueExist = true;
                }
            } else if(SipAddress.CONTENT_ITEM_TYPE.equals(profile.mMimeType)) {
                SipAddressEntry sipAddress = (SipAddressEntry)profile;
                String data = sipAddress.getSipAddress();
                if(!TextUtils.isEmpty(data)) {
                    builder.withValue(Data.MIMETYPE, profile.mMimeType);
                    builder.withValue(SipAddress.SIP_ADDRESS, data);
                    fDataValueExist = true;
                }
            } else {
                return;
            }

            // insert인 경우 데이터 필드 관련해서 data name만 있는 경우 insert하지 않음.
            if (!insert || (insert && fDataValueExist)) {
                diff.add(builder.build());
            }
        }
    }

    private void setPhotoBitmap(Builder builder, byte[] photo) {
        builder.withValue(Photo.PHOTO, photo);
        // Marking the photo row super-primary makes it the photo chosen for the aggregated
        // contact.
        builder.withValue(Data.IS_SUPER_PRIMARY, 1);
    }

    /**
     * Returns the id from the result of the first insert aimed at the raw contacts URI. The search
     * relies on results being index-aligned with diff. Returns -1 when no such insert exists.
     */
    private long getRawContactId(ArrayList<ContentProviderOperation> diff, ContentProviderResult[] results) {
        int diffSize = diff.size();
        for (int i = 0; i < diffSize; i++) {
            ContentProviderOperation operation = diff.get(i);
            // the raw contact insert operation
            if (operation.isInsert()
                    && operation.getUri().getEncodedPath().contains(RawContacts.CONTENT_URI.getEncodedPath())) {
                return ContentUris.parseId(results[i].uri);
            }
        }

        return -1;
    }

    /**
     * Used by queryAccount to resolve a sync adapter's account type; throws instead of returning
     * null when the type has no authenticator.
     */
    private static AuthenticatorDescription findAuthenticator(AuthenticatorDescription[] auths, String accountType) {
        for (AuthenticatorDescription auth : auths) {
            if (accountType.equals(auth.type)) {
                return auth;
            }
        }
        throw new IllegalStateException("Couldn't find authenticator for specific account type");
    }

    @Override
    public void setDefaultKindByAccountType() {
        SparseIntArray phoneField = new SparseIntArray();
        phoneField.put(CommonDataKinds.Phone.TYPE_HOME, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_WORK, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_MOBILE, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_FAX_HOME, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_FAX_WORK, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_PAGER, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_OTHER, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_CUSTOM, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_CALLBACK, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_CAR, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_COMPANY_MAIN, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_ISDN, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_MAIN, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_RADIO, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_TTY_TDD, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_WORK_MOBILE, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_WORK_PAGER, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_ASSISTANT, -1);
        phoneField.put(CommonDataKinds.Phone.TYPE_MMS, -1);

        SparseIntArray emailField = new SparseIntArray();
        emailField.put(CommonDataKinds.Email.TYPE_HOME, -1);
        emailField.put(CommonDataKinds.Email.TYPE_WORK, -1);
        emailField.put(CommonDataKinds.Email.TYPE_MOBILE, -1);
        emailField.put(CommonDataKinds.Email.TYPE_OTHER, -1);
        emailField.put(CommonDataKinds.Email.TYPE_CUSTOM, -1);

        SparseIntArray postalField = new SparseIntArray();
        postalField.put(CommonDataKinds.StructuredPostal.TYPE_HOME, -1);
        postalField.put(CommonDataKinds.StructuredPostal.TYPE_WORK, -1);
        postalField.put(CommonDataKinds.StructuredPostal.TYPE_OTHER, -1);
        postalField.put(CommonDataKinds.StructuredPostal.TYPE_CUSTOM, -1);

        SparseIntArray imField = new SparseIntArray();
        imField.put(CommonDataKinds.Im.PROTOCOL_AIM, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_MSN, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_QQ, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_YAHOO, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_SKYPE, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_ICQ, -1);
        imField.put(CommonDataKinds.Im.PROTOCOL_JABBER, -1);
        // Adds -1, the IM protocol getContact assigns when a row has no protocol, so that value
        // passes isSupportedType.
        imField.put(-1, -1);

        SparseIntArray organizationField = new SparseIntArray();
        organizationField.put(CommonDataKinds.Organization.TYPE_WORK, -1);
        organizationField.put(CommonDataKinds.Organization.TYPE_OTHER, -1);
        organizationField.put(CommonDataKinds.Organization.TYPE_CUSTOM, -1);

        SparseIntArray eventField = new SparseIntArray();
        eventField.put(CommonDataKinds.Event.TYPE_BIRTHDAY, -1);
        eventField.put(CommonDataKinds.Event.TYPE_ANNIVERSARY, -1);
        eventField.put(CommonDataKinds.Event.TYPE_OTHER, -1);

        SparseIntArray relationField = new SparseIntArray();
        relationField.put(CommonDataKinds.Relation.TYPE_ASSISTANT, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_BROTHER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_CHILD, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_FATHER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_FRIEND, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_MANAGER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_MOTHER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_PARENT, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_PARTNER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_REFERRED_BY, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_RELATIVE, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_SISTER, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_SPOUSE, -1);
        relationField.put(CommonDataKinds.Relation.TYPE_CUSTOM, -1);

        // The no-account table has no relation entry. isSupportedType answers true for
        // ACCOUNT_TYPE_NULL before looking at any table, so these lists are not consulted.
        HashMap<String, SparseIntArray> fallBackSource = new HashMap<String, SparseIntArray>();
        fallBackSource.put(Phone.CONTENT_ITEM_TYPE, phoneField);
        fallBackSource.put(CommonDataKinds.Email.CONTENT_ITEM_TYPE, emailField);
        fallBackSource.put(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, postalField);
        fallBackSource.put(CommonDataKinds.Im.CONTENT_ITEM_TYPE, imField);
        fallBackSource.put(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, organizationField);
        fallBackSource.put(CommonDataKinds.Event.CONTENT_ITEM_TYPE, eventField);
        mKindSections.put(ACCOUNT_TYPE_NULL, fallBackSource);

        // google source
        SparseIntArray googlePhoneField = new SparseIntArray();
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_HOME, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_WORK, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_MOBILE, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_FAX_HOME, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_FAX_WORK, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_PAGER, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_OTHER, -1);
        googlePhoneField.put(CommonDataKinds.Phone.TYPE_CUSTOM, -1);

        SparseIntArray googleEmailField = new SparseIntArray();
        googleEmailField.put(CommonDataKinds.Email.TYPE_HOME, -1);
        googleEmailField.put(CommonDataKinds.Email.TYPE_WORK, -1);
        googleEmailField.put(CommonDataKinds.Email.TYPE_CUSTOM, -1);
        googleEmailField.put(CommonDataKinds.Email.TYPE_OTHER, -1);

        HashMap<String, SparseIntArray> googleSource = new HashMap<String, SparseIntArray>();
        googleSource.put(Phone.CONTENT_ITEM_TYPE, googlePhoneField);
        googleSource.put(CommonDataKinds.Email.CONTENT_ITEM_TYPE, googleEmailField);
        googleSource.put(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, postalField);
        googleSource.put(CommonDataKinds.Im.CONTENT_ITEM_TYPE, imField);
        googleSource.put(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, organizationField);
        googleSource.put(CommonDataKinds.Event.CONTENT_ITEM_TYPE, eventField);
        googleSource.put(CommonDataKinds.Relation.CONTENT_ITEM_TYPE, relationField);
        mKindSections.put(ACCOUNT_TYPE_GOOGLE, googleSource);

        // exchange source
        SparseIntArray exchgPhoneFieldCount = new SparseIntArray();
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_HOME, 2);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_WORK, 2);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_MOBILE, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_FAX_HOME, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_FAX_WORK, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_PAGER, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_COMPANY_MAIN, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_RADIO, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_MMS, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_ASSISTANT, 1);
        exchgPhoneFieldCount.put(CommonDataKinds.Phone.TYPE_CAR, 1);

        SparseIntArray exchgPostalField = new SparseIntArray();
        exchgPostalField.put(CommonDataKinds.StructuredPostal.TYPE_HOME, 1);
        exchgPostalField.put(CommonDataKinds.StructuredPostal.TYPE_WORK, 1);
        exchgPostalField.put(CommonDataKinds.StructuredPostal.TYPE_OTHER, 1);

        SparseIntArray exchgEventField = new SparseIntArray();
        exchgEventField.put(CommonDataKinds.Event.TYPE_BIRTHDAY, 1);

        HashMap<String, SparseIntArray> exchangeSource = new HashMap<String, SparseIntArray>();
        exchangeSource.put(Phone.CONTENT_ITEM_TYPE, exchgPhoneFieldCount);
        exchangeSource.put(CommonDataKinds.Email.CONTENT_ITEM_TYPE, emailField);
        exchangeSource.put(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, exchgPostalField);
        exchangeSource.put(CommonDataKinds.Im.CONTENT_ITEM_TYPE, imField);
        exchangeSource.put(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, organizationField);
        exchangeSource.put(CommonDataKinds.Event.CONTENT_ITEM_TYPE, exchgEventField);
        mKindSections.put(ACCOUNT_TYPE_EXCHANGE, exchangeSource);
    }

    /**
     * Returns true for no-account contacts. For Google and Exchange, it returns true only when the
     * type code is a key in that account's list for the mime type. A missing account table, a
     * missing mime list or an empty mime type gives false.
     */
    private boolean isSupportedType(final String masterAccountType, String mimeType, int type) {
        // 내부적인 계정에서는 모든 항목변경할 수 있음.
        if (TextUtils.isEmpty(masterAccountType) || masterAccountType.equals(ACCOUNT_TYPE_NULL)) {
            return true;
        }

        boolean fRet = false;
        if (!TextUtils.isEmpty(mimeType)) {
            HashMap<String, SparseIntArray> kindMap = mKindSections.get(masterAccountType);
            if (kindMap != null) {
                SparseIntArray kindList = kindMap.get(mimeType);
                if (kindList != null) {
                    // The large number is only a default returned for absent keys. Every stored
                    // value is -1, 1 or 2, so a different result means the key exists. For
                    // example, TYPE_MMS on Google is absent and returns false.
                    int foundKind = kindList.get(type, 268435456);
                    if (foundKind != 268435456) {
                        fRet = true;
                    }
                }
            }
        }

        return fRet;
    }

    /**
     * Contact writes accept only no account, ACCOUNT_TYPE_GOOGLE and ACCOUNT_TYPE_EXCHANGE;
     * insertContact and updateContact return early for any other type.
     */
    private boolean checkValidAccountType(Account account) {
        boolean vaild = false;
        if (account == null) {
            vaild = true;
        } else if (ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
            vaild = true;
        } else if (ACCOUNT_TYPE_EXCHANGE.equals(account.type)) {
            vaild = true;
        }
        return vaild;
    }


    /**
     * True only when the group belongs to ACCOUNT_TYPE_GOOGLE and its system id is one of
     * GOOGLE_SYSTEM_GRP_ID; an empty system id is never a system group.
     */
    private boolean isGoogleSystemGroup(String accountType, String systemId){
        boolean fIsSystemGroup = false;

        if (TextUtils.isEmpty(systemId)) return fIsSystemGroup;

        if (ACCOUNT_TYPE_GOOGLE.equals(accountType)) {
            for (int i = 0; i < GOOGLE_SYSTEM_GRP_ID.length; i++) {
                if (systemId.equals(GOOGLE_SYSTEM_GRP_ID[i])) {
                    return true;
                }
            }
        }

        return fIsSystemGroup;
    }

    /**
     * Returns false if another group of the same account (both name and type), or another
     * accountless group, already uses the exact title. The check is case-sensitive, compares
     * stored titles rather than resolved resource titles, and skips myGroupId and untitled groups.
     */
    private boolean isValidGroupName(Account account, String newGroupName, long myGroupId) {
        boolean vaild = true;

        GroupInfoCache infoCache = ensureGroupInfoCache();
        Iterator<GroupInfo> iter = infoCache.getGroupInfo().values().iterator();
        while (iter.hasNext()) {
            GroupInfo info = iter.next();
            if (info.groupId != myGroupId && !TextUtils.isEmpty(info.groupTitle)) {
                if (account != null) {
                    if (!account.name.equals(info.accountName) ||
                            !account.type.equals(info.accountType)) {
                        continue;
                    }
                    if (info.groupTitle.equals(newGroupName)) {
                        vaild = false;
                        break;
                    }
                } else {
                    // account null인 경우 no account의 그룹만 체크
                    if (info.accountName != null || info.accountType != null) {
                        continue;
                    }
                    if (info.groupTitle.equals(newGroupName)) {
                        vaild = false;
                        break;
                    }
                }
            }
        }
        return vaild;
    }


    /**
     * Rebuilding replaces the whole cache. Because the constructor clears fRefreshGroupInfo, a
     * list call that sets the flag triggers exactly one requery.
     */
    private GroupInfoCache ensureGroupInfoCache() {
        if (mGroupInfoCache == null || fRefreshGroupInfo) {
            mGroupInfoCache = new GroupInfoCache();
        }
        return mGroupInfoCache;
    }


    /**
     * Snapshot of one Groups row. Its public fields are read directly by the outer class for
     * filtering and permission checks.
     */
    private class GroupInfo {
        public long groupId;
        public String accountName;
        public String accountType;
        public String groupTitle;
        public String resPackage;
        public Integer titleRes;
        public String systemId;
        public boolean isDefaultGroup;

        private GroupEntry mGroupEntry;

        public GroupInfo(long groupId, String accountName, String accountType, String groupTitle, String resPackage,
                Integer titleRes, String systemId, boolean isDefaultGroup) {
            this.groupId = groupId;
            this.accountName = accountName;
            this.accountType = accountType;
            this.groupTitle = groupTitle;
            this.resPackage = resPackage;
            this.titleRes = titleRes;
            this.systemId = systemId;
            this.isDefaultGroup = isDefaultGroup;
        }

        /**
         * Builds the GroupEntry once and memoizes it. A title resource, when present, replaces the
         * stored title. An empty result falls back to the platform's unknown-name string. The
         * entry is editable only if the group is not default, not a Google system group, and does
         * not have a fixed built-in title.
         */
        public GroupEntry toGroupEntry() {
            if (mGroupEntry == null) {
                Account account = null;
                if (accountName != null && accountType != null) {
                    // An account is attached only when both name and type are present; a
                    // half-filled pair yields an accountless entry.
                    account = new Account(accountName, accountType);
                }

                String groupName = groupTitle;
                if (titleRes != null) {
                    String packageName = resPackage;
                    groupName = mContext.get().getPackageManager().getText(packageName, titleRes, null).toString();
                }
                if (TextUtils.isEmpty(groupName)) {
                    groupName = mContext.get().getString(android.R.string.unknownName);
                }

                mGroupEntry = new GroupEntryImpl(account, groupId, groupName);

                boolean fEditable = !isDefaultGroup &&
                        !"Starred in Android".equals(groupName) &&
                        !isGoogleSystemGroup(accountType, systemId);
                mGroupEntry.setEditable(fEditable);
            }

            // GroupEntry 는 내부에서 바뀌지 않는다.(바꾸면 안된다)
            return mGroupEntry;
        }
    }

    /**
     * Loads every live group at construction. The outer helper then uses the snapshot for listing,
     * name checks, membership checks and deletion until fRefreshGroupInfo is set again.
     */
    private class GroupInfoCache {
        // group id별 그룹 정보.
        HashMap<Long, GroupInfo> mGroupInfo = new HashMap<Long, GroupInfo>();

        public GroupInfoCache() {
            final String[] PROJECTION = new String[] {
                    Groups._ID,                 // 0
                    Groups.ACCOUNT_NAME,        // 1
                    Groups.ACCOUNT_TYPE,        // 2
                    Groups.TITLE,               // 3
                    Groups.RES_PACKAGE,         // 4
                    Groups.TITLE_RES,           // 5
                    Groups.SYSTEM_ID,           // 6
                    Groups.AUTO_ADD,            // 7
            };
            Cursor c = mContentResolver.query(Groups.CONTENT_URI,
                    PROJECTION,
                    Groups.DELETED + "!=1" + " AND (" + Groups.SOURCE_ID + " != 'plus' OR " + Groups.SOURCE_ID + " is null)",
                    null,
                    null);
            try {
                if (c != null) {
                    while (c.moveToNext()) {
                        // A null TITLE_RES is kept as null so that toGroupEntry uses the stored
                        // title. AUTO_ADD = 1 marks the group as default.
                        mGroupInfo.put(c.getLong(0), new GroupInfo(c.getLong(0),
                                c.getString(1),
                                c.getString(2),
                                c.getString(3),
                                c.getString(4),
                                c.isNull(5) ? null : c.getInt(5),
                                c.getString(6),
                                c.getInt(7) == 1));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Clearing the outer flag here ties the refresh state to a successful construction of
            // the snapshot.
            fRefreshGroupInfo = false;
        }

        public HashMap<Long, GroupInfo> getGroupInfo() {
            return mGroupInfo;
        }

        /**
         * Compares account names only, not types. A null name requires a group whose account name
         * is also null, and an unknown group id always gives false.
         */
        public boolean isPossibleToAdd(String accountName, long groupId) {
            boolean okToAdd = false;

            GroupInfo info = mGroupInfo.get(groupId);
            if (info != null) {
                if (accountName == null) {
                    okToAdd = info.accountName == null;
                } else {
                    okToAdd = accountName.equals(info.accountName);
                }
            }

            return okToAdd;
        }

        /**
         * True only for a cached group of ACCOUNT_TYPE_GOOGLE whose system id is
         * GOOGLE_MY_CONTACTS_SYSTEM_ID.
         */
        public boolean isGoogleMyContacts(long groupId) {
            boolean googleMyContacts = false;

            GroupInfo info = mGroupInfo.get(groupId);
            if (info != null && GOOGLE_MY_CONTACTS_SYSTEM_ID.equals(info.systemId)) {
                if (ACCOUNT_TYPE_GOOGLE.equals(info.accountType)) {
                    googleMyContacts = true;
                }
            }

            return googleMyContacts;
        }
    }



    /**
     * Normalizes an event date for storage or display according to its date type. Empty input and
     * unknown date types throw ParseException, which callers treat as an unusable date.
     */
    private String format(String date, int dateType) throws ParseException {
        if (TextUtils.isEmpty(date)) {
            throw new ParseException("date not set", 0);
        }

        // Date type 0 is normalized to a known pattern, types 1 and 2 are kept as stored.
        switch (dateType) {
            case 1:
            case 2:
                return date;
            case 0:
                final ParsePosition position = new ParsePosition(0);
                for (SimpleDateFormat fmt : DATE_FORMATS) {
                    // Every pattern object is a shared static SimpleDateFormat, which keeps
                    // mutable parse state. Parsing and output formatting therefore run under one
                    // lock on the array.
                    synchronized (DATE_FORMATS) {
                        position.setIndex(0);
                        final Date out = fmt.parse(date, position);
                        // A pattern counts only if it consumes the entire string. For example,
                        // "2012-03-12T10:20:30.000Z" stops "yyyy-MM-dd" at index 10, then matches
                        // the third pattern in full and is returned as "2012-03-12".
                        if (position.getIndex() == date.length()) {
                            // A yearless match is written back without a year. Every other match
                            // keeps only its date part in "yyyy-MM-dd" form.
                            if (fmt.toPattern().equals(PATTERN_WITHOUT_YEAR)) {
                                return OUT_FORMAT_WITHOUT_YEAR.format(out);
                            } else {
                                return OUT_FORMAT_WITH_YEAR.format(out);
                            }
                        }
                    }
                }
                // No pattern consumed the full string; getContact skips the row, and buildValue
                // drops the entry.
                throw new ParseException("not support pattern", 0);
            default:
                throw new ParseException("not support date type", 0);
        }
    }
}
