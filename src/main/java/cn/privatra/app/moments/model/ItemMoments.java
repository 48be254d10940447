/*
 * Models one moment in a club feed and builds it from server JSON. parseList reads every entry of
 * "circlesData", while parseItem reads only the first. Both convert second timestamps to
 * milliseconds, drop an article link that has no URL, and read image size only for single-image
 * posts. parseList also turns the inline "recentComments" into ItemMomentsComment objects.
 * formatDateForMoments turns a millisecond timestamp into a relative label.
 */
package cn.privatra.app.moments.model;

import android.content.Context;
import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMoments extends JsonParserBase {

	private static final long serialVersionUID = -7602553587132283234L;

	/**
	 * Server id of the moment, read from "id".
	 */
	public int id;
	/**
	 * Not read from JSON; it is copied from the clubId argument of the parse methods.
	 */
	public int clubId;
	/** 动迹内容 */
	public String content;
	/** 图片地址列表 */
	public List<String> images = new ArrayList<String>();
	/** 是否是系统图片 */
	public boolean isSystemImage;
	/** 点赞总数 */
	public int upCount;
	/** 评论总数 */
	public int commentCount;
	/** 是否被用户赞过 */
	public int hasUp;
	/** 发布用户 */
	public ItemMomentsUser user = new ItemMomentsUser();
	/** 发布时间戳 */
	public long publishTime;
	/**
	 * Read as a raw int from "pin"; neither parser interprets its value.
	 */
	public int pin;
	/** 是否有文章链接 */
	public ItemMomentsUrl urlData;
	/** 最新评论列表 */
	public List<ItemMomentsComment> comments = new ArrayList<ItemMomentsComment>();
	/** 是否已经检查过文本长度*/
	public boolean isCheckedTextLength;
	/** 文本是否可以展开*/
	public boolean isTextExpandable;
	/** 文本是否已展开*/
	public boolean isTextExpanded;
	/** 是否已展开*/
	public boolean isExpanded;
	
	/**
	 * Set only when the post has exactly one image; otherwise it stays 0, and imageHeight and
	 * isSystemImage likewise keep their defaults.
	 */
	public int imageWidth;
	public int imageHeight;

	/**
	 * 解析列表接口的JSON数据
	 * @param jObject
	 * @throws JSONException
	 */
	public static List<ItemMoments> parseList(JSONObject jObject, int clubId) throws JSONException {
		List<ItemMoments> datas = new ArrayList<ItemMoments>();
		JSONArray list = getJSONArray(jObject, "circlesData");
		for (int i = 0; i < list.length(); i++) {
			JSONObject info = list.getJSONObject(i);

			ItemMoments item = new ItemMoments();
			item.id = getInt(info, "id");
			// The club id is not in the payload, so the caller supplies it for every item in the
			// list.
			item.clubId = clubId;
			item.content = getString(info, "content");
			item.upCount = getInt(info, "upCount");
			item.commentCount = getInt(info, "commentCount");
			item.hasUp = getInt(info, "hasUp");
			// The server sends seconds; multiplying by 1000 gives milliseconds, so 1500000000
			// becomes 1500000000000.
			item.publishTime = getLong(info, "publishTime") * 1000;
			item.pin = getInt(info, "pin");

			if (info.has("text")) {
				item.urlData = new ItemMomentsUrl();
				JSONObject temp = info.getJSONObject("text");
				item.urlData.cover = getString(temp, "cover");
				item.urlData.title = getString(temp, "title");
				item.urlData.url = getString(temp, "url");
				// A "text" object with an empty url leaves urlData null, so a link is present only
				// when it has a target URL.
				if (TextUtils.isEmpty(item.urlData.url)) {
					item.urlData = null;
				}
			}

			if (info.has("images")) {
				JSONArray images = info.getJSONArray("images");
				for (int p = 0; p < images.length(); p++) {
					item.images.add(images.getString(p));
				}
			}
			// The width, height and imageType fields are read only for a single image; an
			// imageType of 1 marks a system image.
			if (item.images.size() == 1) {
				item.imageWidth = getInt(info, "width");
				item.imageHeight = getInt(info, "height");
				item.isSystemImage = getInt(info, "imageType") == 1;
			}

			if (info.has("recentComments")) {
				JSONArray comments = info.getJSONArray("recentComments");
				for (int c = 0; c < comments.length(); c++) {
					JSONObject temp = comments.getJSONObject(c);
					ItemMomentsComment comment = new ItemMomentsComment();
					// Inline comments get only an id, user id, nickname, content and time. Their
					// type and recomments are not set, unlike comments built by
					// ItemMomentsComment.parseList.
					comment.id = getInt(temp, "id");
					comment.user = new ItemMomentsUser();
					comment.user.id = getInt(temp.getJSONObject("user"), "id");
					comment.user.name = getString(temp.getJSONObject("user"), "nickname");
					comment.content = getString(temp, "content");
					comment.publishTime = getLong(temp, "publishTime") * 1000;
					item.comments.add(comment);
				}
			}

			// The user is parsed last, replacing the default ItemMomentsUser the field was created
			// with.
			item.user = ItemMomentsUser.parseItem(getJSONObject(info, "user"));
			datas.add(item);
		}
		return datas;
	}

	/**
	 * 解析单个动迹的JSON数据
	 * @param jObject
	 * @throws JSONException
	 */
	public static ItemMoments parseItem(JSONObject jObject, int clubId) throws JSONException {
		JSONArray list = getJSONArray(jObject, "circlesData");
		// Only the first entry of "circlesData" is used; an empty array makes getJSONObject(0)
		// throw a JSONException.
		JSONObject info = list.getJSONObject(0);

		ItemMoments item = new ItemMoments();
		item.id = getInt(info, "id");
		item.clubId = clubId;
		item.content = getString(info, "content");
		item.upCount = getInt(info, "upCount");
		item.commentCount = getInt(info, "commentCount");
		item.hasUp = getInt(info, "hasUp");
		item.publishTime = getLong(info, "publishTime") * 1000;
		item.pin = getInt(info, "pin");

		if (info.has("text")) {
			item.urlData = new ItemMomentsUrl();
			JSONObject temp = info.getJSONObject("text");
			item.urlData.cover = getString(temp, "cover");
			item.urlData.title = getString(temp, "title");
			item.urlData.url = getString(temp, "url");
			if (TextUtils.isEmpty(item.urlData.url)) {
				item.urlData = null;
			}
		}

		if (info.has("images")) {
			JSONArray images = info.getJSONArray("images");
			for (int p = 0; p < images.length(); p++) {
				item.images.add(images.getString(p));
			}
		}
		if (item.images.size() == 1) {
			item.imageWidth = getInt(info, "width");
			item.imageHeight = getInt(info, "height");
			item.isSystemImage = getInt(info, "imageType") == 1;
		}

		// Unlike parseList, recentComments is not read here, so comments stays an empty list.
		item.user = ItemMomentsUser.parseItem(getJSONObject(info, "user"));
		return item;
	}

	public static String formatDateForMoments(Context context, long aDate) {
		Calendar calendar = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		calendar.setTime(new Date());
		today.setTime(new Date(aDate));
	
		String result = "";
		// Here calendar holds the current time and today holds aDate. The checks go from days to
		// hours to minutes, and the first non-zero offset decides the label.
		int dayOffset = DateUtils.getOffsetDay(calendar.getTimeInMillis(), today.getTimeInMillis());
		if (dayOffset == 0) {
			int hourOffset = DateUtils.getOffsetHour(calendar.getTimeInMillis(), today.getTimeInMillis());
			if (hourOffset == 0) {
				int minuteOffset = DateUtils.getOffsetMinutes(calendar.getTimeInMillis(), today.getTimeInMillis());
				if (minuteOffset == 0) {
					result = context.getString(R.string.txt_moments_item_time_just_now);
				} else {
					// For example, a minute offset of 5 gives "5" followed by the minutes-ago
					// string.
					result = minuteOffset + context.getString(R.string.txt_moments_item_time_minutes_ago);
				}
			} else {
				// Same day but a different hour shows the today string followed by the time as
				// HH:mm.
				result = context.getString(R.string.txt_moments_item_time_today) + DateUtils.formatDate(aDate, "HH:mm");
			}
		} else {
			// Any other day shows the offset count followed by the days-ago string, for example
			// "3" plus that string.
			result = dayOffset + context.getString(R.string.txt_moments_item_time_days_ago);
		}

		return result;
	}

}
