package com.almero.provider.skycontacts;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class  ContactManageHelper {
	
	public ContactManageHelper(Context context) {
	}
	
	/**
	 * 연락처 정보를 반환한다.
	 * 
	 * @param contactId 연락처 아이디
	 * @return Contact 연락처 정보
	 */
    public abstract ContactEntry getContact(long contactId);
    
    /**
     * 그룹정보를 반환한다.
     * 
     * @param groupId 그룹 아이디
     * @return Group 그룹 정보
     */
    public abstract GroupEntry getGroup(long groupId);
    
    /**
     * 연락처 정보를 수정한다.
     * 
     * @param entry 수정할 Contact 정보
     * @return true : 성공,  false : 실패
     */
    public abstract boolean updateContact(ContactEntry entry);

    /**
     * 그룹 정보를 수정한다.
     * 
     * @param entry 수정할 Group 정보
     *  @return true : 성공,  false : 실패
     */
    public abstract boolean updateGroup(GroupEntry entry);
    
    /**
     * 연락처를 삭제한다.
     * 
     * @param contactId 삭제할 연락처 아이디
     * @return true : 성공,  false : 실패
     */
    public abstract boolean deleteContact(long contactId);
    
    /**
     * 그룹정보를 삭제한다.
     * 
     * @param groupId 삭제할 그룹 아이디
     * @return true : 성공,  false : 실패
     */
    public abstract boolean deleteGroup(long groupId);
    
    /**
     * 연락처 정보를 삽입한다.
     * 
     * @param entry 삽입될 연락처 정보
     * @return 연락처 uri
     */
    public abstract Uri insertContact(ContactEntry entry);
    
    /**
     * 그룹정보를 삽입한다.
     * 
     * @param entry 삽입될 그룹정보
     * @return 그룹 uri
     */
    public abstract Uri insertGroup(GroupEntry entry);
    
    /**
     * 전체 그룹정보를 반환한다.
     * 
     * @return Group 그룹정보 목록
     */
    public abstract ArrayList<GroupEntry> getAllGroupList();
    
    /**
     * 그룹정보를 반환한다.
     * 
     * @param account Account 정보
     * @return Group 그룹정보 목록
     */
    public abstract ArrayList<GroupEntry> getGroupList(Account account);
    
    /**
     * 수정 가능한 연락처 아이디를 찾는다.
     * 
     * @return 연락처 아이디 Cursor
     */
    public abstract Cursor getRewritbleContactsId(); 
    
    /**
     * 등록된 계정 정보를 찾는다.
     * 
     * @return 계정정보
     */
    public abstract ArrayList<Account> queryAccount();
    
    /**
     * 계정별 컬럼정보를 지정한다.
     */
    public abstract void setDefaultKindByAccountType();
    
    /**
     * 단축번호를 삭제한다.
     * 
     * @param speedId 삭제할 단축번호 아이디
     * @return true : 성공,  false : 실패
     */
    public abstract boolean deleteSpeedDial(int speedId);
    
    /**
     * 단축번호 정보를 반환한다.
     * @param speedId 단축번호 아이디
     * @return SpeedDialEntry 단축번호 입력 정보
     */
    public abstract SpeedDialEntry getSpeedDial(int speedId);
    
    /**
     * 단축번호정보를 삽입한다.
     * @param speedId 단축번호 아이디
     * @param contactId 단축번호를 등록할 연락처 아이디
     * @return 단축번호 관련 정보 uri
     */
    public abstract Uri insertSpeedDial(int speedId, long contactId);
    
    /**
     * 단축번호 정보를 수정한다 .
     * 
     * @param speedId 단축번호 아이디
     * @param contactId 연락처 아이디
     * @return true : 성공,  false : 실패
     */
    public abstract boolean updateSpeedDial(int speedId, long contactId);
    
    /**
     * Manager를 해제한다.
     */
    public abstract void destroyContactManageHelper();

}
