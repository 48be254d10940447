/*
 * Parses the "list" array of notifications. Each seconds timestamp is turned into milliseconds,
 * and a formatted date-time is split into separate date and time strings for display. The Context
 * supplies the localized date pattern passed to DateUtils.formatDate.
 */
package cn.privatra.app.home.model;

import android.content.Context;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemNotification extends JsonParserBase {

	public String title;
	public String content;
	/** 毫秒 */
	public long time;
	/** 日期与时间两部分, 如: 03-28 和 15:50 */
	public String dateStr, timeStr;
	/** 消息提示图片 */
	public String image;
	/** 数据类型 */
	public String type;
	/** 俱乐部id */
	public int clubId;
	/** 俱乐部名称 */
	public String clubName;
	/** 网络链接 */
	public String link;
	/** 相关数据, 跟随type */
	public JSONObject data;
	
	
	public static List<ItemNotification> parseList(Context context, JSONObject json) throws JSONException {
		List<ItemNotification> list = new ArrayList<ItemNotification>();
		
		JSONArray jsonArray = getJSONArray(json, "list");
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			ItemNotification item = new ItemNotification();
			
			item.title = getStringNoneNull(jsonObject, "title");
			item.content = getStringNoneNull(jsonObject, "content");
			// Multiplying by 1000L makes the product a long, so a seconds value such as 1700000000
			// does not wrap as an int product would.
			item.time = getInt(jsonObject, "insertTime")*1000L;
			String timeStr = DateUtils.formatDate(item.time, context.getString(R.string.time_format_date_MM_dd)+" HH:mm");
			// Splits on the space between the date pattern and HH:mm; for example "03-28 15:50"
			// gives "03-28" and "15:50".
			String[] arr = timeStr.split(" ");
			item.dateStr = arr[0];
			item.timeStr = arr[1];
			item.image = getStringNoneNull(jsonObject, "icon");
			item.link = getStringNoneNull(jsonObject, "link");
			item.type = getStringNoneNull(jsonObject, "model");
			item.clubId = getInt(jsonObject, "clubId");
			item.clubName = getString(jsonObject, "clubName");
			item.data = getJSONObject(jsonObject, "data");
			
			list.add(item);
		}
		
		return list;
	}
	
}
