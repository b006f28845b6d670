/*
 * Parses one contact record from server JSON, rejects records with no userId or no usable
 * createTime, and picks a name for display.
 */
package com.obvetro.loc.model;

import android.text.TextUtils;

import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.StringUtils;

import java.util.Date;

import org.json.JSONObject;

public final class ContactInfo {
	public int relationshipType;
	public String id;
	public String userId;
	public String headImgUrl;
	public String createTime;

	private String memoName;
	private String phoneNumber;
	private String relatedUserId;
	private String nickName;
	
	/**
	 * Fields are assigned in order, so a record that fails the createTime check still leaves the
	 * earlier fields set on this object.
	 */
	public final void parseJson(JSONObject json) throws LocException{

		userId = json.optString("userId");
		if(TextUtils.isEmpty(userId)) throw new LocException("no userId");
		
		phoneNumber = StringUtils.getJsonString(json, "phoneNumber");
		headImgUrl = json.optString("headImgUrl");
		memoName = StringUtils.getJsonString(json, "memoName");
		// A missing relationshipType becomes -1.
		relationshipType = json.optInt("relationshipType", -1);
		relatedUserId = json.optString("relatedUserId");
		nickName = StringUtils.getJsonString(json, "nickName");
		try {
		String sCt = json.optString("createTime");
		// The server's "T"-separated time is reformatted to a local "yyyy-MM-dd HH:mm:ss" string;
		// any parse error is only logged, so the check below rejects it on a fresh object.
		Date dateCt = DateUtil.getServerFormat("yyyy-MM-dd'T'HH:mm:ss").parse(sCt);
		createTime = DateUtil.getLocalFormat("yyyy-MM-dd HH:mm:ss").format(dateCt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(createTime)) throw new LocException("no createTime");
		
		id = json.optString("id");
	}
	
	/**
	 * Falls back from memo to nickname to phone number, then to relatedUserId, which is "" when
	 * the JSON lacked it.
	 */
	public final String getDisplayName() {
		if (!TextUtils.isEmpty(memoName)) return memoName;
		if (!TextUtils.isEmpty(nickName)) return nickName;
		if (!TextUtils.isEmpty(phoneNumber)) return phoneNumber;
		return relatedUserId;
	}
}
