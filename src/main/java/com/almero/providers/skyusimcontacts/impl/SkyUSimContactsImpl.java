/*
 * Answers USIM phonebook queries (load state, record counts, field lengths) by asking the
 * "skyusimphonebook" system service through the ISkyIccPhoneBook binder, looked up again on every
 * call. Remote and security failures are logged and turned into defaults, 0 or USIM_LOAD_NONE, so
 * callers cannot tell a failure from an empty answer. Record counts come from a
 * FW_QMI_GET_FILE_INFO_SKY request whose reply is cut by getPayload into tab-separated text. Field
 * lengths come from the service's PBR info lines. A static UriMatcher maps legacy URIs onto the
 * same counts for getUSIMInfo.
 */
package com.almero.providers.skyusimcontacts.impl;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ISkyIccPhoneBook;
import com.almero.providers.skyusimcontacts.SkyUSimContacts;

import java.nio.ByteBuffer;

public final class SkyUSimContactsImpl implements SkyUSimContacts {

	// Uri match codes
	private static final int PUSIM_CHECKLOAD = 4098;
	private static final int PUSIM_MAX_COUNT = 4099;
	private static final int PUSIM_NUM_COUNT = 4100;
	private static final int PUSIM_MAX_GRP_COUNT = 4101;
	private static final int PUSIM_NUM_GRP_COUNT = 4102;
	private static final int PUSIM_FREE_COUNT = 4131;
	private static final int PUSIM_FREE_GRP_COUNT = 4132;
	private static final int PUSIM_FREE_FIELD_COUNT = 4133;
	
	private static final int USIM_RECORD_DEFAULT = 4096;
	
	/**
	 * Filled once in the static block at the end of the class, mapping AUTHORITY paths to the
	 * match codes above.
	 */
	private static final UriMatcher sUriMatcher;
	
	private final static String TAG = "SkyUSimContacts";
	
