/*
 * Turns a day's court schedule, which the server sends court by court, into a grid of rows where
 * each row is one time slot. The first court in the response sets the rows, the column of slot
 * start times and the closing time, and every later court appends its cell for each slot into the
 * existing rows. Two grids are built side by side: a whole-court grid with one cell per court in
 * each row, and a half-court grid with two cells per court. For example, 3 courts with 4 slots
 * give 4 rows of 3 whole cells and 4 rows of 6 half cells.
 */
package cn.privatra.app.gym.model;

import android.text.TextUtils;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ServerTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场馆预约实体类
 */
public class ItemGymCourtOrder extends JsonParserBase{
    public List<ItemGymCourtOrderInRow> wholeCourtOrderInfoListInRow; //按行排列的单行List的整场数据集合，每一个Item代表当前行（一行由多个用户可见的场地组成）
    public List<ItemGymCourtOrderInRow> halfCourtOrderInfoListInRow; //按行排列的单行List的半场数据集合，每一个Item代表当前行（一行由多个用户可见的半场场地组成）
    public List<ItemGymOrderCourtName> courtNameListInRow; //按行排列的场地名List，每一个Item代表当前行的场地名
    public List<String> courtTimeListInColumn; //按列排列的时间List，每一个Item代表当前列的时间长度
    public String courtOfGymEndTime;

    /**
     * 获取另一半的场地数据
     * @param itemAnotherHalfCourt
     * @return  返回另一半的场地数据，开始时间距现在不足十分钟时不可预约
     */
    private static ItemGymCourtOrderOneCourt getItemAnotherHalfCourt(ItemGymCourtOrderOneCourt itemAnotherHalfCourt, long date){

        // Switches this half back on, no matter how the whole slot was marked, and then turns it
        // off again if the slot starts within ten minutes of server time. An empty startTime
        // becomes 0, so the check always fails and the half stays closed.
        itemAnotherHalfCourt.isEnableOrder = true;
        long startTime = TextUtils.isEmpty(itemAnotherHalfCourt.startTime) ? 0 : DateUtils.stingIntoTimestamp(DateUtils.getFormatTimeDate(date, String.format("yyyy-MM-dd %s:00", itemAnotherHalfCourt.startTime)));
        if (startTime - 600000L < ServerTimeUtils.getCurrentServerTime()) { // 十分钟
            itemAnotherHalfCourt.isEnableOrder = false;
        }

        return itemAnotherHalfCourt;

    }


    /**
     * Adds the two half-court cells for one court to a row. Cells are clones, so each half can be
     * changed on its own, but the clones still share the same courtTypesSubscribe list. If the
     * list holds 0 (whole court booked, or the default when nothing was sent) or holds both 1 and
     * 2, both halves copy the whole slot's state. If only one half is booked, that half is copied
     * as-is and the other half is re-opened through getItemAnotherHalfCourt, so for [1] the second
     * cell is the re-opened one.
     */
    private static void addItemHalfCourtData(ItemGymCourtOrderInRow item, ItemGymCourtOrderOneCourt gymCourtOrder, long date){
        List<Integer> courtTypesSubscribe = gymCourtOrder.courtTypesSubscribe;
        if (courtTypesSubscribe.contains(0)) {
            item.courtOrderInRow.add(gymCourtOrder.clone());
            item.courtOrderInRow.add(gymCourtOrder.clone());
        }else if (courtTypesSubscribe.contains(1) && courtTypesSubscribe.contains(2)) {
            item.courtOrderInRow.add(gymCourtOrder.clone());
            item.courtOrderInRow.add(gymCourtOrder.clone());
        }else if (courtTypesSubscribe.contains(1)){
            item.courtOrderInRow.add(gymCourtOrder.clone());
            item.courtOrderInRow.add(getItemAnotherHalfCourt(gymCourtOrder.clone(), date));
        }else if (courtTypesSubscribe.contains(2)) {
            item.courtOrderInRow.add(getItemAnotherHalfCourt(gymCourtOrder.clone(), date));
            item.courtOrderInRow.add(gymCourtOrder.clone());
        }
    }

