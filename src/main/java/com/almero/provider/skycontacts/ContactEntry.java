/*
 * Models one raw contact as an abstract record whose data rows are small editable objects, one
 * nested class per contacts data kind. Each row extends a shared base that holds the row id, a
 * MIME type naming its kind, a single string payload, a type code, an optional custom label and a
 * dirty flag. Setters write the payload or type and raise the dirty flag, delete() nulls the
 * payload, and hasChanged() combines the id, the payload and the flag to decide whether a row must
 * be written back. Organization and postal rows keep their columns in a ContentValues map and use
 * the payload only as a presence marker.
 */
package com.almero.provider.skycontacts;

import android.accounts.Account;
import android.content.ContentValues;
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
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Subclasses supply the storage: phone, email, postal, relation and several other kinds are
 * exposed as lists, while name, nickname, photo, SIP address and the social kinds are exposed
 * through a single-entry getter.
 */
public abstract class ContactEntry {
	public abstract Long getId();
	public abstract Long getVersion();
	public abstract Account getAccount();
	public abstract void addAnniversary(AnniversaryEntry entry);
	public abstract ArrayList<AnniversaryEntry> getAnniversaryList();
	public abstract void addPhoneNumber(PhoneEntry entry);
	public abstract ArrayList<PhoneEntry> getPhoneList();
	public abstract void addBlog(BlogEntry entry);
	public abstract ArrayList<BlogEntry> getBlogList();
	public abstract void addEmail(EmailEntry entry);
	public abstract ArrayList<EmailEntry> getEmailList();
	public abstract void addFacebook(FacebookEntry entry);
	public abstract FacebookEntry getFacebook();
	public abstract void addGroupmembership(GroupMembershipEntry entry);
	public abstract ArrayList<GroupMembershipEntry> getGroupmembershipList();
	public abstract void addIm(ImEntry entry);
	public abstract ArrayList<ImEntry> getImList();
	public abstract void addMe2Day(Me2DayEntry entry);
	public abstract Me2DayEntry getMe2Day();
	public abstract void addMemo(MemoEntry entry);
	public abstract MemoEntry getMemo();
	public abstract ArrayList<MemoEntry> getMemoList();
	public abstract void addName(NameEntry entry);
	public abstract NameEntry getName();
	public abstract void addNickName(NickNameEntry entry);
	public abstract NickNameEntry getNickName();
	public abstract void addOrganization(OrganizationEntry entry);
	public abstract ArrayList<OrganizationEntry> getOrganizationList();
	public abstract void addPhoto(PhotoEntry entry);
	public abstract PhotoEntry getPhoto();
	public abstract void addPostal(PostalEntry entry);
	public abstract ArrayList<PostalEntry> getPostalList();
	public abstract void addRelation(RelationEntry entry);
	public abstract ArrayList<RelationEntry> getRelationList();
	public abstract void addSipAddress(SipAddressEntry entry);
	public abstract SipAddressEntry getSipAddress();
	public abstract void addTwitter(TwitterEntry entry);
	public abstract TwitterEntry getTwitter();
	
	public ContactEntry(Account account, long rawContactId) {
	}
	public ContactEntry(Account account, Long rawContactId, Long version) {
	}

	/**
	 * Base for every data row; each subclass fixes mMimeType in its constructors and maps its own
	 * getters and setters onto mData or onto extra fields.
	 */
	public static abstract class EditEntry {
		public String mMimeType;
		/**
		 * Payload column value; a null here on a stored row is what hasChanged() reads as a
		 * deletion.
		 */
		public String mData;
		/**
		 * Raised by every setter and not cleared anywhere in this class, so once set the row keeps
		 * reporting a change.
		 */
		public boolean mDataOrTypeUpdated;
		/**
		 * hasChanged() treats 0 as a row not yet stored and a positive value as an existing row.
		 */
		private final long mDataId;
		/**
		 * Left at -1 when the row is built without a type code.
		 */
		protected int mType;
		protected String mCustomLabel;

		public EditEntry(long dataId) {
			mDataId = dataId;
			mType = -1;
			mDataOrTypeUpdated = false;
		}

