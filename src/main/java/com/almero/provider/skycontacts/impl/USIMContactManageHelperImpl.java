/*
 * Maps USIM contact and group entries onto ContentValues and runs insert, update, delete and query
 * calls through the content resolver against the SkyUSimContacts contact and group URIs. Contact
 * insert and update first count the entry's populated fields and refuse an entry that has none.
 * Every update, delete and read turns a negative id into its positive value before building a row
 * URI or selection. Update and delete report success only when the provider says exactly one row
 * changed. Reads rebuild entries from fixed column positions that must stay in step with the
 * projections.
 */
package com.almero.provider.skycontacts.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.almero.provider.skycontacts.USIMContactEntry;
import com.almero.provider.skycontacts.USIMContactManageHelper;
import com.almero.provider.skycontacts.USIMGroupEntry;
import com.almero.providers.skyusimcontacts.SkyUSimContacts;

import java.util.ArrayList;

public class USIMContactManageHelperImpl extends USIMContactManageHelper {

	private static final String TAG="USIMContactManageHelperImpl";
	
	/**
	 * getUSIMContact reads columns by position, so this order must match the CONTACTS_*_COLUMN
	 * indexes; inserting or reordering a name here shifts every later index.
	 */
	private static final String[] PROJECTION_CONTACT_ALL = new String[] {
		"_id",
		"name",
		"number",
        "addnumber",
        "group_id",
        "email"
	};
	
	private static final String[] PROJECTION_GROUP_ALL = new String[] {
		"_id",
		"name"
	};
	
	/**
	 * Column index for the _ID column in the contacts table
	 */
	private static final int CONTACTS_ID_COLUMN = 0;
    /**
	 * Column index for the name column in the contacts table
	 */
	private static final int CONTACTS_NAME_COLUMN = 1;
	
	/**
	 * Positions 2 to 5 in PROJECTION_CONTACT_ALL, so number, addnumber, group_id and email in that
	 * order.
	 */
	private static final int CONTACTS_NUMBER_COLUMN = 2;
	private static final int CONTACTS_ADDNUMBER_COLUMN = 3;
	private static final int CONTACTS_GROUP_ID_COLUMN = 4;
	private static final int CONTACTS_EMAIL_COLUMN = 5;
	
	/**
     * Column index for the _ID column in the groups table
     */
    private static final int GROUPS_ID_COLUMN = 0;
    /**
     * Column index for the name column in the groups table
     */
    private static final int GROUPS_NAME_COLUMN = 1;

	
	private Context mContext;
	/**
	 * Fetched once in the constructor and shared by every insert, update, delete and query below.
	 */
	private ContentResolver mContentResolver;

	public USIMContactManageHelperImpl(Context context) {
		super(context);
		
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}

