/*
 * Parses the "postsData" array into home feed posts. Each publish time is converted to
 * milliseconds, and a short display string is built from it: "今天 HH:mm" for posts dated today,
 * MM-dd for others.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeMain extends JsonParserBase {

	public int id;
	public String title;
	public String content;
	// 缩略图
	public String image;
    public String url;
	/** 毫秒, 用于显示 */
	public long time;
	/** 今天的显示为"今天 HH:mm", 其余显示为 MM-dd */
	public String timeStr;
	public int style;

	
	public static List<ItemHomeMain> parseList(JSONObject json) throws JSONException {
		List<ItemHomeMain> list = new ArrayList<ItemHomeMain>();
		JSONArray jsonArray = getJSONArray(json, "postsData");
		// today is formatted once per call, so every post in the list is compared against the date
		// at the moment of parsing.
		String today = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date());
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		
		for (int i=0; i<jsonArray.length(); i++) {
			ItemHomeMain item = new ItemHomeMain();
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			
			item.id = getInt(jsonObj, "id");
			item.title = getString(jsonObj, "title");
			item.content = getString(jsonObj, "textDes");
			item.image = getString(jsonObj, "image");
			item.url = getString(jsonObj, "url");
			item.time = getLong(jsonObj, "publishTime")*1000;
			item.style = getInt(jsonObj, "recommendPostType");
			
			item.timeStr = sdf.format(new Date(item.time));
			// With today "03-28", "03-28 15:50" becomes "今天 15:50", while "03-27 09:10" keeps its
			// first five characters, "03-27".
			if (item.timeStr.startsWith(today))
				item.timeStr = item.timeStr.replace(today, "今天");
			else 
				item.timeStr = item.timeStr.substring(0, 5);
			
			list.add(item);
		}
		
		return list;
	}
	
}
