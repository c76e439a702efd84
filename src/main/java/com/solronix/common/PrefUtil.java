/*
 * Wraps one SharedPreferences file per PrefType for reading and writing int, String, boolean,
 * float and long values. The typed put and get overloads do the work. getPreference and
 * putPreference pick one of those overloads by comparing a Class token. The static pref and editor
 * fields back every call.
 */
package com.solronix.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.solronix.finemileagelog.FineRemoconApp;

import java.io.Serializable;

public class PrefUtil {

	/**
	 * Key names used with the preference file.
	 */
	public static class Keys {
		public static final String SAFECOIN_MANUAL_OLD = "SAFECOIN_MANUAL_OLD";
		public static final String SAFECOIN_AUTO = "SAFECOIN_AUTO";
		public static final String ONCE_SOCKET_CONNECTED = "ONCE_SOCKET_CONNECTED";
		public static final String LAST_SAFECOIN_RESULT_CODE = "LAST_SAFECOIN_RESULT_CODE";
	}

	/**
	 * Created by the first getInstance call; each later call returns this same object.
	 */
	private static PrefUtil instance;

	public enum PrefType {
		PREF_GLOBAL, PREF_SAFE_COIN, PREF_DECORATE, 
		PREF_SETTING, PREF_BOOT_IMG, PREF_FIRST_RUN
	}

	/**
	 * These are static, so constructing any PrefUtil rebinds them for all instances. editor stays
	 * null if pref is null.
	 */
	private static SharedPreferences pref;
	private static SharedPreferences.Editor editor;

	public static PrefUtil getInstance(PrefType type) {
		if (instance == null) {
			instance = new PrefUtil(type, FineRemoconApp.getApp());
		}
		return instance;
	}

	public PrefUtil(PrefType type, Context c) {
		// The file name is the package name plus "." plus the enum constant's name, such as
		// ".PREF_SETTING". MODE_PRIVATE limits the file to this app.
		pref = c.getSharedPreferences(FineRemoconApp.getApp().getPackageName() + 
				"." + type.toString(), Context.MODE_PRIVATE);
		if (pref != null) {
			editor = pref.edit();
		}

	}

	/**
	 * key is cast to String and defaultValue to the type named by valueClass, so both must match
	 * it. Any other class returns null without reading anything.
	 */
	public Serializable getPreference(Serializable key, Class<?> valueClass, Serializable defaultValue) {
		if(valueClass == Integer.class) {
			return getInt((String)key, (Integer)defaultValue);
		}
		else if(valueClass == String.class) {
			return getString((String)key, (String)defaultValue);
		}
		else if(valueClass == Boolean.class) {
			return getBoolean((String)key, (Boolean)defaultValue);
		}
		else if(valueClass == Float.class) {
			return getFloat((String)key, (Float)defaultValue);
		}
		else if(valueClass == Long.class) {
			return getLong((String)key, (Long)defaultValue);
		}
		return null;
	}
	
	/**
	 * The argument order differs from getPreference: the class comes first, then the key. Classes
	 * not listed here are ignored.
	 */
	public void putPreference(Class<?> valueClass,Serializable key, Serializable value) {
		if(valueClass == Integer.class) {
			putValue((String)key, (Integer)value);
		}
		else if(valueClass == String.class) {
			putValue((String)key, (String)value);
		}
		else if(valueClass == Boolean.class) {
			putValue((String)key, (Boolean)value);
		}
		else if(valueClass == Float.class) {
			putValue((String)key, (Float)value);
		}
		else if(valueClass == Long.class) {
			putValue((String)key, (Long)value);
		}
	}


	public void putValue(String key, String value) {
		editor.putString(key, value);
		// apply() updates memory at once and writes to disk in the background without reporting
		// failure.
		editor.apply();
	}

	public void putValue(String key, int value) {
		editor.putInt(key, value);
		editor.apply();
	}

	public void putValue(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.apply();
	}

	public void putValue(String key, float value) {
		editor.putFloat(key, value);
		editor.apply();
	}

	public void putValue(String key, long value) {
		editor.putLong(key, value);
		editor.apply();
	}

	public Boolean getBoolean(String key, boolean defaultValue) {
		return pref.getBoolean(key, defaultValue);
	}

	public Float getFloat(String key, float defaultValue) {
		return pref.getFloat(key, defaultValue);
	}

	public Integer getInt(String key, int defaultValue) {
		return pref.getInt(key, defaultValue);
	}

	public Long getLong(String key, long defaultValue) {
		return pref.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return (pref != null) ? pref.getString(key, defaultValue) : defaultValue;
	}

	public void removeData(String key) {
		editor.remove(key);
		// commit() writes synchronously, unlike the apply() used by the putValue overloads.
		editor.commit();
	}
}
