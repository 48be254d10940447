/*
 * Parses the club's invite list from the inviteData array into simple items, each with a display
 * date built from its start time.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubActivity extends JsonParserBase {

	public String cover, type, timeStr, title, url;
	public int status;
	public long startTime;

	/**
	 * json is reused as the loop variable for each array element once inviteData has been read.
	 * timeStr is formatted from startTime after the ×1000 step, e.g. 1500000000 becomes
	 * 1500000000000 before formatting.
	 */
	public static List<ItemClubActivity> parseList(JSONObject json) throws JSONException {
		List<ItemClubActivity> list = new ArrayList<ItemClubActivity>();
		JSONArray JArray = getJSONArray(json, "inviteData");
		for (int i = 0; i < JArray.length(); i++) {
			json = JArray.getJSONObject(i);
			ItemClubActivity item = new ItemClubActivity();
			item.cover = getString(json, "cover");
			item.type = getString(json, "type");
			item.url = getString(json, "url");
			item.title = getString(json, "title");
			item.status = getInt(json, "status");
			item.startTime = getLong(json, "startTime") * 1000;			//服务器返回秒, 转换为毫秒
			item.timeStr = DateUtils.getFormatTimeDate(item.startTime, "yyyy-MM-dd");				//转换显示的内容
			list.add(item);
		}
		return list;
	}
}
