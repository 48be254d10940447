/*
 * Holds one club's details as read from server JSON, with two parsers for two response shapes that
 * both read from a nested clubData object. parseTogetherInfo fills the basic fields plus two
 * string lists of images and image descriptions. parseItem fills the full record and pulls in the
 * band, banners, branches, parent club and coordinates through the sibling parsers.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.home.model.ItemClubMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClub extends JsonParserBase {

	private static final long serialVersionUID = 7456369367427362901L;
	
	/** 是否延时评论 */
	public boolean hasDelayComment;
	/** 延时评论的id */
	public int delayCommentId;
	/**
	 * Kept as raw JSON; this class does not parse it further.
	 */
	public JSONObject coachInfoObject;

	public int id, style, clubType;
	public String name, slogan, logo, desc, openTime, closeTime, shareUrl, website, bg, background, parentClubLogo, cardImg, scanImg;
	public String parentClubName;
	public String clubAddress, authCode, googleMapUrl;
	public double lng, lat;
	public List<String> togetherImages, togetherImgDesc;
	public List<ItemClubBranch> branches;
	/**
	 * Starts as an empty list, but both parsers replace it with the parsed menus.
	 */
	public List<ItemClubMenu> userMenus = new ArrayList<ItemClubMenu>();
	public List<ItemClubBanner> banners;
	public ItemClubBand bandInfo;
	public String phone;
	
	public static ItemClub parseTogetherInfo(JSONObject job) throws JSONException {
		// JSONObject.getJSONObject throws a JSONException when clubData is absent, so this parser
		// fails instead of returning a partly filled item.
		job = job.getJSONObject("clubData");
		ItemClub item = new ItemClub();
		item.id = getInt(job, "id");
		item.clubType = getInt(job, "type");
		item.name = getString(job, "name");
		item.slogan = getString(job, "slogan");
		item.desc = getString(job, "desc");
		item.logo = getString(job, "logo");
		item.shareUrl = getString(job, "shareUrl");
		item.website = getString(job, "website");
		item.bg = getString(job, "bg");
		item.background = getString(job, "background");
		
		// The images and imgDesc lists are filled separately, and nothing checks that they have
		// the same length.
		item.togetherImages = new ArrayList<String>();
		JSONArray JArray = getJSONArray(job, "images");
		for (int i = 0; i < JArray.length(); i++) {
			item.togetherImages.add(JArray.getString(i));
		}
		item.togetherImgDesc = new ArrayList<String>();
		JArray = getJSONArray(job, "imgDesc");
		for (int i = 0; i < JArray.length(); i++) {
			item.togetherImgDesc.add(JArray.getString(i));
		}
		
		item.userMenus = ItemClubMenu.parseClubDetailMenuList(getJSONArray(job, "customFlags"));
		return item;
	}
	
	public static ItemClub parseItem(JSONObject job) throws JSONException {
		// Unlike parseTogetherInfo, this reads clubData through the base-class helper.
		job = getJSONObject(job, "clubData");
		ItemClub item = new ItemClub();
		// ItemClubBand.parseItem returns null when the band text is empty, so bandInfo can be
		// null.
		item.bandInfo = ItemClubBand.parseItem(getJSONObject(job, "vipUserRingList"));
		item.id = getInt(job, "id");
		item.clubType = getInt(job, "type");
		item.name = getString(job, "name");
		item.slogan = getString(job, "slogan");
		item.desc = getString(job, "desc");
		item.logo = getString(job, "logo");
		item.openTime = getString(job, "businesStartTime");
		item.closeTime = getString(job, "businesEndTime");
		item.shareUrl = getString(job, "shareUrl");
		item.website = getString(job, "website");
		item.bg = getString(job, "bg");
		item.background = getString(job, "background");
		// Only a delay value of 1 sets hasDelayComment.
		item.hasDelayComment = getInt(job, "delay")==1;
		item.delayCommentId = getInt(job, "delayId");
		item.coachInfoObject = getJSONObject(job, "coachInfo");
		item.userMenus = ItemClubMenu.parseClubDetailMenuList(getJSONArray(job, "customFlags"));
		item.style =  getInt(job, "style");
		// Banners are parsed only for style 2; for any other style, banners stays null.
		if (item.style == 2) {
			item.banners = ItemClubBanner.parseList(getJSONArray(job, "clubThemeList"));
		}
		// The parent club's name and logo come from the nested parentClubInfo object; the branch
		// list after it is parsed, flagged and sorted by ItemClubBranch.parseList.
		item.parentClubName = getString(getJSONObject(job, "parentClubInfo"), "name");
		item.parentClubLogo = getString(getJSONObject(job, "parentClubInfo"), "logo");
		
		//支馆信息
		item.branches = ItemClubBranch.parseList(getJSONArray(job, "subClubLocationList"));
		item.phone = getString(job, "clubPhone");
		item.clubAddress = getString(job, "clubAddress");
		item.googleMapUrl = getString(job, "googleAddress");
		
		//经纬度
		JSONArray gpsArray = getJSONArray(job, "gps");
		// The gps array is read as longitude then latitude; any length other than exactly 2, e.g.
		// empty or three entries, leaves lng and lat at 0.0.
		if (gpsArray.length() == 2) {
			item.lng = gpsArray.getDouble(0);
			item.lat = gpsArray.getDouble(1);
		}

		item.scanImg = getString(job, "scanImg");
		item.cardImg = getString(job, "vipCardImg");
		return item;
	}

}
