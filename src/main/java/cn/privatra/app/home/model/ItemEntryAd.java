/*
 * Parses an entry advertisement into image and link strings, plus start and end times converted
 * from seconds to milliseconds.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemEntryAd extends JsonParserBase {

	/**
	 * A constant key for a database cache entry; nothing in this class reads it.
	 */
	public static final String DB_CACHE_KEY = "entry_ad_db_cache_key";
	
	
	public String img, url;
	/** 毫秒 */
	public long startTime, endTime;
	
	
	public static ItemEntryAd parseItem(JSONObject json) throws JSONException {
		ItemEntryAd ad = new ItemEntryAd();
		ad.img = getString(json, "image");
		ad.url = getString(json, "link");
		ad.startTime = getLong(json, "startTime")*1000;
		ad.endTime  = getLong(json, "endTime")*1000;
		
		return ad;
	}
	
}
