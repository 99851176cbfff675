/*
 * Collects the constants for a query on the contacts Data table for event rows: the URI, which
 * columns come back in which order, how to sort, and the event type codes.
 */
package com.almero.util;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;

public class ContactsInfo {

	public static final String MIMETYPE = Event.MIMETYPE;
	public static final String START_DATE = Event.START_DATE;

	public static final Uri CONTENT_URI = Data.CONTENT_URI;

	public static final String CONTENT_ITEM_TYPE = Event.CONTENT_ITEM_TYPE;

	/**
	 * Each index is the position of its column in DATA_PROJECTION, so reordering that array means
	 * renumbering these.
	 */
	public static final int TYPE_COLUMN_INDEX = 0;
	public static final int DATE_COLUMN_INDEX = 1;
	public static final int CONTACT_ID_COLUMN_INDEX = 2;
	public static final int CONTACT_NAME_COLUMN_INDEX = 3;
	public static final int CONTACT_LUNA_EVENT = 4;
	public static final int CONTACT_CUSTOM_EVENT_LABEL = 5;

	public static final String[] DATA_PROJECTION = new String[] {
			Event.TYPE,
			Event.START_DATE,
			Event.CONTACT_ID,
			Event.DISPLAY_NAME,
			"data14",
			Event.LABEL
	};

	/**
	 * Sorts by start date first, then by display name when dates are equal.
	 */
	public static String ORDER_BY = START_DATE + " ASC, "
			+ Event.DISPLAY_NAME + " ASC";

	public static final int TYPE_CUSTOM = 0;
	public static final int TYPE_ANNIVERSARY = 1;
	public static final int TYPE_OTHER = 2;
	public static final int TYPE_BIRTHDAY = 3;
}
