/*
 * Typed getters over a fastjson JSONObject that return a default when the key is absent or holds
 * null. Each two-argument overload passes 0, false or null as that default. getJsonString does the
 * same for org.json objects by catching the lookup exception. parseJson returns null instead of
 * throwing. Every getter dereferences jobj, so a null object throws NullPointerException.
 */
package com.solbetec.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

public class JsonUtils {

	public static int getInt(JSONObject jobj, String key, int default_val) {
		Integer v = jobj.getInteger(key);
		if (v != null) {
			return v;
		}
		return default_val;
	}
	
	public static int getInt(JSONObject jobj, String key) {
		return getInt(jobj, key, 0);
	}
	
	
	public static long getLong(JSONObject jobj, String key, long default_val) {
		Long v = jobj.getLong(key);
		if (v != null) {
			return v;
		}
		return default_val;
	}
	
	public static long getLong(JSONObject jobj, String key) {
		return getLong(jobj, key, 0);
	}
	

	public static double getDouble(JSONObject jobj, String key, double default_val) {
		Double v = jobj.getDouble(key);
		if (v != null) {
			return v;
		}
		return default_val;
	}
	
	public static double getDouble(JSONObject jobj, String key) {
		return getDouble(jobj, key, 0);
	}

	
	public static boolean getBoolean(JSONObject jobj, String key, boolean default_val) {
		Boolean v = jobj.getBoolean(key);
		if (v != null) {
			return v;
		}
		return default_val;
	}
	
	public static boolean getBoolean(JSONObject jobj, String key) {
		return getBoolean(jobj, key, false);
	}
	
	public static float getFloat(JSONObject jobj, String key, float default_val) {
		// Read as a Double and then narrowed, so precision beyond float is lost.
		Double v = jobj.getDouble(key);
		if (v != null) {
			return v.floatValue();
		}
		return default_val;
	}
	
	
	public static String getString(JSONObject jobj, String key, String default_val) {
		// Any non-null value is converted with toString, so numbers and nested objects come back
		// as text.
		Object obj = jobj.get(key);
		if (obj == null) {
			return default_val;
		}
		return obj.toString();
	}
	
	public static String getString(JSONObject jobj, String key) {
		return getString(jobj, key, null);
	}

	
	public static String getJsonString(org.json.JSONObject jobj, String key, String default_val) {
		try {
			// org.json throws JSONException for a missing key; the catch turns that into the
			// default.
			return jobj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_val;
	}
	
	
	
	public static JSONObject parseJson(String str) {
		JSONObject jobj = null;
		// Empty or null input, or a parse failure, yields null, so callers must check the result.
		if (!TextUtils.isEmpty(str)) {
			try {
				jobj = JSON.parseObject(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jobj;
	}
	
}
