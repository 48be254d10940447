/*
 * Parses a club's band summary and returns null when its listStr text is empty, so callers must
 * treat a missing band as null.
 */
package cn.privatra.app.club.model;

import android.text.TextUtils;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubBand extends JsonParserBase {

	public String desc, detailUrl;
	public boolean isEnterRoom;

	public static ItemClubBand parseItem(JSONObject job) throws JSONException {
		ItemClubBand item = new ItemClubBand();
		item.desc = getString(job, "listStr");
		// Only a status of 0 sets isEnterRoom.
		item.isEnterRoom = getInt(job, "status")==0;
		item.detailUrl = getString(job, "url");
		if (TextUtils.isEmpty(item.desc)) {
			return null;
		} else {
			return item;
		}
	}
}