		public EditEntry(long dataId, int type) {
			mDataId = dataId;
			mType = type;
			mDataOrTypeUpdated = false;
		}

		public long getId() {
			return mDataId;
		}

		/**
		 * Marks the row for removal only by nulling the payload; kinds with extra fields override
		 * this to clear them too.
		 */
		public void delete() {
			mData = null;
		}

		public int getDataType() {
			return mType;
		}

		/**
		 * Raises the flag so that an edit of the type alone, with the payload untouched, is still
		 * written back.
		 */
		public void setDataType(int dataType) {
			mType = dataType;
			mDataOrTypeUpdated = true;
		}

		public void setCustomLabel(String label) {
			mCustomLabel = null;
		}

		public String getCustomLabel() {
			return null;
		}

		/**
		 * Worked cases: id 0 is new and gives true; id 7 with mData null is a deletion and gives
		 * true; id 7 with data and no setter call gives false; a negative id gives true only after
		 * a setter has run.
		 */
		public boolean hasChanged() {
			return ((mDataId == 0) || (mDataId > 0 && (mData == null)))
					|| mDataOrTypeUpdated;
		}
	}

	public static final class SipAddressEntry extends EditEntry {
		public SipAddressEntry(long id, String sipAddress) {
			super(id);
			mData = sipAddress;
			mMimeType = SipAddress.CONTENT_ITEM_TYPE;
		}

		public String getSipAddress() {
			return mData;
		}

