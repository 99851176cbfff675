/*
 * Holds the data rows gathered for one raw contact, tied to the account, id and optional version
 * given at construction. Callers fill it through the add methods and read it back through the
 * matching getters. Name, nickname, photo and the social and SIP fields keep one value each, which
 * a later add replaces. The other kinds build up lists that are created on first add. Memos are
 * the exception: an add is dropped once a stored memo carries text, and getMemo prefers the list
 * over the single memo field.
 */
package com.almero.provider.skycontacts.impl;

import android.accounts.Account;

import com.almero.provider.skycontacts.ContactEntry;

import java.util.ArrayList;

/**
 * This class wraps a collection of attributes associate with a given contact
 * entry instance
 */
public final class ContactEntryImpl extends ContactEntry {

    /**
     * Identity fields are fixed at construction and are also handed to the superclass; mVersion
     * stays null when the two-argument constructor is used.
     */
    private final Account mAccout;
    private final Long mRawContactId;
    private final Long mVersion;

    /**
     * List fields stay null until their first add call, and each getter returns the list itself,
     * so a caller gets null, not an empty list, for a kind that was never added.
     */
    private ArrayList<MemoEntry> mMemoList;
    private ArrayList<BlogEntry> mBlogList;
    private ArrayList<ImEntry> mImList;
    private PhotoEntry mPhoto;
    private ArrayList<EmailEntry> mEmailList;
    /**
     * Single-valued fields hold only the latest value: each add call replaces the previous entry,
     * and the getter returns null until one has been set.
     */
    private NameEntry mName;
    private NickNameEntry mNickName;
    private MemoEntry mMemo;
    private ArrayList<PhoneEntry> mPhoneList;
    private ArrayList<PostalEntry> mPostalList;
    private ArrayList<AnniversaryEntry> mAnniversaryList;
    private ArrayList<OrganizationEntry> mOrganizationList;
    private Me2DayEntry mMe2Day;
    private TwitterEntry mTwitter;
    private FacebookEntry mFacebook;
    private ArrayList<GroupMembershipEntry> mGroupmembershipList;
    private ArrayList<RelationEntry> mRelationList;
    private SipAddressEntry mSipAddress;
    

    /**
     * Boxes the primitive id for both the superclass and the local field and leaves the version
     * null, so getVersion returns null for entries built this way.
     */
    public ContactEntryImpl(Account accout, long rawContactId) {
        super(accout, Long.valueOf(rawContactId));
        this.mAccout = accout;
        this.mRawContactId = Long.valueOf(rawContactId);
        this.mVersion = null;
    }

    /**
     * Passes the Long values through unchanged, so a null id or version given here is exactly what
     * the getters later return.
     */
    public ContactEntryImpl(Account account, Long rawContactId, Long version) {
    	super(account, rawContactId, version);
        this.mAccout = account;
        this.mRawContactId = rawContactId;
        this.mVersion = version;
    }

    @Override
    public Long getId() {
        return mRawContactId;
    }

    @Override
    public Long getVersion() {
        return mVersion;
    }

    @Override
    public Account getAccount() {
        return mAccout;
    }

    @Override
    public NameEntry getName() {
        return mName;
    }

    @Override
    public void addName(NameEntry name) {
        this.mName = name;
    }

    @Override
    public NickNameEntry getNickName() {
        return mNickName;
    }

    @Override
    public void addNickName(NickNameEntry name) {
        this.mNickName = name;
    }

    @Override
    public MemoEntry getMemo() {
    	// Uses the first memo list entry whenever the list holds one, and falls back to the mMemo
    	// field when the list is null or empty. Example: addMemo(a), where a has null memo text,
    	// then addMemo(b) leaves the list as [a, b], and this returns a.
    	return (mMemoList == null || mMemoList.isEmpty()) ? mMemo : mMemoList.get(0);
    }
    
    @Override
    public PhotoEntry getPhoto() {
        return mPhoto;
    }

    @Override
    public void addPhoto(PhotoEntry photo) {
        this.mPhoto = photo;
    }

    @Override
    public ArrayList<PhoneEntry> getPhoneList() {
        return mPhoneList;
    }

    @Override
    public void addPhoneNumber(PhoneEntry number) {
        // Creates the list on first use; like the other list adders it appends duplicates or null
        // entries exactly as given, with no filtering.
        if (mPhoneList == null) {
            mPhoneList = new ArrayList<PhoneEntry>();
        }
        mPhoneList.add(number);
    }