	@Override
	public Uri insertUSIMContact(USIMContactEntry entry) {
		Uri resultUri = null;
		
		// An entry with no graphic name, empty phone and group lists and no graphic email counts
		// 0, so null comes back before the provider is called.
		if(0 == getUSIMContactsItemCount(entry))
		{
			Log.e(TAG,"no Data set");
			return null;
		}
		else{
			int contactId = entry.getId();
			// The provider assigns the row id, so any nonzero id is rejected here, including a
			// negative one that other methods would accept.
			if(0 != contactId)
			{
				Log.e(TAG,"requesting id must be 0 if insert entry! id : "+contactId);
				return null;
				
			}		
			
			ContentValues usimcontactValues = new ContentValues();		
			
			String Name = entry.getName();			
			if (!TextUtils.isEmpty(Name)) {
			    usimcontactValues.put("name", Name);
			}
			
			ArrayList<String> ListNumber = entry.getPhoneList();
			int nCnt = 0;
			// Only the first two list items are used: the first goes to number and the second to
			// addnumber, and a third ends the loop. An empty item still uses its slot, so ["",
			// "555"] stores only addnumber.
			for(String item : ListNumber){
			    Log.e(TAG, "item : " + item);
			    if(nCnt == 0){
			        if (!TextUtils.isEmpty(item)) {
			            usimcontactValues.put("number", item);
	                }	
			    }else if(nCnt == 1){
                    if (!TextUtils.isEmpty(item)) {
                        usimcontactValues.put("addnumber", item);
                    }	
			    }else{
			        break;
			    }
			    nCnt++;
			}
			
			// Only the first non-zero numeric group id is stored
			ArrayList<String> ListGroupID = entry.getGroupList();
			// Non-numeric items are logged and skipped, and "0" is skipped too. For example ["x",
			// "0", "3"] stores "3", kept as the original string.
			for(String item : ListGroupID){
                try{
                    if (!TextUtils.isEmpty(item)) {
                        int GrpID = Integer.parseInt(item);
                        if(GrpID != 0)
                        {
                            usimcontactValues.put("group_id", item);
                            break;
                        }
                    }	
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.toString());
                    continue;
                }
            }
			
			
			String Email = entry.getEmail();			
			if (!TextUtils.isEmpty(Email)) {
			    usimcontactValues.put("email", Email);
			}
			
			Uri containerUri = mContentResolver.insert(SkyUSimContacts.Contacts.CONTENT_URI, usimcontactValues);
			
			// If the provider returns .../17, the result is CONTENT_URI/usimsavebook/17. A null
			// insert result leaves resultUri null.
			if(containerUri != null){
			    resultUri = Uri.withAppendedPath(SkyUSimContacts.Contacts.CONTENT_URI, "usimsavebook");
                resultUri = Uri.withAppendedPath(resultUri, containerUri.getLastPathSegment());
			}
		}
		return resultUri;
	}

	@Override
	public boolean updateUSIMContact(USIMContactEntry entry) {
		boolean bCompleted = false;
		
		if(0 == getUSIMContactsItemCount(entry))
		{
			Log.e(TAG,"no Data set");
			return bCompleted;
		}
		else{
			ContentValues usimcontactValues = new ContentValues();
			String requestedName;
			String requestedNumber="";
			String requestedAddNumber="";
			String requestGroupID="";
			String requestEmail="";
			
			int requestedUsimID = entry.getId();
			// For example, id -5 updates row 5.
			if(0 > requestedUsimID)
			{
				requestedUsimID = -requestedUsimID;
			}
			if(0 != requestedUsimID)
			{
				requestedName = entry.getName();
				ArrayList<String> ListNumber = entry.getPhoneList();
				int nCnt = 0;
				// The first two items are copied even when null or empty. Those values are
				// filtered out later, so the matching columns are simply left out of the update.
				for(String item : ListNumber){
				    if(nCnt == 0){
				        requestedNumber = item;
				        nCnt++;
				    }else if(nCnt == 1){
				        requestedAddNumber = item;
				        nCnt++;
				    }else{
				        break;
				    }
				}
				
				ListNumber = entry.getGroupList();
				// Only the first non-empty group string is taken. If it is non-numeric or "0", no
				// group_id is written, and later list items are not tried, unlike the insert path.
				for(String item : ListNumber){
				    if(!TextUtils.isEmpty(item))
				    {
				        requestGroupID = item;
				        break;
				    }
				}
				
				if(entry.getEmail() != null){
				    requestEmail = entry.getEmail();
				}
				
				// Fields are put only when non-empty, so a blank field leaves the stored column
				// unchanged rather than clearing it.
				if (!TextUtils.isEmpty(requestedName)) {
                    usimcontactValues.put("name", requestedName);
                }
				if (!TextUtils.isEmpty(requestedNumber)) {
                    usimcontactValues.put("number", requestedNumber);
                }
				if (!TextUtils.isEmpty(requestedAddNumber)) {
                    usimcontactValues.put("addnumber", requestedAddNumber);
                }
				if (!TextUtils.isEmpty(requestGroupID)) {
				    try{
                        int GrpID = Integer.parseInt(requestGroupID);
                        if(GrpID != 0)
                        {	
                          usimcontactValues.put("group_id", requestGroupID);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.toString());
                    }
                }
				if (!TextUtils.isEmpty(requestEmail)) {
                    usimcontactValues.put("email", requestEmail);
                }
				
				Uri personUri = ContentUris.withAppendedId(SkyUSimContacts.Contacts.CONTENT_URI, requestedUsimID);		
				int nUpdated = mContentResolver.update(personUri, usimcontactValues, null, null);
				// A result of zero rows or more than one row both yield false.
				if(nUpdated == 1){
					bCompleted = true;
				}
			}
			else{
				Log.e(TAG,"requesting id must be set for update entry ! id : "+requestedUsimID);
				return bCompleted;
			}
		}
		
		return bCompleted;
	}

	@Override
	public boolean deleteUSIMContact(int contactId) {
		boolean bCompleted = false;
		int requestedUsimID = contactId;
		
		// Unlike deleteUSIMGroup, id 0 is not rejected here. It builds the URI .../0, and the
		// outcome depends on how many rows the provider deletes.
		if(0 > requestedUsimID)
		{
			requestedUsimID = -requestedUsimID;
		}
		Uri personuri = ContentUris.withAppendedId(SkyUSimContacts.Contacts.CONTENT_URI, requestedUsimID);
		
		int nbCompleted = mContentResolver.delete(personuri, null, null);
		
		if(nbCompleted == 1)
		{
			bCompleted = true;
		}
		
		return bCompleted;
	}

	@Override
	public USIMContactEntry getUSIMContact(int contactId) {
		USIMContactEntry entry = null;
		// Id 0 is refused, while a negative id is normalised just below, so -7 reads row 7.
		if(0 == contactId)
		{
			Log.e(TAG,"getUSIMContact(): id value is invalid(0)!");
			return null;
		}
		else{
			if(0 > contactId)
			{
				contactId = -contactId;
			}
			Uri personuri = SkyUSimContacts.Contacts.CONTENT_URI;
			// The selection is built from an int, so it can only hold digits and an optional sign.
			String selection = "_id = "+contactId;
			Cursor cursor =  mContentResolver.query(personuri, PROJECTION_CONTACT_ALL, 
		                selection, null, null);
		    
			if (cursor != null) {
	            try {
	            	if (cursor.moveToFirst()) {
	            		// The entry gets the normalised positive id, and its name may be null.
	            		// Number is added before addnumber, which keeps the same phone order that
	            		// insert uses.
	            		entry = new USIMContactEntryImpl(contactId, cursor.getString(CONTACTS_NAME_COLUMN));
	            		
	            		
	            		if(cursor.getString(CONTACTS_NUMBER_COLUMN) != null){
	                        entry.addPhoneNumber(cursor.getString(CONTACTS_NUMBER_COLUMN));
	            		}
	            		if(cursor.getString(CONTACTS_ADDNUMBER_COLUMN) != null){
                            entry.addPhoneNumber(cursor.getString(CONTACTS_ADDNUMBER_COLUMN));
                        }
	            		if(cursor.getString(CONTACTS_GROUP_ID_COLUMN) != null){
                            entry.addGroupID(cursor.getString(CONTACTS_GROUP_ID_COLUMN));
                        }
	            		
	            		if(cursor.getString(CONTACTS_EMAIL_COLUMN) != null){
                            entry.setEmail(cursor.getString(CONTACTS_EMAIL_COLUMN));
                        }
	            		
	            	}
	            	
	            }finally{
	            	// Closing in finally releases the cursor even if reading a column throws.
	            	cursor.close();
	            }
	        }
			
		}
		
		return entry;
	}
	
	/**
	 * Name and email count 1 each only if they contain a graphic character, so a whitespace-only
	 * name counts 0. Phones and groups count by list size, so a list holding just "" still counts
	 * 1 and passes the check. Both lists must be non-null.
	 */
	private int getUSIMContactsItemCount(USIMContactEntry entry)
	{
	    //Check entry item count  
        int nSetDataItemCount = 0;
        if(entry.getName() != null){
            if(TextUtils.isGraphic(entry.getName()))
            {
                nSetDataItemCount++;
            }
        }
        nSetDataItemCount += entry.getPhoneList().size();
        nSetDataItemCount += entry.getGroupList().size();
        if(entry.getEmail() != null){
            if(TextUtils.isGraphic(entry.getEmail()))
            {
                nSetDataItemCount++;
            }
        }
        
        return nSetDataItemCount;
	}

	@Override
	public Uri insertUSIMGroup(USIMGroupEntry entry) {
		Uri resultUri = null;
		// Group insert has no emptiness check, so a blank name inserts empty ContentValues and the
		// provider decides the outcome.
		ContentValues usimgroupValues = new ContentValues();		
		
		String Name = entry.getName();			
		if (!TextUtils.isEmpty(Name)) {
		    usimgroupValues.put("name", Name);
		}
		
		Uri containerUri = mContentResolver.insert(SkyUSimContacts.Groups.CONTENT_URI, usimgroupValues);
		
		// For example, a provider result of .../4 becomes Groups.CONTENT_URI/usimsavegrp/4.
		if(containerUri != null){
            resultUri = Uri.withAppendedPath(SkyUSimContacts.Groups.CONTENT_URI, "usimsavegrp");
			resultUri = Uri.withAppendedPath(resultUri, containerUri.getLastPathSegment());
		}
		return resultUri;
	}

	@Override
	public boolean updateUSIMGroup(USIMGroupEntry entry) {
		boolean bCompleted = false;
		
		ContentValues usimgroupValues = new ContentValues();		
		
		int requestedUsimID = entry.getId();
		if(0 > requestedUsimID)
		{
			requestedUsimID = -requestedUsimID;
		}
		if(0 != requestedUsimID)
		{
			usimgroupValues.clear();
			// Unlike the contact update, name is put even when null or empty, so it can overwrite
			// the stored group name with that value.
			usimgroupValues.put("name", entry.getName());
			Uri personUri = ContentUris.withAppendedId(SkyUSimContacts.Groups.CONTENT_URI, requestedUsimID);
			int nUpdated = mContentResolver.update(personUri, usimgroupValues, null, null);
			if(nUpdated == 1){
				bCompleted = true;
			}
		}
		else{
			Log.e(TAG,"requesting id must be set for update entry ! id : "+requestedUsimID);
			return bCompleted;
		}
		
		return bCompleted;
	}

	@Override
	public boolean deleteUSIMGroup(int Id) {
		boolean bCompleted = false;
		Uri personuri;
		
		// Id 0 is rejected before a URI is built, so personuri is always assigned when delete
		// runs.
		if(0 == Id)
		{
			Log.e(TAG,"deleteUSIMGroup(): id value is invalid(0)!");
			return bCompleted;
		}
		else{
			if(0 > Id)
			{
				Id = -Id;
			}

			personuri = ContentUris.withAppendedId(SkyUSimContacts.Groups.CONTENT_URI, Id);
		}
		
		
		int nbCompleted = mContentResolver.delete(personuri, null, null);
		
		if(nbCompleted == 1)
		{
			bCompleted = true;
		}
		
		return bCompleted;
	}

	@Override
	public USIMGroupEntry getUSIMGroup(int grpId) {
		USIMGroupEntry entry = null;
		
		if(0 > grpId)
		{
			grpId = -grpId;
		}
		Uri personuri;
		String selection = null;
		// A positive id queries the groups table with an _id selection. Only id 0 reaches the else
		// branch, which queries GRP_URI with 0 appended and no selection.
		if(0 < grpId){
		    personuri = SkyUSimContacts.Groups.CONTENT_URI;
		    selection = "_id = "+grpId;
		}else{
		    personuri = ContentUris.withAppendedId(SkyUSimContacts.GRP_URI, grpId);
		}
		Cursor cursor =  mContentResolver.query(personuri, PROJECTION_GROUP_ALL, 
                selection, null, null);
		
		if (cursor != null) {
            try {
            	if (cursor.moveToFirst()) {
            		// The entry carries the normalised id, which is 0 when the GRP_URI branch was
            		// taken. Only the first row is read.
            		entry = new USIMGroupEntryImpl(grpId, cursor.getString(GROUPS_NAME_COLUMN));
            	}
            	
            }finally{
            	cursor.close();
            }
        }
		
		return entry;
	}

}