		public void setSipAddress(String address) {
			mData = address;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class RelationEntry extends EditEntry {
		public RelationEntry(long id, String pdata) {
			super(id);
			mData = pdata;
			mMimeType = Relation.CONTENT_ITEM_TYPE;
		}
		
		public RelationEntry(long id, int type, String pdata) {
			super(id, type);
			mData = pdata;
			mMimeType = Relation.CONTENT_ITEM_TYPE;
		}
		
		public String getRelation() {
			return mData;
		}
		
		public void setRelation(String relation) {
			mData = relation;
			mDataOrTypeUpdated = true;
		}

		/**
		 * Choosing a label also switches the type to the custom code, because getCustomLabel()
		 * only returns the label while that code is set.
		 */
		public void setCustomLabel(String label) {
			mType = Relation.TYPE_CUSTOM;
			mCustomLabel = label;
			mDataOrTypeUpdated = true;
		}

		public String getCustomLabel() {
		    // For example setCustomLabel("Coach") followed by setDataType(Relation.TYPE_FRIEND)
		    // keeps mCustomLabel but makes this return null; an empty label also yields null.
		    return (mType == Relation.TYPE_CUSTOM && !TextUtils.isEmpty(mCustomLabel)) ? mCustomLabel : null;
		}
	}
		
	public static final class GroupMembershipEntry extends EditEntry {
		public GroupMembershipEntry(long id, long groupId) {
			super(id);
			// The group id is kept as decimal text, so 42 becomes "42" and getGroupId() parses it
			// back.
			mData = Long.toString(groupId);
			mMimeType = GroupMembership.CONTENT_ITEM_TYPE;
		}

		public long getGroupId() {
			// After delete() the payload is null, so this reports -1 instead of failing to parse.
			return (mData != null) ? Long.parseLong(mData) : -1;
		}

		public void setGroupId(long groupId) {
			mData = Long.toString(groupId);
			mDataOrTypeUpdated = true;
		}
	}

	public static final class FacebookEntry extends EditEntry {
		public FacebookEntry(long id, String facebook) {
			super(id);
			mData = facebook;
			// No platform constant exists for this kind, so a literal MIME string identifies its
			// rows; the Twitter and Me2Day rows below follow the same pattern.
			mMimeType = "vnd.android.cursor.item/facebook";
		}

		public String getFacebook() {
			return mData;
		}

		public void setFacebook(String facebook) {
			mData = facebook;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class TwitterEntry extends EditEntry {
		public TwitterEntry(long id, String twitter) {
			super(id);
			mData = twitter;
			mMimeType = "vnd.android.cursor.item/twitter";
		}

		public String getTwitter() {
			return mData;
		}

		public void setTwitter(String twitter) {
			mData = twitter;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class Me2DayEntry extends EditEntry {
		public Me2DayEntry(long id, String me2day) {
			super(id);
			mData = me2day;
			mMimeType = "vnd.android.cursor.item/me2day";
		}

		public String getMe2Day() {
			return mData;
		}

		public void setMe2Day(String me2day) {
			mData = me2day;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class OrganizationEntry extends EditEntry {
		/**
		 * Holds the company and title columns; the payload string carries no value of its own for
		 * this kind.
		 */
		public ContentValues mValues;

		public OrganizationEntry(long id) {
			// Without an explicit type the row defaults to a work organization.
			super(id, Organization.TYPE_WORK);
			mMimeType = Organization.CONTENT_ITEM_TYPE;
			mValues = new ContentValues();
		}

		public OrganizationEntry(long id, int type) {
			super(id, type);
			mMimeType = Organization.CONTENT_ITEM_TYPE;
			mValues = new ContentValues();
		}

		public String getCompany() {
			return mValues.getAsString(Organization.COMPANY);
		}

		public void setCompany(String company) {
			mValues.put(Organization.COMPANY, company);
			// An empty payload marks a stored row as live, since hasChanged() treats a null
			// payload on a positive id as a deletion.
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getTitle() {
			return mValues.getAsString(Organization.TITLE);
		}

		public void setTitle(String title) {
			mValues.put(Organization.TITLE, title);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		/**
		 * Same rule as the other custom labels: setting one forces the custom type code so that
		 * getCustomLabel() will report it.
		 */
		public void setCustomLabel(String label) {
			mType = Organization.TYPE_CUSTOM;
			mCustomLabel = label;
			mDataOrTypeUpdated = true;
		}

		public String getCustomLabel() {
		    return (mType == Organization.TYPE_CUSTOM && !TextUtils.isEmpty(mCustomLabel)) ? mCustomLabel : null;
		}

		/**
		 * Clears the column map along with the payload so a deleted row keeps no stale company or
		 * title.
		 */
		public void delete() {
			if (mValues != null) {
				mValues.clear();
			}
			mData = null;
		}
	}

	public static final class PostalEntry extends EditEntry {
		/**
		 * Holds the address columns (country, region, city, street, postcode, PO box,
		 * neighborhood) read and written by the accessors below.
		 */
		public ContentValues mValues;

		public PostalEntry(long id) {
			// Without an explicit type the address defaults to work.
			super(id, StructuredPostal.TYPE_WORK);
			mMimeType = StructuredPostal.CONTENT_ITEM_TYPE;
			mValues = new ContentValues();
		}

		public PostalEntry(long id, int type) {
			super(id, type);
			mMimeType = StructuredPostal.CONTENT_ITEM_TYPE;
			mValues = new ContentValues();
		}

		public String getCountury() {
			return mValues.getAsString(StructuredPostal.COUNTRY);
		}

		public void setCountry(String country) {
			mValues.put(StructuredPostal.COUNTRY, country);
			// Each address setter sets the payload to "" for the same presence reason as the
			// organization setters.
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getRegion() {
			return mValues.getAsString(StructuredPostal.REGION);
		}

		public void setRegion(String region) {
			mValues.put(StructuredPostal.REGION, region);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getCity() {
			return mValues.getAsString(StructuredPostal.CITY);
		}

		public void setCity(String city) {
			mValues.put(StructuredPostal.CITY, city);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getStreet() {
			return mValues.getAsString(StructuredPostal.STREET);
		}

		public void setStreet(String street) {
			mValues.put(StructuredPostal.STREET, street);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getPostCode() {
			return mValues.getAsString(StructuredPostal.POSTCODE);
		}

		public void setPostCode(String postCode) {
			mValues.put(StructuredPostal.POSTCODE, postCode);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getPostBox() {
			return mValues.getAsString(StructuredPostal.POBOX);
		}

		public void setPostBox(String postBox) {
			mValues.put(StructuredPostal.POBOX, postBox);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public String getNeighborhood() {
			return mValues.getAsString(StructuredPostal.NEIGHBORHOOD);
		}

		public void setNeighborhood(String neighborhood) {
			mValues.put(StructuredPostal.NEIGHBORHOOD, neighborhood);
			mData = "";
			mDataOrTypeUpdated = true;
		}

		public void setCustomLabel(String label) {
			mType = StructuredPostal.TYPE_CUSTOM;
			mCustomLabel = label;
			mDataOrTypeUpdated = true;
		}

		public String getCustomLabel() {
		    return (mType == StructuredPostal.TYPE_CUSTOM && !TextUtils.isEmpty(mCustomLabel)) ? mCustomLabel : null;
		}

		/**
		 * Empties every address column as well as the payload, so nothing from the old address
		 * survives a delete.
		 */
		public void delete() {
			if (mValues != null) {
				mValues.clear();
			}
			mData = null;
		}
	}

	public static final class ImEntry extends EditEntry {
		public ImEntry(long id, String p_im) {
			// Without an explicit protocol the row defaults to Google Talk.
			super(id, Im.PROTOCOL_GOOGLE_TALK);
			mData = p_im;
			mMimeType = Im.CONTENT_ITEM_TYPE;
		}

		public ImEntry(long id, int type, String p_im) {
			super(id, type);
			mData = p_im;
			mMimeType = Im.CONTENT_ITEM_TYPE;
		}

		public String getIm() {
			return mData;
		}

		public void setIm(String p_im) {
			mData = p_im;
			mDataOrTypeUpdated = true;
		}

		// IM entries keep their protocol as the type
		public void setCustomLabel(String label) {
			mType = Im.PROTOCOL_CUSTOM;
			mCustomLabel = label;
			mDataOrTypeUpdated = true;
		}

		public String getCustomLabel() {
		    // Returns the label only while the protocol is still the custom one and the label is
		    // non-empty.
		    return (mType == Im.PROTOCOL_CUSTOM && !TextUtils.isEmpty(mCustomLabel)) ? mCustomLabel : null;
		}
	}

	public static final class PhotoEntry extends EditEntry {
		/**
		 * Image bytes live here rather than in mData, which only signals whether the row is
		 * present.
		 */
		private byte[] mPhotoData;

		public PhotoEntry(long id, byte[] photo) {
			super(id);
			mPhotoData = photo;
			// A non-null payload keeps a stored photo row from being read as deleted by
			// hasChanged().
			mData = "";
			mMimeType = Photo.CONTENT_ITEM_TYPE;
		}

		public byte[] getPhoto() {
			return mPhotoData;
		}

		public void setPhoto(byte[] photo) {
			mPhotoData = photo;
			mData = "";
			mDataOrTypeUpdated = true;
		}

		/**
		 * Drops the image bytes and nulls the payload so the row reads as deleted.
		 */
		public void delete() {
			mPhotoData = null;
			mData = null;
		}
	}

	public static final class BlogEntry extends EditEntry {
		public BlogEntry(long id, String pdata) {
			super(id);
			mData = pdata;
			mMimeType = Website.CONTENT_ITEM_TYPE;
		}
		
		public String getBlog() {
			return mData;
		}
		
		public void setBlog(String blog) {
			mData = blog;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class AnniversaryEntry extends EditEntry {
		/**
		 * Date type code: 0 is solar, 1 is lunar and 2 is leap, matching isSolar(), isLunar() and
		 * isLeap().
		 */
		private int mDateType;
		
		public AnniversaryEntry(long id, String pdata) {
			// Defaults to a birthday with date type 0, which selects the standard event MIME type.
			this(id, Event.TYPE_BIRTHDAY, pdata, 0);
		}

		public AnniversaryEntry(long id, int type, String pdata, int datetype) {
			super(id, type);
			mData = pdata;
			mDateType = datetype;
			// The MIME type is derived from the date type, not from the event type code passed as
			// type.
			mMimeType = getMimetype(datetype);
		}

		public String getDate() {
			return mData;
		}

		public void setDate(String anniversary) {
			mData = anniversary;
			mDataOrTypeUpdated = true;
		}

		public int getDateType() {
			return mDateType;
		}

		/**
		 * Recomputes the MIME type so a row can move between kinds, e.g. changing 0 to 1 switches
		 * it from the standard event type to the lunar vendor type.
		 */
		public void setDateType(int datetype) {
			mDateType = datetype;
			mMimeType = getMimetype(datetype);
			mDataOrTypeUpdated = true;
		}

		// Solar dates use the standard event kind, lunar and leap dates the vendor kind
		private String getMimetype(int datetype) {
			return (datetype == 0) ? Event.CONTENT_ITEM_TYPE : "vnd.almero.cursor.item/lunar_event";
		}

		public boolean isSolar() {
			return mDateType == 0;
		}

		public boolean isLunar() {
			return mDateType == 1;
		}

		public boolean isLeap() {
			return mDateType == 2;
		}

	}

	public static final class EmailEntry extends EditEntry {
		public EmailEntry(long id, String p_email) {
			// Without an explicit type the address defaults to work email.
			super(id, Email.TYPE_WORK);
			mData = p_email;
			mMimeType = Email.CONTENT_ITEM_TYPE;
		}

		public EmailEntry(long id, int type, String p_email) {
			super(id, type);
			mData = p_email;
			mMimeType = Email.CONTENT_ITEM_TYPE;
		}

		public String getEmail() {
			return mData;
		}

		public void setEmail(String p_email) {
			mData = p_email;
			mDataOrTypeUpdated = true;
		}

		public void setCustomLabel(String label) {
			mType = Email.TYPE_CUSTOM;
			mCustomLabel = label;
			mDataOrTypeUpdated = true;
		}

		public String getCustomLabel() {
		    // Returns the label only while the type is still custom and the label is non-empty.
		    return (mType == Email.TYPE_CUSTOM && !TextUtils.isEmpty(mCustomLabel)) ? mCustomLabel : null;
		}
	}

	public static final class PhoneEntry extends EditEntry {
		public PhoneEntry(long id, String p_phone) {
			// Without an explicit type the number defaults to mobile.
			super(id, Phone.TYPE_MOBILE);
			mData = p_phone;
			mMimeType = Phone.CONTENT_ITEM_TYPE;
		}

		public PhoneEntry(long id, int type, String p_phone) {
			super(id, type);
			mData = p_phone;
			mMimeType = Phone.CONTENT_ITEM_TYPE;
		}

		public String getNumber() {
			return mData;
		}

		public void setNumber(String p_phone) {
			mData = p_phone;
			mDataOrTypeUpdated = true;
		}

		/**
		 * Setting a label forces the custom phone type so that getCustomLabel() returns it.
		 */
		public void setCustomLabel(String label) {
			mType = Phone.TYPE_CUSTOM;
			mCustomLabel = label;
			mDataOrTypeUpdated = true;
		}

		public String getCustomLabel() {
		    // Returns the label only while the type is still custom and the label is non-empty.
		    return (mType == Phone.TYPE_CUSTOM && !TextUtils.isEmpty(mCustomLabel)) ? mCustomLabel : null;
		}
	}

	public static final class MemoEntry extends EditEntry {
		public MemoEntry(long id, String memo) {
			super(id);
			mData = memo;
			mMimeType = Note.CONTENT_ITEM_TYPE;
		}
		
		public String getMemo() {
			return mData;
		}
		
		public void setMemo(String memo) {
			mData = memo;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class NickNameEntry extends EditEntry {
		public NickNameEntry(long id, String nickname) {
			super(id);
			mData = nickname;
			mMimeType = Nickname.CONTENT_ITEM_TYPE;
		}
		
		public String getNickName() {
			return mData;
		}
		
		public void setNickName(String nickname) {
			mData = nickname;
			mDataOrTypeUpdated = true;
		}
	}

	public static final class NameEntry extends EditEntry {
		public NameEntry(long id, String name) {
			super(id);
			mData = name;
			mMimeType = StructuredName.CONTENT_ITEM_TYPE;
		}
		
		public String getName() {
			return mData;
		}
		
		public void setName(String name) {
			mData = name;
			mDataOrTypeUpdated = true;
		}
	}
}