    @Override
    public ArrayList<EmailEntry> getEmailList() {
        return mEmailList;
    }

    @Override
    public void addEmail(EmailEntry email) {
        if (mEmailList == null) {
            mEmailList = new ArrayList<EmailEntry>();
        }

        mEmailList.add(email);
    }

    @Override
    public ArrayList<AnniversaryEntry> getAnniversaryList() {
        return mAnniversaryList;
    }

    @Override
    public void addAnniversary(AnniversaryEntry date) {
        if (mAnniversaryList == null) {
            mAnniversaryList = new ArrayList<AnniversaryEntry>();
        }

        mAnniversaryList.add(date);
    }

    @Override
    public ArrayList<BlogEntry> getBlogList() {
        return mBlogList;
    }

    @Override
    public void addBlog(BlogEntry blog) {
        if (mBlogList == null) {
            mBlogList = new ArrayList<BlogEntry>();
        }

        mBlogList.add(blog);
    }

    @Override
    public ArrayList<MemoEntry> getMemoList() {
        return mMemoList;
    }

    @Override
    public void addMemo(MemoEntry memo) {
        if (mMemoList == null) {
            mMemoList = new ArrayList<MemoEntry>();
        }
        // Appends the new memo only while no stored entry has non-null memo text; once one does,
        // every later call is ignored. With an empty list the loop doesn't run and the memo is
        // always added.
        boolean bCheckNcond = true;
        for (MemoEntry memoEntry : mMemoList) {
			if (memoEntry.getMemo()!=null) {
				bCheckNcond = false;
				break;
			}
		}
		if (bCheckNcond) mMemoList.add(memo);
    }

    @Override
    public ArrayList<ImEntry> getImList() {
        return mImList;
    }

    @Override
    public void addIm(ImEntry im) {
        if (mImList == null) {
            mImList = new ArrayList<ImEntry>();
        }
        mImList.add(im);
    }

    @Override
    public ArrayList<PostalEntry> getPostalList() {
        return mPostalList;
    }

    @Override
    public void addPostal(PostalEntry postal) {
        if (mPostalList == null) {
            mPostalList = new ArrayList<PostalEntry>();
        }
        mPostalList.add(postal);
    }

    @Override
    public ArrayList<OrganizationEntry> getOrganizationList() {
        return mOrganizationList;
    }

    @Override
    public void addOrganization(OrganizationEntry org) {
        if (mOrganizationList == null) {
            mOrganizationList = new ArrayList<OrganizationEntry>();
        }
        mOrganizationList.add(org);
    }

    @Override
    public Me2DayEntry getMe2Day() {
        return mMe2Day;
    }

    @Override
    public void addMe2Day(Me2DayEntry me2day) {
        // Replaces any earlier value, as the Twitter, Facebook and SIP address adders also do.
        mMe2Day = me2day;
    }

    @Override
    public TwitterEntry getTwitter() {
        return mTwitter;
    }

    @Override
    public void addTwitter(TwitterEntry twitter) {
        mTwitter = twitter;
    }

    @Override
    public FacebookEntry getFacebook() {
        return mFacebook;
    }

    @Override
    public void addFacebook(FacebookEntry facebook) {
        mFacebook = facebook;
    }

    @Override
    public void addGroupmembership(GroupMembershipEntry grpmembership) {
        if (mGroupmembershipList == null) {
            mGroupmembershipList = new ArrayList<GroupMembershipEntry>();
        }
        mGroupmembershipList.add(grpmembership);
    }

    @Override
    @SuppressWarnings("deprecation")
    public ArrayList<GroupMembershipEntry> getGroupmembershipList() {
        return mGroupmembershipList;
    }

    @Override
    public ArrayList<RelationEntry> getRelationList() {
        return mRelationList;
    }

    @Override
    public void addRelation(RelationEntry relation) {
        if (mRelationList == null) {
            mRelationList = new ArrayList<>();
        }
        mRelationList.add(relation);
    }

    @Override
    public SipAddressEntry getSipAddress() {
        return mSipAddress;
    }

    @Override
    public void addSipAddress(SipAddressEntry sipAddress) {
        mSipAddress = sipAddress;
    }
}
