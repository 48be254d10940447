/*
 * Builds the gym detail page model from one response. Base info, location, contact, share link and
 * banners come from "clubData", while membership, projects, recent orders and reviews come from
 * top-level fields. The work is passed to the item parsers ItemGym, ItemClubBanner,
 * ItemGymProject, ItemGymOrder and ItemGymComment, and the Context is needed only for review
 * dates.
 */
package cn.privatra.app.gym.model;

import android.content.Context;

import cn.privatra.app.club.model.ItemClubBanner;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymDetail extends JsonParserBase{
    public ItemGym info;
    public double lat;
    public double lng;
    public boolean isRest;
    public String googleMapUrl;
    public String phone;
    public String shareUrl;
    public List<ItemClubBanner> banners;
    public List<ItemGymProject> projects;
    public int orderCount;
    public List<ItemGymOrder> orders;
    public List<ItemGymComment> comments;

    public static ItemGymDetail parseItem(Context context, JSONObject jo) throws JSONException{
        ItemGymDetail item = new ItemGymDetail();
        JSONObject infoObject = jo.getJSONObject("clubData");
        item.info = ItemGym.parseItem(infoObject);
        // Membership is a top-level flag and not part of clubData, so it is written onto info
        // after that object is parsed.
        item.info.isMember = getInt(jo, "isVip")==1;

        JSONArray gpsAry = getJSONArray(infoObject, "gps");
        // gps is read as [longitude, latitude]. Any array whose length is not exactly 2 leaves
        // both lat and lng at 0.
        if(gpsAry.length()==2){
            item.lng = gpsAry.getDouble(0);
            item.lat = gpsAry.getDouble(1);
        }
        item.googleMapUrl = getString(infoObject, "googleAddress");
        item.phone = getString(infoObject, "clubPhone");
        item.isRest = getInt(infoObject, "courtState") == 1;
        item.shareUrl = getString(infoObject, "shareUrl");
        item.banners = ItemClubBanner.parseList(getJSONArray(infoObject, "clubThemeList"));
        item.projects = ItemGymProject.parseList(getJSONArray(jo, "projectList"));

        // The "order" object holds the total count and is also passed whole to
        // ItemGymOrder.parseList, which reads the entries from it.
        JSONObject orderInfo = getJSONObject(jo, "order");
        item.orderCount = getInt(orderInfo, "count");
        item.orders = ItemGymOrder.parseList(orderInfo);

        item.comments = ItemGymComment.parseList(context, getJSONArray(jo, "review"));
        return item;
    }

}
