/*
 * Models one bookable cell in the court grid, for one court at one time slot on one day. parseItem
 * works out from the server flags, the price block, the disabled flag and the current server time
 * whether the cell can be booked, and records which halves are already booked. getCourtWeekObject
 * turns a selected cell into the JSON sent when ordering. Clones of a cell are used as the two
 * half-court cells of the grid.
 */
package cn.privatra.app.gym.model;

import android.text.TextUtils;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ServerTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个场地可预约实体类
 */
public class ItemGymCourtOrderOneCourt extends JsonParserBase implements Cloneable{
    public String startTime;
    public String endTime;
    public boolean isSubscribe; //该场地是否已被预约
    public boolean isLock; //该场地是否被锁定
    public boolean isPermanent; //该场地是否被固定
    public boolean isEnableOrder; //该场地是否可预约
    public boolean isHalfCourtOpen; //该场所是否启用半场
    public boolean isSelected; //该场地是否被选中需要被预约

    public boolean isMember; //是否是VIP用户
    public int courtType; //0整场，1上半场，2下半场
    public String normalPrice;
    public String normalPriceHalf;
    public String memberPrice;
    public String memberPriceHalf;
    public String fixedPrice;
    public String fixedPriceHalf;
    /**
     * The half codes already booked for this slot, using the courtType codes. It holds just [0]
     * when the server sends no "subscribe" array, or an empty one.
     */
    public List<Integer> courtTypesSubscribe;

    public String courtId;
    public String courtName;
    public long date;

    public int courtInRow;
    public int courtInColumn;

    /**
     * isEnableOrder ends up true only if the slot is not subscribed, locked or permanent, has a
     * price object, is not marked disabled, and starts more than ten minutes after current server
     * time. Each later check can only turn it off.
     */
    public static ItemGymCourtOrderOneCourt parseItem(JSONObject j, String courtName, String courtId, long date, boolean isMemberUser, boolean isHalfCourtOpen) throws JSONException{

        ItemGymCourtOrderOneCourt courtOrderOne = new ItemGymCourtOrderOneCourt();
        courtOrderOne.courtId = courtId;
        courtOrderOne.courtName = courtName;
        courtOrderOne.date = date;
        courtOrderOne.isMember = isMemberUser;

        courtOrderOne.startTime = ItemGymCourtOrderOneCourt.getString(j, "startTime");
        courtOrderOne.endTime = ItemGymCourtOrderOneCourt.getString(j, "endTime");
        courtOrderOne.isSubscribe = ItemGymCourtOrderOneCourt.getInt(j, "isSubscribe") == 1;
        courtOrderOne.isLock = ItemGymCourtOrderOneCourt.getInt(j, "isLock") == 1;
        courtOrderOne.isPermanent = getInt(j, "isPermanent") == 1;
        courtOrderOne.isEnableOrder = false;
        courtOrderOne.isSelected = false;
        courtOrderOne.isHalfCourtOpen = isHalfCourtOpen;

        if(!courtOrderOne.isSubscribe && !courtOrderOne.isLock && !courtOrderOne.isPermanent){
            courtOrderOne.isEnableOrder = true;
        }

        // When "price" is not recognised as a JSON object, no prices are filled and the slot is
        // closed, so a cell with null prices is never bookable.
        if (isJSONObject(j.get("price").toString())) {
            JSONObject priceObject = getJSONObject(j, "price");
            courtOrderOne.normalPrice = getString(priceObject, "price");
            courtOrderOne.normalPriceHalf = getString(priceObject, "priceHalf");
            courtOrderOne.memberPrice = getString(priceObject, "memberPrice");
            courtOrderOne.memberPriceHalf = getString(priceObject, "memberPriceHalf");
            courtOrderOne.fixedPrice = getString(priceObject, "permanentPrice");
            courtOrderOne.fixedPriceHalf = getString(priceObject, "permanentPriceHalf");
        }else{
            courtOrderOne.isEnableOrder = false;
        }

        if (j.has("disabled")) {
            if (getInt(j, "disabled") == 1) {
                courtOrderOne.isEnableOrder = false;
            }
        }

        // The day in date is combined with the slot's start, for example "09:30" gives the pattern
        // "yyyy-MM-dd 09:30:00", and the result is turned back into a timestamp. Subtracting
        // 600,000 ms closes any slot that begins less than ten minutes from now, and an empty
        // startTime counts as 0, which closes it too.
        long startTime = TextUtils.isEmpty(courtOrderOne.startTime) ? 0 : DateUtils.stingIntoTimestamp(DateUtils.getFormatTimeDate(date, String.format("yyyy-MM-dd %s:00", courtOrderOne.startTime)));
        if (startTime - 600000L < ServerTimeUtils.getCurrentServerTime()) { // 十分钟
            courtOrderOne.isEnableOrder = false;
        }

        // Starts as [0] and is replaced only when "subscribe" is a non-empty array, in which case
        // it holds each entry's "half" value, for example [1] when only the upper half is booked.
        List<Integer> courtTypesSubscribe = new ArrayList<>();
        courtTypesSubscribe.add(0);
        if (j.has("subscribe") && isJSONArray(j.get("subscribe").toString())) {
            JSONArray array = j.getJSONArray("subscribe");
            if (array.length() > 0) {
                courtTypesSubscribe.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject subscribeJson = array.getJSONObject(i);
                courtTypesSubscribe.add(subscribeJson.getInt("half"));
            }
        }
        courtOrderOne.courtTypesSubscribe = courtTypesSubscribe;

        return courtOrderOne;
    }

    /**
     * The date is sent in seconds (date / 1000) together with a day number from 1 to 7. Price is
     * chosen by courtType and membership: courtType 0 uses the whole-court member or normal price,
     * and any other type uses the half price, so a member booking type 1 sends memberPriceHalf.
     * Fixed prices are never sent here.
     */
    public static JSONObject getCourtWeekObject(ItemGymCourtOrderOneCourt courtData, String itemGymProjectName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", itemGymProjectName);
        jsonObject.put("half", courtData.courtType);
        jsonObject.put("courtName", courtData.courtName);
        jsonObject.put("date", courtData.date / 1000);
        jsonObject.put("day", getWeekOfDate(courtData.date));
        jsonObject.put("courtId", courtData.courtId);
        jsonObject.put("startTime", courtData.startTime);
        jsonObject.put("endTime", courtData.endTime);
        if (courtData.courtType == 0) {
            String price = courtData.isMember ? courtData.memberPrice : courtData.normalPrice;
            jsonObject.put("price", price);
        }else{
            String price = courtData.isMember ? courtData.memberPriceHalf : courtData.normalPriceHalf;
            jsonObject.put("price", price);
        }

        return jsonObject;
    }


    /**
     * 1(周一) 到 7(周日)
     */
    private static int getWeekOfDate(long date) {
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so w runs from 0 to 6 and the
        // table maps Sunday to 7 and Monday to 1. For example, Wednesday gives 4, then w = 3,
        // which returns 3.
        int[] weekDays = {7, 1, 2, 3, 4, 5, 6};
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if(w < 0){
            w = 0;
        }
        return weekDays[w];
    }


    @Override
    protected ItemGymCourtOrderOneCourt clone() {

        ItemGymCourtOrderOneCourt o = null;
        try {
            // Object.clone makes a shallow copy, so primitive flags can be changed on their own,
            // while courtTypesSubscribe and the strings stay shared with the source.
            o = (ItemGymCourtOrderOneCourt)super.clone();
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        return o;
    }

}
