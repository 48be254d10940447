/*
 * Reads the nested "warning" object of a response into body text, secondary text, and a background
 * colour that is given a # prefix when it lacks one.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubWarning extends JsonParserBase {

	public String warning, warningSmall;
	/** 格式:#f1245a */
	public String bgColor;
	
	
	public static ItemClubWarning parseItem(JSONObject json) throws JSONException {
		json = getJSONObject(json, "warning");
		
		ItemClubWarning warning = new ItemClubWarning();
		warning.warning = getString(json, "body");
		warning.warningSmall = getString(json, "other");
		warning.bgColor = getStringNoneNull(json, "backgroundColor");
		// 不带#的6位颜色值补上#
		if (warning.bgColor.length() == 6) {
			warning.bgColor = "#" + warning.bgColor;
		}
		
		return warning;
	}
	
}
