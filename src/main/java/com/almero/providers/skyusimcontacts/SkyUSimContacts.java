/*
 * Defines the contract for a content provider of USIM phonebook contacts and groups: its
 * authority, content URIs, column names, intent action strings and numeric codes, plus the methods
 * an implementation must supply. Each URI is built by appending a path segment to AUTHORITY_URI.
 * Each SKY_USIM_* string equals the segment of one top-level URI. Count and length methods take
 * the SUBFN_*, *_RECORD_COUNT, TYPE_* and PBM_*_INDEX constants as arguments, and the load-state
 * methods take the USIM_LOAD_* values.
 */
package com.almero.providers.skyusimcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public interface SkyUSimContacts {

	public static final String AUTHORITY = "com.almero.skyusimcontacts";
	
    public static final Uri AUTHORITY_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
            "://" + AUTHORITY);

    /**
     * Its segment "usim_init_db" is the only top-level path here with no matching SKY_USIM_*
     * string.
     */
    public static final Uri INIT_DB_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usim_init_db");
    public static final Uri CONTENT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usim");
    /**
     * The deprecated count and checkload URIs sit beside the deprecated getUSIMInfo, whose comment
     * says it reports load state or record counts for a matched uri.
     */
    @Deprecated
    public static final Uri CHECKLOAD_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimcheckload");
    @Deprecated
    public static final Uri MAX_COUNT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimcount");
    @Deprecated
    public static final Uri NUM_COUNT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimnumcount");
    @Deprecated
    public static final Uri MAX_GRP_COUTN_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimcountgrp");
    @Deprecated
    public static final Uri NUM_GRP_COUNT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimnumgrpcount");
    public static final Uri SEARCHBOOK_DIALER_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimsearchbookdialer");
    public static final Uri SEARCHBOOK_RECENTCALL_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimsearchbookrecentcall");
    public static final Uri GRP_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimgrp");
    public static final Uri LOADGRP_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimloadgrp");
    public static final Uri READALLGRP_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimreadallgrp");
    @Deprecated
    public static final Uri FREE_COUTNT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimfreecount");
    @Deprecated
    public static final Uri FREE_GRP_COUNT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimfreegrpcount");
    @Deprecated
    public static final Uri FREE_FIELD_COUNT_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI, "usimfreefieldcount");
	
	/**
	 * Interface members are implicitly public and static, so this table class is reachable as
	 * SkyUSimContacts.Contacts; it inherits _ID and _COUNT from BaseColumns and the USIM columns
	 * from ContactsColumns.
	 */
	public final class Contacts implements BaseColumns, ContactsColumns {
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				SkyUSimContacts.AUTHORITY_URI, "usim_contacts");
		
	    /**
	     * Sits one level below CONTENT_URI, under "usim_contacts/filter".
	     */
	    public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(SkyUSimContacts.AUTHORITY_URI,
                "usim_contacts/filter");
	    
	    /**
	     * Follows Android's MIME convention: the dir type names a set of rows and the item type
	     * below names a single row.
	     */
	    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/usim_contacts";
		
	    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/usim_contacts";
	}
	
	/**
	 * Although declared without public, this nested interface is implicitly public, so its names
	 * are also usable directly.
	 */
	interface ContactsColumns {
		public static final String RECORD_ID = "record_id";
		public static final String NAME = "name";
		public static final String NUMBER = "number";
		public static final String ADDNUMBER = "addnumber";
		public static final String EMAIL = "email";
		public static final String GROUP_ID = "group_id";
		public static final String PRIVATE_SETTINGS = "private_settings";
	}
	
	/**
	 * These action strings share the prefix com.almero.app.skyusimcontacts.action, apart from the
	 * USIM_*_ACTION group further down.
	 */
	public static final String ACTION_PBM_SIM_INIT_DONE = "com.almero.app.skyusimcontacts.action.PBM_SIM_INIT_DONE";
	
	public static final String ACTION_LOAD_USIM = "com.almero.app.skyusimcontacts.action.LOAD_USIM";
	public static final String ACTION_VIEW_USAGE_INFO = "com.almero.app.skyusimcontacts.action.VIEW_USAGE_INFO";
	public static final String ACTION_EXPORT_COPY_TO_USIM = "com.almero.app.skyusimcontacts.action.EXPORT_COPY_TO_USIM";
	public static final String ACTION_EXPORT_MOVE_TO_USIM = "com.almero.app.skyusimcontacts.action.EXPORT_MOVE_TO_USIM";
	public static final String ACTION_DELETE_USIM = "com.almero.app.skyusimcontacts.action.DELETE_USIM";
	public static final String ACTION_IMPORT_COPY_TO_PHONE = "com.almero.app.skyusimcontacts.action.IMPORT_COPY_TO_PHONE";
	public static final String ACTION_IMPORT_MOVE_TO_PHONE = "com.almero.app.skyusimcontacts.action.IMPORT_MOVE_TO_PHONE";
	public static final String ACTION_DELETE_USIM_GROUP = "com.almero.app.skyusimcontacts.action.DELETE_USIM_GROUP";
	
	
	/**
	 * Sub-function codes run from 1 to 9, so SUBFN_DEFAULT at 0 cannot clash with any of them.
	 */
	public static final int SUBFN_ADN = 1;
	public static final int SUBFN_GENERIC = 2;
	public static final int SUBFN_ANR = 3;
	public static final int SUBFN_EXT1 = 4;
	public static final int SUBFN_EMAIL = 5;
	public static final int SUBFN_GAS = 6;
	public static final int SUBFN_ICI = 7;
	public static final int SUBFN_OCI = 8;
	public static final int SUBFN_FIND_NUM = 9;

	/**
	 * These are the values for getRecordCount's mode argument; MAX takes 0 even though it is
	 * listed last.
	 */
	public static final int USED_RECORD_COUNT = 1;
	public static final int FREE_RECORD_COUNT = 2;
	public static final int MAX_RECORD_COUNT = 0;
	
	public static final int SUBFN_DEFAULT = 0;
	
	/**
	 * PBM_NUM_RECS_ADN is 0 and PBM_NUM_RECS_ADN_GAS is 1, so these two codes overlap the values
	 * of SUBFN_DEFAULT and SUBFN_ADN.
	 */
	public static final int PBM_NUM_RECS_ADN = 0;
	public static final int PBM_NUM_RECS_ADN_GAS = 1;
	
	/**
	 * Read-result codes are contiguous from 10000 to 10005, well above every other numeric
	 * constant here.
	 */
	public static final int PBM_READ_RECORD_SUCCESS = 10000;
	public static final int PBM_READ_RECORD_EMPTY   = 10001;
	public static final int PBM_READ_RECORD_FAIL    = 10002;
	public static final int PBM_READ_RECORD_NOT_READY = 10003;
	public static final int PBM_READ_RECORD_READY = 10004;
	public static final int PBM_READ_RECORD_ERROR = 10005;
	
	/**
	 * Request codes run from 0x1 to 0x9, one for each kind of phonebook operation named.
	 */
	public static final int FW_QMI_GET_PB_STATE_SKY = 0x1;
	public static final int FW_QMI_READ_RECORD_SKY = 0x2;
	public static final int FW_QMI_WRITE_RECORD_SKY = 0x3;
	public static final int FW_QMI_DEL_RECORD_SKY = 0x4;
	public static final int FW_QMI_READ_GAS_SKY = 0x5;
	public static final int FW_QMI_SET_GAS_SKY = 0x6;
	public static final int FW_QMI_GET_PB_INFO_SKY = 0x7;
	public static final int FW_QMI_GET_PB_NUM_RECS_SKY = 0x8;
	public static final int FW_QMI_GET_FILE_INFO_SKY = 0x9;
	
	/**
	 * These actions use the prefix com.almero.app.contacts.action rather than the provider's own
	 * prefix; both USIM_LOAD_ACTION here and ACTION_LOAD_USIM above end in LOAD_USIM but are
	 * different strings.
	 */
	public static final String USIM_INSERT_ACTION = "com.almero.app.contacts.action.INSERT_USIM";
	public static final String USIM_INSERT_GRP_ACTION = "com.almero.app.contacts.action.INSERT_GRP_USIM";
	public static final String USIM_EDIT_ACTION = "com.almero.app.contacts.action.EDIT_USIM";
	public static final String USIM_EDIT_GRP_ACTION = "com.almero.app.contacts.action.EDIT_GRP_USIM";
	public static final String USIM_COPY_MOVE_ACTION = "com.almero.app.contacts.action.COPY_MOVE_USIM";
	public static final String USIM_VIEW_ACTION = "com.almero.app.contacts.action.USIMVIEW";
	public static final String USIM_CALL_ACTION = "com.almero.app.contacts.action.CALL_USIM";
	public static final String USIM_LOAD_ACTION = "com.almero.app.contacts.action.LOAD_USIM";
	public static final String USIM_LIST_GROUP_ACTION = "com.almero.app.contacts.action.USIM_LIST_GROUP_ACTION";
	public static final String USIM_SEND_DATA_ACTION = "com.almero.app.contacts.action.SEND_DATA_USIM";

	public final static String SKY_USIM_USIM = "usim";
	
	public final static String SKY_USIM_CHECKLOAD = "usimcheckload";
	public final static String SKY_USIM_MAX_COUNT = "usimcount";
	public final static String SKY_USIM_NUM_COUNT = "usimnumcount";
	public final static String SKY_USIM_MAX_GRP_COUTNT = "usimcountgrp";
	public final static String SKY_USIM_NUM_GRP_COUNT = "usimnumgrpcount";
	
	public final static String SKY_USIM_FREE_COUTNT = "usimfreecount";
	public final static String SKY_USIM_FREE_GRP_COUNT = "usimfreegrpcount";
	public final static String SKY_USIM_SEARCHBOOK_DIALER = "usimsearchbookdialer";
	public final static String SKY_USIM_SEARCHBOOK_RECENTCALL = "usimsearchbookrecentcall";
	public final static String SKY_USIM_GRP = "usimgrp";
	public final static String SKY_USIM_READALLGRP = "usimreadallgrp";
	public final static String SKY_USIM_LOADGRP = "usimloadgrp";
	
	public final static String SKY_USIM_FREE_FIELD_COUNT = "usimfreefieldcount";
	
	// USIM field numbers
        public static final int PBM_NAME_INDEX = 0;
        public static final int PBM_NUMBER_INDEX = 1;
        public static final int PBM_ADDNUMBER_INDEX = 2;
        public static final int PBM_GROUPID_INDEX = 3;
        public static final int PBM_EMAIL_INDEX = 4;
        public static final int PBM_GROUPNAME_INDEX = 5;
	/**
	 * TYPE_* codes are numbered apart from the PBM_*_INDEX field numbers: email is TYPE 3 but
	 * index 4, and group name is TYPE 2 but index 5, so the two sets cannot be swapped.
	 */
	public final static int TYPE_NAME = 0;
	public final static int TYPE_NUMBER = 1;
	public final static int TYPE_GROUPNAME = 2;
	public final static int TYPE_EMAIL = 3;

	public final static int OPERATOR_SKT = 0;
	public final static int OPERATOR_KT = 1;
	public final static int OPERATOR_LGU = 2;

	/**
	 * Fixed to OPERATOR_LGU (2) at compile time; since it is a constant, javac inlines it into
	 * callers, so changing it requires recompiling them.
	 */
	public final static int operator = OPERATOR_LGU; // SKT = 0, KT = 1, LGU = 2
	
	/**
	 * The four load states range from 0 to 3 and are the values that setUSimLoadState and
	 * getUSimLoadState pass.
	 */
	public final static int USIM_LOAD_NONE = 0;
	public final static int USIM_LOAD_START = 1;
	public final static int USIM_LOAD_PROGRESS = 2;
	public final static int USIM_LOAD_END = 3;

    /**
     * Mirrors Contacts for the "usim_groups" table; like every member type of an interface it is
     * implicitly public and static despite lacking the public modifier.
     */
    final static class Groups implements BaseColumns, GroupsColumns {

        public final static Uri CONTENT_URI = Uri.withAppendedPath(
				SkyUSimContacts.AUTHORITY_URI, "usim_groups");
	    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/usim_groups";
		
	    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/usim_groups";
		
    }

    /**
     * Group rows carry only record_id and name on top of BaseColumns.
     */
    interface GroupsColumns {

	   public static final String RECORD_ID = "record_id";
	   public static final String NAME = "name";

    }
    
    /**
     * State is a USIM_LOAD_* value; the getter returns the state an implementation holds.
     */
    public void setUSimLoadState(int state);
    public int getUSimLoadState();
    @Deprecated
    public int getUSIMInfo(Context context,Uri url);//load state or record counts for the matched uri
    /**
     * mode takes MAX_RECORD_COUNT (0), USED_RECORD_COUNT (1) or FREE_RECORD_COUNT (2), and sub_fn
     * takes a SUBFN_* code.
     */
    public int getRecordCount(int mode /* MAX, USED, FREE */, int sub_fn);//record count of the given sub function
    /**
     * type takes a TYPE_* value, for example TYPE_EMAIL (3).
     */
    public int getFieldCount(int type);  //number of fields available for a TYPE_* kind
    public int getFieldLength(int sub_fn, int max_field_len_flag);//length of the given PBM_*_INDEX field
    @Deprecated
    public int getPbrFieldLength(int sub_fn);//length of the given PBM_*_INDEX field
    @Deprecated
    public int getPbrDefNumFieldLength();

    /**
     * These four methods each read a value from the same kind of raw byte array; its layout is set
     * by the implementation.
     */
    public int getRecordId(byte[] pData);
    public int getFieldsNumber(byte[] pData);
    public int getRecordsNumber(byte[] pData);
    public String getPayload(byte[] pData);
    
}
