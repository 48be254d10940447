/*
 * Parses the list of clubs from the clubData array, each with its join time converted to
 * milliseconds and formatted for display.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubChangeHistory extends JsonParserBase {
	
	public int id;
	public String name, slogan, desc, logo, authCode, clubAddress, joinTimeStr;
	public long joinTime;

	public static List<ItemClubChangeHistory> parseList(JSONObject job) throws JSONException {
		List<ItemClubChangeHistory> list = new ArrayList<ItemClubChangeHistory>();
		JSONArray jArray = getJSONArray(job, "clubData");
		for (int i = 0; i < jArray.length(); i++) {
			ItemClubChangeHistory item = new ItemClubChangeHistory();
			// job is reused for each array element once clubData has been read from it.
			job = jArray.getJSONObject(i);
			item.id = getInt(job, "id");
			item.name = getString(job, "name");
			item.slogan = getString(job, "slogan");
			item.desc = getString(job, "desc");
			item.logo = getString(job, "logo");
			item.authCode = getString(job, "authCode");
			item.clubAddress = getString(job, "clubAddress");
			// certTime is in seconds, so it is multiplied by 1000 before being formatted as
			// yyyy.MM.dd, e.g. 1500000000 becomes 1500000000000.
			item.joinTime = getLong(job, "certTime")*1000;
			item.joinTimeStr = DateUtils.formatDate(item.joinTime, "yyyy.MM.dd");
			list.add(item);
		}
		return list;
	}
}