    /**
     * date is the day being shown and isVIP picks member pricing for every cell. Each court after
     * the first must have at least as many time entries as the first, because its cells are placed
     * by index k into rows that only the first court creates.
     */
    public static ItemGymCourtOrder parseGymCourtOrderData(JSONObject jo, long date, boolean isVIP) throws JSONException{

        ItemGymCourtOrder courtOrderData = new ItemGymCourtOrder();
        JSONArray jsonArray = jo.getJSONArray("list");

        List<ItemGymCourtOrderInRow> wholeCourtOrderInRow = new ArrayList<>();
        List<ItemGymCourtOrderInRow> halfCourtOrderInRow = new ArrayList<>();
        List<ItemGymOrderCourtName> courtNameList = new ArrayList<>();
        List<String> courtTimeList = new ArrayList<>();
        String courtOfGymEndTime = "";

        for(int i = 0; i < jsonArray.length(); i++){

            JSONObject j = jsonArray.getJSONObject(i);
            String courtId = getString(j, "courtId");
            String courtName = getString(j, "name");
            boolean isHalfCourt = getInt(j, "half") == 1;

            courtNameList.add(ItemGymOrderCourtName.getGymOrderCourtNameItem(courtName, isHalfCourt));
            JSONArray jsonArrayTime = j.getJSONArray("time");

            for(int k = 0; k < jsonArrayTime.length(); k++){
                JSONObject jsonObject = jsonArrayTime.getJSONObject(k);

                // Only the first court creates rows and records slot start times, so the time
                // column reflects that court's schedule alone.
                if(i == 0){ // 新建单行对象
                    courtTimeList.add(getString(jsonObject, "startTime"));
                    ItemGymCourtOrderInRow courtInRow = new ItemGymCourtOrderInRow();
                    wholeCourtOrderInRow.add(courtInRow);

                    ItemGymCourtOrderOneCourt gymCourtOrder = ItemGymCourtOrderOneCourt.parseItem(jsonObject, courtName, courtId, date, isVIP, isHalfCourt);

                    courtInRow.courtOrderInRow.add(gymCourtOrder);

                    ItemGymCourtOrderInRow itemGymCourtOrderInRow = new ItemGymCourtOrderInRow();
                    halfCourtOrderInRow.add(itemGymCourtOrderInRow);
                    addItemHalfCourtData(itemGymCourtOrderInRow, gymCourtOrder, date);

                    // The gym's closing time is the endTime of the first court's last slot.
                    if (k == jsonArrayTime.length() - 1) {
                        courtOfGymEndTime = getString(jsonObject, "endTime");
                    }

                }else{
                    // Row k already exists from the first court, so this court's cell is appended
                    // to it, which keeps columns in the same order as courtNameList.
                    ItemGymCourtOrderInRow courtInRow = wholeCourtOrderInRow.get(k);
                    ItemGymCourtOrderOneCourt gymCourtOrder = ItemGymCourtOrderOneCourt.parseItem(jsonObject, courtName, courtId, date, isVIP, isHalfCourt);
                    courtInRow.courtOrderInRow.add(gymCourtOrder);
                    addItemHalfCourtData(halfCourtOrderInRow.get(k), gymCourtOrder, date);
                }
            }
        }

        courtOrderData.halfCourtOrderInfoListInRow = halfCourtOrderInRow;
        courtOrderData.wholeCourtOrderInfoListInRow = wholeCourtOrderInRow;
        courtOrderData.courtNameListInRow = courtNameList;
        courtOrderData.courtTimeListInColumn = courtTimeList;
        courtOrderData.courtOfGymEndTime = courtOfGymEndTime;

        return courtOrderData;

    }


}
