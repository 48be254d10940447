/*
 * Static helpers that read typed values from an org.json JSONObject. When a key is absent or
 * unusable they return a default (null, an empty string, zero, or a new empty object or array)
 * instead of failing. All getters share one static flag; when it is set, each missing key is
 * logged under a fixed tag. The object and array getters use isJSONObject and isJSONArray, which
 * tokenize the value's string form again to check its shape before asking for the typed value.
 */
package cn.privatra.app.common.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonParserBase implements Serializable{

	/**
	 * Defaults to false, so missing keys are logged only after this is set to true.
	 */
	private static boolean SHOW_JSON_PARAM_LOST;
	private static String TAG = "Object not contain key";

	public static String getString(JSONObject obj, String key) throws JSONException {
		// A key holding JSON null counts as missing, so the caller gets null, the same as for an
		// absent key.
		if (obj.has(key) && !obj.isNull(key)){
			return obj.getString(key);
		}
		if(SHOW_JSON_PARAM_LOST){
			Log.i(TAG,key);
		}
		return null;
	}

	/**
	 * Null from getString, whether the key is absent or holds JSON null, becomes "", so callers
	 * can use the result without a null check.
	 */
	public static String getStringNoneNull(JSONObject obj, String key) throws JSONException {
		String value = getString(obj,key);
		if(value == null){
			return "";
		}
		return value;
	}

	public static int getInt(JSONObject obj, String key) throws JSONException {
		// Only values whose string form is non-empty are parsed, so "" yields 0; a non-numeric
		// string still makes getInt throw JSONException.
		if (obj.has(key) && obj.getString(key).length() > 0){
			return obj.getInt(key);
		}
		if(SHOW_JSON_PARAM_LOST){
			Log.i(TAG,key);
		}
		return 0;
	}

	public static long getLong(JSONObject obj, String key) throws JSONException {
		if (obj.has(key) && obj.getString(key).length() > 0){
			return obj.getLong(key);
		}
		if(SHOW_JSON_PARAM_LOST){
			Log.i(TAG,key);
		}
		return 0;
	}

	public static double getDouble(JSONObject obj, String key) throws JSONException {
		if (obj.has(key) && obj.getString(key).length() > 0){
			return obj.getDouble(key);
		}
		if(SHOW_JSON_PARAM_LOST){
			Log.i(TAG,key);
		}
		return 0;
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) throws JSONException {
		// The value is turned back into text and parsed again, so a number or plain string under
		// this key yields a new empty JSONObject rather than an exception.
		if (obj.has(key) && isJSONObject(obj.get(key).toString())){
			return obj.getJSONObject(key);
		}
		if(SHOW_JSON_PARAM_LOST){
			Log.i(TAG,key);
		}
		return new JSONObject();
	}

	public static JSONArray getJSONArray(JSONObject obj, String key) throws JSONException {
		if (obj.has(key) && isJSONArray(obj.get(key).toString())){
			return obj.getJSONArray(key);
		}
		if(SHOW_JSON_PARAM_LOST){
			Log.i(TAG,key);
		}
		return new JSONArray();
	}
	
	public static boolean isJSONObject(String content) throws JSONException {
		if (TextUtils.isEmpty(content)) {
			return false;
		}
		JSONTokener jsonParser = new JSONTokener(content);
		// Only the first value is read, so text after a complete object is ignored, while
		// malformed text throws JSONException.
		if (jsonParser.nextValue() instanceof JSONObject) {
			return true;
		}
		return false;
	}

	public static boolean isJSONArray(String content) throws JSONException {
		if (TextUtils.isEmpty(content)) {
			return false;
		}
		JSONTokener jsonParser = new JSONTokener(content);
		if (jsonParser.nextValue() instanceof JSONArray) {
			return true;
		}
		return false;
	}
}
