/*
 * Wraps the app's default SharedPreferences in a lazily created singleton. Each put method writes
 * one key and commits it, and each get method falls back to a per-type table of defaults. A read
 * only honours keys listed in the matching default table; any other key yields a fixed value (an
 * empty string, false or -1), whatever was stored under it.
 */
package com.obvetro.loc.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvetro.loc.ui.MyApplication;

import java.util.HashMap;

public final class AppPreferences {
	/**
	 * Created on the first getInstance call and reused after that; the constructor is public, so
	 * other instances can still be made.
	 */
	private static AppPreferences instance;
	public SharedPreferences preferences;

	/**
	 * Double-brace initialised map: an anonymous HashMap subclass fills itself in an instance
	 * initializer, and declares a serialVersionUID because HashMap is Serializable. Its keys are
	 * the only string keys getString will read.
	 */
	private static final HashMap<String, String> defaultStrings = new HashMap<String, String>(){
		public static final long serialVersionUID = 1L;
	{
		put("KEY_STR_WELCOME_ENTERED_VERSION", "");
		put("KEY_STR_USERID", "");
		put("KEY_STR_OAID", "");
		put("KEY_STR_UUID", "");
		put("KEY_STR_TOKEN_EXPIRATION", "");
		put("KEY_STR_SECURITY_TOKEN", "");
		put("KEY_STR_TOKEN_ACCESS_KEY_ID", "");
		put("KEY_STR_TOKEN_ACCESS_KEY_SECRET", "");
		put("KEY_STR_INCOME_NAME", "爸爸");
		// 软件更新
		put("updateContent", "");
		put("updateUrl", "");
		put("updateVersion", "");
		put("KEY_UPDATE_STR_NOT_HINT", "");
		put("KEY_STR_STEP_TODAY", "");
	}};

	private static final HashMap<String, Boolean> defaultBooleans = new HashMap<String, Boolean>(){
		public static final long serialVersionUID = 1L;
	{
		put("KEY_BOL_WELCOME_ENTERED", false);
		put("KEY_BOL_ACC_LOADED", false);
		put("KEY_BOL_FRIEND_LOADED", false);
		put("KEY_BOL_INIT_COUNTRYCODE", false);
		put("KEY_BOL_LOGINED", false);
		// 软件更新
		put("KEY_UPDATE_BOL_HASCHECKED", false);
		put("KEY_BOL_SHAKE", true);
		put("KEY_BOL_SHUTDOWN", false);
		put("KEY_BOL_SYS_LOADED", false);

		put("KEY_BOL_SHOW_PRIVACY", false);
	}};

	private static final HashMap<String, Integer> defaultIntegers = new HashMap<String, Integer>(){
		public static final long serialVersionUID = 1L;
	{
		// 软件更新
		put("updateForce", 0);
		put("needRemind", 0);

		put("KEY_INT_CURRENT_STEP", 0);
		put("KEY_INT_LAST_SENSOR_STEP", 0);
		put("KEY_FLOAT_STEP_OFFSET", 0);
	}};

	private static final HashMap<String, Float> defaultFloats = new HashMap<String, Float>(){
		public static final long serialVersionUID = 1L;
	};
	
	public static final HashMap<String, Long> defaultLongs = new HashMap<String, Long>(){
		public static final long serialVersionUID = 1L;
	{
		put("KEY_LON_ELAPSED_REALTIME", 0L);
	}};
	
	
	public static AppPreferences getInstance() {
		if(null == instance) {
			instance = new AppPreferences();
		}
		
		return instance;
	}
	
	public AppPreferences() {
		// Needs MyApplication.getInstance() to return the application already, so the first
		// getInstance call must come after the application object exists.
		preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
	}
	
	public final void putString(String key, String val) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, val);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		editor.commit();
	}
	
	public final String getString(String key) {
		// An unlisted key returns an empty string even if putString stored a value for it, so a
		// new string key must be added to defaultStrings before it can be read back.
		if(defaultStrings.containsKey(key) == true) {
			return preferences.getString(key, defaultStrings.get(key));
		}
		
		return "";
	}
	
	public final void putBoolean(String key, boolean val) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}
	
	public final boolean getBoolean(String key) {
		if(defaultBooleans.containsKey(key) == true) {
			return preferences.getBoolean(key, defaultBooleans.get(key));
		}
		
		return false;
	}
	
	public final void putInt(String key, int val) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, val);
		editor.commit();
	}
	
	public final int getInt(String key) {
		if(defaultIntegers.containsKey(key) == true) {
			return preferences.getInt(key, defaultIntegers.get(key));
		}
		
		// -1 marks an unregistered key, which sets it apart from the 0 default of every registered
		// integer key.
		return -1;
	}
}