	/**
	 * When the service is not registered, the call does nothing and reports nothing.
	 */
	@Override
	public void setUSimLoadState(int state) {
		try
		{
			ISkyIccPhoneBook mISkyIccPhoneBook = ISkyIccPhoneBook.Stub
					.asInterface(ServiceManager.getService("skyusimphonebook"));
			if(mISkyIccPhoneBook != null)
				mISkyIccPhoneBook.setLoadState(state);
		}
		catch(RemoteException ex)
		{
			Log.e(TAG, ex.toString());
		}
		catch(SecurityException e)
		{
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * USIM_LOAD_NONE is also what a missing service or a failed call yields.
	 */
	@Override
	public int getUSimLoadState() {
		try
		{
			ISkyIccPhoneBook mISkyIccPhoneBook = ISkyIccPhoneBook.Stub
					.asInterface(ServiceManager.getService("skyusimphonebook"));
			if(mISkyIccPhoneBook != null)
				return mISkyIccPhoneBook.getLoadState();
		}
		catch(RemoteException ex)
		{
			Log.e(TAG, ex.toString());
		}
		catch(SecurityException e)
		{
			Log.e(TAG, e.toString());
		}
		return USIM_LOAD_NONE;
	}
	
	/**
	 * Each matched URI becomes one getRecordCountFromPBM call, except the load-state URI.
	 */
	@Deprecated
	@Override
	public int getUSIMInfo(Context context, Uri url) {
		Log.e(TAG, "getUSIMInfo():" +url);
		// A null url goes to the else branch and the method returns 0.
		if (url != null || url instanceof Uri) {
			// URIs outside the matcher throw UnsupportedOperationException instead of returning 0.
			switch (sUriMatcher.match(url)) {
			case PUSIM_CHECKLOAD:
				Log.e(TAG, "getUSIMInfo():PUSIM_CHECKLOAD");
				return getUSimLoadState();
			case PUSIM_MAX_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_MAX_COUNT");
				return getRecordCountFromPBM(MAX_RECORD_COUNT, SUBFN_ADN);
			}
			case PUSIM_NUM_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_NUM_COUNT");
				return getRecordCountFromPBM(USED_RECORD_COUNT, SUBFN_ADN);
			}
			case PUSIM_MAX_GRP_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_MAX_GRP_COUNT");
				return getRecordCountFromPBM(MAX_RECORD_COUNT, SUBFN_GAS);
			}

			case PUSIM_NUM_GRP_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_NUM_GRP_COUNT");
				return getRecordCountFromPBM(USED_RECORD_COUNT, SUBFN_GAS);
			}
			case PUSIM_FREE_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_FREE_COUNT");
				return getRecordCountFromPBM(FREE_RECORD_COUNT, SUBFN_ADN);
			}
			case PUSIM_FREE_GRP_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_FREE_GRP_COUNT");
				return getRecordCountFromPBM(FREE_RECORD_COUNT, SUBFN_GAS);
			}
			case PUSIM_FREE_FIELD_COUNT: {
				Log.e(TAG, "getUSIMInfo():PUSIM_FREE_FIELD_COUNT");
				// parseId reads the last path segment, so .../usimfreefieldcount/5 asks for the
				// free count of sub-function 5, without the type check getRecordCount applies.
				int type = (int)ContentUris.parseId(url);			
				return getRecordCountFromPBM(FREE_RECORD_COUNT, type);
			}
			default: {
				throw new UnsupportedOperationException("Not supported uri : "
						+ url);
			}
			}
		} else {
			if(url == null)
				Log.e(TAG, "getUSIMInfo():url == null");
			else
				Log.e(TAG, "getUSIMInfo():!(url instanceof Uri)");
		}
			

		return 0;
	}

    @Override
	public int getRecordCount(int mode, int type) {
		// Invalid modes or types return 0 before any service call, the same value a failed query
		// gives.
		if ((mode != MAX_RECORD_COUNT) && (mode != USED_RECORD_COUNT) && (mode != FREE_RECORD_COUNT)) {
			Log.e(TAG, "getRecordCount() mode is invalid:" + mode);
			return 0;
		}
		if ((type != SUBFN_ADN) && 
			(type != SUBFN_ANR) && 
			(type != SUBFN_EXT1) && 
			(type != SUBFN_EMAIL) && 
			(type != SUBFN_GAS)) {
			Log.e(TAG, "getRecordCount() type is invalid:" + type);
			return 0;
		}

		return getRecordCountFromPBM(mode, type);
	}
    
	@Override
	public int getFieldCount(int type){
		// Each check below is a separate service query with flag 0, so the real PBR length
		// decides. TYPE_NUMBER can reach 2 when both the number and the additional number exist;
		// other types give 0.
		int  fieldCount = 0;
		
		switch(type){
		case TYPE_NAME:
			if(getFieldLength(PBM_NAME_INDEX, 0) > 0)
				++fieldCount;
			break;
		case TYPE_NUMBER:
			if(getFieldLength(PBM_NUMBER_INDEX, 0) > 0)
				++fieldCount;
			if(getFieldLength(PBM_ADDNUMBER_INDEX, 0) > 0) {
				++fieldCount;
			}
			break;
		case TYPE_GROUPNAME:
			if(getFieldLength(PBM_GROUPNAME_INDEX, 0) > 0)
				++fieldCount;
			break;
		case TYPE_EMAIL:
			if(getFieldLength(PBM_EMAIL_INDEX, 0) > 0)
				++fieldCount;
			break;
		}
		
		return fieldCount;
	}
	
	@Override
	public int getFieldLength(int sub_fn, int max_field_len_flag) {
		
		int field_length = 0;
		
		// Only the upper bound is checked; a negative sub_fn passes and matches no entry, giving
		// 0.
		if(sub_fn > PBM_GROUPNAME_INDEX){
			Log.e(TAG, "fieldType is invalid.");
			return field_length;
		}
			
		String[] localPbrInfo = null; 
		
		try {
			ISkyIccPhoneBook mISkyIccPhoneBook = ISkyIccPhoneBook.Stub
					.asInterface(ServiceManager.getService("skyusimphonebook"));
			
			if(mISkyIccPhoneBook != null){
				localPbrInfo = mISkyIccPhoneBook.getPbrInfo();
			}
			
		} catch (RemoteException ex) {
			Log.e(TAG, ex.toString());
		}
		catch(SecurityException e) {
			Log.e(TAG, e.toString());
		}
		
		if(localPbrInfo == null){
			return field_length;
		}
		
	   try{		
		int info_length =  localPbrInfo.length;
		
		// each entry is "<field number>\t<length>"
		for (int i = 0; i < info_length; i++) {
			// For example, entry "3\t40" with sub_fn 3 gives 40, or 20 when the flag is 1.
			String[] infoArray = localPbrInfo[i].split("\t");
			int fileId = Integer.parseInt(infoArray[0]); 
			if (fileId == sub_fn) {
				int lenFileId = Integer.parseInt(infoArray[1].trim());
				field_length = lenFileId;
				Log.d(TAG, "getPbrFieldLength(" + infoArray[0] + ") : "+ infoArray[1].trim());
				
				// The fixed value replaces the length only when a matching entry exists; an absent
				// field still yields 0.
				if(max_field_len_flag == 1){
					field_length = 20;//fixed maximum length
				}
				
				
				break;
			}
		}
	   }catch(NumberFormatException e){
		// A non-numeric entry before the match makes the result 0. Entries after the match are not
		// read because of the break.
		field_length = 0;
	   }

		return field_length;
		
	}
	/**
	 * Same lookup as getFieldLength with flag 0, without the fixed-length option.
	 */
	@Deprecated
	@Override
	public int getPbrFieldLength(int sub_fn) {
		
		int field_length = 0;
		
		if(sub_fn > PBM_GROUPNAME_INDEX){
			Log.e(TAG, "fieldType is invalid.");
			return field_length;
		}
			
		String[] localPbrInfo = null; 
		
		try {
			ISkyIccPhoneBook mISkyIccPhoneBook = ISkyIccPhoneBook.Stub
					.asInterface(ServiceManager.getService("skyusimphonebook"));
			
			if(mISkyIccPhoneBook != null){
				localPbrInfo = mISkyIccPhoneBook.getPbrInfo();
			}
			
		} catch (RemoteException ex) {
			Log.e(TAG, ex.toString());
		}
		catch(SecurityException e) {
			Log.e(TAG, e.toString());
		}
		
		if(localPbrInfo == null){
			return field_length;
		}
		
	   try{		
		int info_length =  localPbrInfo.length;
		
		for (int i = 0; i < info_length; i++) {
			String[] infoArray = localPbrInfo[i].split("\t");
			int fileId = Integer.parseInt(infoArray[0]); 
			if (fileId == sub_fn) {
				int lenFileId = Integer.parseInt(infoArray[1].trim());
				field_length = lenFileId;
				Log.d(TAG, "getPbrFieldLength(" + infoArray[0] + ") : "+ infoArray[1].trim());
				break;
			}
		}
	   }catch(NumberFormatException e){
		field_length = 0;
	   }

		return field_length;
		
	}
	
	@Deprecated
	@Override
	public int getPbrDefNumFieldLength(){
		// Same fixed value getFieldLength returns when its flag is 1.
		return 20;
	}

	/*
	 * Reads the file info of subfn_num; the payload holds the max count at
	 * index 1 and the used count at index 2 (tab separated).
	 * mode 0 returns the max count, 1 the used count, 2 the free count.
	 */
	private int getRecordCountFromPBM(int mode, int subfn_num) {
		int maxAdnCount = 0;
		int usedAdnCount = 0;

		try {
			ISkyIccPhoneBook skyGetBook = ISkyIccPhoneBook.Stub
					.asInterface(ServiceManager.getService("skyusimphonebook"));

			if (skyGetBook != null) {

				// The reply has a 12-byte header; only its payload text is used here.
				byte[] record = skyGetBook.fw_qmi_sky(
						FW_QMI_GET_FILE_INFO_SKY, subfn_num, 0, 0, null);
				String result = getPayload(record);
				if ((result != null) && (!TextUtils.isEmpty(result))) {

					String[] values = result.split("\t");
					// At least three fields are needed; values[0] is ignored. Payload "x\t250\t37"
					// gives max 250, used 37, free 213.
					if (values.length > 2) {
						maxAdnCount = Integer.parseInt(values[1]);
						usedAdnCount = Integer.parseInt(values[2].trim());
						// A mode outside the three known ones falls through to return 0.
						if (mode == MAX_RECORD_COUNT) {
							return maxAdnCount;
						} else if (mode == USED_RECORD_COUNT) {
							return usedAdnCount;
						} else if (mode == FREE_RECORD_COUNT) {
							return (maxAdnCount - usedAdnCount);
						} 
						
					}
				}
			}
		} catch (RemoteException ex) {
			Log.e(TAG, ex.toString());
		}
		catch(SecurityException e) {
			Log.e(TAG, e.toString());
		}
		catch(NumberFormatException e) {
			Log.e(TAG, e.toString());
		}
		return 0;
	}
	
	
	@Override
	public int getRecordId(byte[] data) {
		int record_id= 0;
		if (data != null ) {
			// ByteBuffer reads big-endian by default, so the id is the first four bytes in network
			// order; data shorter than four bytes throws BufferUnderflowException.
			ByteBuffer respData = ByteBuffer.allocate(data.length);
			respData.put(data);
			respData.position(0);
			record_id = respData.getInt();   //qmi return data at offset 0		
		}
		return record_id;
	}

	@Override
	public int getFieldsNumber(byte[] data) {
		int fields_num= 0;
		if (data != null ) {
			ByteBuffer respData = ByteBuffer.allocate(data.length);
			respData.put(data);
			respData.position(0);
			// Absolute read at index 4, independent of position; needs at least 8 bytes.
			fields_num = respData.getInt(4);        //qmi return data at offset 4	
		}		
		
		return fields_num;
	}

	@Override
	public int getRecordsNumber(byte[] data) {
		int records_num= 0;
		if (data != null ) {
			ByteBuffer respData = ByteBuffer.allocate(data.length);
			respData.put(data);
			respData.position(0);
			// Absolute read at index 8; needs at least 12 bytes, the full header.
			records_num = respData.getInt(8);        //qmi return data at offset 8	
		}		
		
		return records_num;
	}
	@Override
	public String getPayload(byte[] data) {
		String results = null;
		if (data != null ) {
			// payload follows the 12 byte header
			ByteBuffer respData = ByteBuffer.allocate(data.length);
			respData.put(data);
			// Data shorter than 12 bytes gives a negative size and throws
			// NegativeArraySizeException; exactly 12 bytes gives an empty string.
			byte[] bytes = new byte[respData.capacity() - 12];
	        respData.position(12);
	        respData.get(bytes);
	        // Decoded with the platform default charset, which is UTF-8 on Android.
	        results = new String(bytes);	        
		
		}	
		return results;
	}

	static {
        // Unmatched URIs give NO_MATCH, which getUSIMInfo sends to its default branch. The "#" in
        // the last pattern matches only a numeric segment.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "usimcheckload", PUSIM_CHECKLOAD);
        sUriMatcher.addURI(AUTHORITY, "usimcount", PUSIM_MAX_COUNT);
        sUriMatcher.addURI(AUTHORITY, "usimnumcount", PUSIM_NUM_COUNT);
        sUriMatcher.addURI(AUTHORITY, "usimcountgrp", PUSIM_MAX_GRP_COUNT);
        sUriMatcher.addURI(AUTHORITY, "usimnumgrpcount", PUSIM_NUM_GRP_COUNT);
        sUriMatcher.addURI(AUTHORITY, "usimfreecount", PUSIM_FREE_COUNT);
        sUriMatcher.addURI(AUTHORITY, "usimfreegrpcount", PUSIM_FREE_GRP_COUNT);
        sUriMatcher.addURI(AUTHORITY, "usimfreefieldcount/#", PUSIM_FREE_FIELD_COUNT);
    }  
}
