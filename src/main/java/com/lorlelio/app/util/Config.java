/*
 * Persists the user id, session id and fixTS strings in the private "config" SharedPreferences
 * file, through two shared helpers that write and read by key.
 */
package com.lorlelio.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorlelio.app.api.APIBase;

public class Config {
	private static final String KUserId = "user_id";
	private static final String KSid = "sid";
	private static final String KFixTS = "fixTS";
	private static final String KAvatar = "avatar";
	
	public static boolean saveUserId(String userId) {
		return put(KUserId, userId);
	}
	public static String getUserId() {
		return getString(KUserId);
	}
	
	public static boolean saveSid(String sid) {
		return put(KSid, sid);
	}
	public static String getSid() {
		return getString(KSid);
	}
	
	public static boolean saveFixTS(String fixTS) {
		return put(KFixTS, fixTS);
	}
	public static String getFixTS() {
		return getString(KFixTS);
	}
	
	/**
	 * Writes synchronously with commit, so the returned boolean reports whether the value reached
	 * storage; saving a null value removes the key.
	 */
	static boolean put(String key, String value) {
		SharedPreferences mPreferences = APIBase.getAppApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.putString(key, value);
		return mEditor.commit();
	}
	
	static String getString(String key) {
		SharedPreferences mPreferences = APIBase.getAppApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
		// Returns null when the key was never saved, so callers must handle a missing user or
		// session.
		return mPreferences.getString(key, null);
	}
}
