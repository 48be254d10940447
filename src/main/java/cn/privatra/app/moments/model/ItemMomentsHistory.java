/*
 * Models rows of the user's moment history: posts, comments and likes. Each of the three parsers
 * reads a "list" array and tags its rows with a Type. The liked parser reads a different layout,
 * with the moment in a nested "data" object and the person in "user". formatDate gives a relative
 * label for today and a plain date for earlier days.
 */
package cn.privatra.app.moments.model;

import android.content.Context;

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

public class ItemMomentsHistory extends JsonParserBase {

    public enum Type {
        Moment,
        Comment,
        Liked
    }

    public Type type;
    public long time;
    public String image;
    public String text;
    public String name;
    public String avatar;

    public int clubId;
    public int momentId;
    public int userId;
    public int unreadCount;
    public String commentText;

    public static List<ItemMomentsHistory> parseLikedList(JSONObject response) throws JSONException {
        List<ItemMomentsHistory> datas = new ArrayList<>();

        JSONArray list = getJSONArray(response, "list");
        for(int i = 0; i < list.length(); i ++) {
            JSONObject obj = list.getJSONObject(i);

            ItemMomentsHistory item = new ItemMomentsHistory();
            item.type = Type.Liked;
            // Likes use "insertTime" in seconds, which is turned into milliseconds like the other
            // timestamps.
            item.time = getLong(obj, "insertTime") * 1000;

            // Uses org.json getJSONObject, so an entry without "data" throws a JSONException.
            JSONObject data = obj.getJSONObject("data");
            item.clubId = getInt(data, "clubId");
            item.momentId = getInt(data, "circleId");
            item.text = getString(data, "content");

            JSONObject user = getJSONObject(obj, "user");
            item.name = getString(user, "nickname");
            item.avatar = getString(user, "avatar");

            // Only the first image is kept, as its string form; when there is no images array or
            // it is empty, image stays null.
            if (data.has("images")) {
                JSONArray imgs = data.getJSONArray("images");
                if (imgs.length() > 0) {
                    item.image = imgs.get(0).toString();
                }
            }

            // For liked rows, userId, unreadCount and commentText are never set and keep their
            // defaults.
            datas.add(item);
        }

        return datas;
    }

    public static List<ItemMomentsHistory> parseMomentsList(JSONObject response) throws JSONException {
        List<ItemMomentsHistory> datas = new ArrayList<>();

        JSONArray list = getJSONArray(response, "list");
        for(int i = 0; i < list.length(); i ++) {
            JSONObject info = list.getJSONObject(i);
            ItemMomentsHistory item = new ItemMomentsHistory();
            item.type = Type.Moment;
            item.time = getLong(info, "publishTime") * 1000;
            item.clubId = getInt(info, "clubId");
            item.momentId = getInt(info, "circleId");
            item.userId = getInt(info, "userId");
            item.name = getString(info, "userName");
            item.avatar = getString(info, "userAvatar");
            item.text = getString(info, "circleContent");
            item.image = getString(info, "image");
            // text holds the moment's own body from "circleContent", while commentText holds the
            // entry's "content".
            item.commentText = getString(info, "content");
            item.unreadCount = getInt(info, "unReadCount");

            datas.add(item);
        }

        return datas;
    }

    public static List<ItemMomentsHistory> parseCommentsList(JSONObject response) throws JSONException {
        List<ItemMomentsHistory> datas = new ArrayList<>();

        JSONArray list = getJSONArray(response, "list");
        for(int i = 0; i < list.length(); i ++) {
            JSONObject info = list.getJSONObject(i);
            ItemMomentsHistory item = new ItemMomentsHistory();
            // This parser reads the same fields as parseMomentsList; the two differ only in the
            // Type tag.
            item.type = Type.Comment;
            item.time = getLong(info, "publishTime") * 1000;
            item.clubId = getInt(info, "clubId");
            item.momentId = getInt(info, "circleId");
            item.userId = getInt(info, "userId");
            item.name = getString(info, "userName");
            item.avatar = getString(info, "userAvatar");
            item.text = getString(info, "circleContent");
            item.image = getString(info, "image");
            item.commentText = getString(info, "content");
            item.unreadCount = getInt(info, "unReadCount");

            datas.add(item);
        }

        return datas;
    }

    public static String formatDate(Context context, long aDate) {
        Calendar calendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        calendar.setTime(new Date());
        today.setTime(new Date(aDate));

        String result = "";
        // calendar is the current time and today is aDate. The checks go from day to hour to
        // minute offsets, and the first non-zero one picks the label.
        int dayOffset = DateUtils.getOffsetDay(calendar.getTimeInMillis(), today.getTimeInMillis());
        if (dayOffset == 0) {
            int hourOffset = DateUtils.getOffsetHour(calendar.getTimeInMillis(), today.getTimeInMillis());
            if (hourOffset == 0) {
                int minuteOffset = DateUtils.getOffsetMinutes(calendar.getTimeInMillis(), today.getTimeInMillis());
                if (minuteOffset == 0) {
                    result = context.getString(R.string.txt_moments_history_list_time_just_now);
                } else {
                    // For example, 12 minutes apart gives "12" followed by the minutes-ago string.
                    result = minuteOffset + context.getString(R.string.txt_moments_history_list_time_just_minutes_ago);
                }
            } else {
                result = context.getString(R.string.txt_moments_history_list_time_just_today) + DateUtils.formatDate(aDate, "HH:mm");
            }
        } else {
            // Unlike ItemMoments.formatDateForMoments, any other day shows the full date, for
            // example 2023/04/05, instead of a count of days.
            result = DateUtils.formatDate(aDate, "yyyy/MM/dd");
        }

        return result;
    }
}
