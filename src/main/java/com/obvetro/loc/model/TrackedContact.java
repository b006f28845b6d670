/*
 * Parses one tracked contact from server JSON, including its optional trace, and requires a
 * parsable createTime and a relatedUserId. Every failure is rethrown as a LocException built from
 * LocateApi's error text.
 */
package com.obvetro.loc.model;

import android.text.TextUtils;

import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.StringUtils;

import java.util.Date;

import org.json.JSONObject;

public final class TrackedContact {
	public long id;
	public String phoneNumber;
	public String nickName;
	public String memoName;
	public String headImgUrl;
	public long createTime;
	public int relatedUserId;
	public Trace trace;
	
	/**
	 * The createTime parse comes before the relatedUserId check, so a record missing both fails on
	 * the time first; fields assigned before a failure stay set.
	 */
	public final void parseJson(JSONObject json) throws LocException {
		try {
			phoneNumber = StringUtils.getJsonString(json, "phoneNumber");
			memoName = StringUtils.getJsonString(json, "memoName");
			headImgUrl = StringUtils.getJsonString(json, "headImgUrl");
			String sCt = json.optString("createTime");
			// The pattern uses 24-hour "HH" and expects milliseconds and a zone offset, so
			// createTime holds epoch milliseconds.
			Date dateCt = DateUtil.getServerFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(sCt); 
			createTime = dateCt.getTime();
			nickName = StringUtils.getJsonString(json, "nickName");
			relatedUserId = json.optInt("relatedUserId", -1);
			// This LocException is caught by the catch below and rewrapped through
			// getErrorMessage.
			if (relatedUserId == -1) throw new LocException("no relatedUserId");
			JSONObject jsonTrace = json.optJSONObject("userTrace");
			// trace is only replaced when "userTrace" is an object; otherwise it keeps whatever it
			// held before.
			if (jsonTrace != null) {
				trace = new Trace();
				trace.fromJson(jsonTrace);
			}
			// A missing id becomes 0.
			id = json.optLong("id");
		} catch (Exception e) {
			e.printStackTrace();
			throw new LocException(LocateApi.getInstance().getErrorMessage(e, ""));
		}
	}
	
	/**
	 * Replaces a null URL with "" and stores it, so later reads also see "".
	 */
	public final String getHeadImgUrl() {
		if (headImgUrl == null) headImgUrl = "";
		return headImgUrl;
	}
	
	/**
	 * Falls back from memo to nickname to phone number; after a successful parse the last fallback
	 * is a real number, never -1.
	 */
	public final String getDisplayName() {
		if (!TextUtils.isEmpty(memoName)) return memoName;
		if (!TextUtils.isEmpty(nickName)) return nickName;
		if (!TextUtils.isEmpty(phoneNumber)) return phoneNumber;
		return String.valueOf(relatedUserId);
	}
}
