/*
 * Converts a diary array into ItemDiary entries ready for display. The JSONObject overload pulls
 * out the "diarys" array and forwards it to the JSONArray overload. That overload maps the numeric
 * typeFlag to Type and turns the seconds timestamp into milliseconds. From the timestamp it
 * derives a day label through getDateString and an HH:mm clock string. The Context is used only to
 * read the localized day strings and the date pattern.
 */
package cn.privatra.app.home.model;

import android.content.Context;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiary extends JsonParserBase {

	public int id;
	/** 种类 0-签到 1-签到发帖 2-发帖 */
	public Type type;
	public long publishTime;
	/** 格式: 今天,昨日 02-21 */
	public String dayTime;
	/** 格式: 14:22 */
	public String accurateTime;
	public String content;
	/** 图片url数组 */
	public List<String> images;
	public int imageHeight, imageWidth;
	public int clubId;
	/** 俱乐部名称 */
	public String clubName;
	
	
	public static List<ItemDiary> parseList(Context context, JSONObject json) throws JSONException {
		return parseList(context, getJSONArray(json, "diarys"));
	}
	
	public static List<ItemDiary> parseList(Context context, JSONArray jsonArray) throws JSONException {
		List<ItemDiary> diarys = new ArrayList<ItemDiary>();
		
		for (int i=0; i<jsonArray.length(); i++) {
			ItemDiary item = new ItemDiary();
			JSONObject json = jsonArray.getJSONObject(i);
			
			item.id = getInt(json, "id");
			
			int typeFlag = getInt(json, "typeFlag");
			// A flag other than 0, 1 or 2 leaves type null, so code reading type must allow for
			// null.
			if (typeFlag == 0)
				item.type = Type.Check;
			else if (typeFlag == 1)
				item.type = Type.CheckPost;
			else if (typeFlag == 2)
				item.type = Type.MomentsPost;
			
			// The server value is in seconds; for example 1000 becomes 1000000, the milliseconds
			// that Date expects.
			item.publishTime = getLong(json, "publishTime")*1000;
			item.dayTime = getDateString(item.publishTime, context);
			item.accurateTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(
					new Date(item.publishTime));
			item.content = getString(json, "content");
			
			// Each entry gets its own fresh images list, which is empty when the array has no
			// elements.
			final JSONArray imgArray = getJSONArray(json, "images");
			item.images = new ArrayList<String>();
			for (int j=0; j<imgArray.length(); j++) {
				item.images.add(imgArray.getString(j));
			}
			
			item.imageHeight = getInt(json, "height");
			item.imageWidth = getInt(json, "width");
			item.clubId = getInt(json, "clubId");
			item.clubName = getString(json, "clubName");
			
			diarys.add(item);
		}
		
		return diarys;
	}

	private static String getDateString(long time, Context context) {
		// days is counted relative to today: 0 picks the today string, -1 the yesterday string,
		// and any other value falls through to the resource date pattern.
		int days = DateUtils.daysFromToday(time);
		
		if (days == 0)
			return context.getString(R.string.time_today);
		if (days   == -1)
			return context.getString(R.string.time_yesterday);
		
		String format = context.getString(R.string.time_format_date_MM_dd);
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
	}
	
	public enum Type {
		Check, CheckPost, MomentsPost;
	}
	
}
