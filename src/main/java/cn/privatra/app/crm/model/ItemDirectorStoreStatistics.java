/*
 * Turns an array of statistic groups into ItemDirectorStoreStatistics objects, each with a
 * localized title and a list of rows. Each inner array holds the row objects of one group. Titles
 * come from mStatisticsName by the group's position, so the server's group order decides which
 * title each group gets. Numbers are formatted to at most two decimals for display, and every
 * group starts collapsed.
 */
package cn.privatra.app.crm.model;

import android.app.Activity;
import android.graphics.Color;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDirectorStoreStatistics extends JsonParserBase {

    /**
     * 名字
     */
    public String statisticsName;
    /**
     * 数据
     */
    public List<ItemDirectorStoreStatisticsSingleData> statisticsData;
    /**
     * 是否是展开状态
     */
    public boolean isExpand;

    /**
     * Title resources for group positions 0 to 3, matched to the outer array by index.
     */
    private static int[] mStatisticsName = {
            R.string.txt_director_all_store_statistics_sell,
            R.string.txt_director_all_store_statistics_eliminate,
            R.string.txt_director_all_store_statistics_member,
            R.string.txt_director_all_store_statistics_staff,
    };

    /**
     * The outer array must have at most four groups, because a fifth index would run past
     * mStatisticsName and throw ArrayIndexOutOfBoundsException.
     */
    public static List<ItemDirectorStoreStatistics> parserData(JSONArray array, Activity activity) throws JSONException {
        List<ItemDirectorStoreStatistics> itemDirectorSellStatisticses = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemDirectorStoreStatistics itemDirectorSellStatistics = new ItemDirectorStoreStatistics();
            List<ItemDirectorStoreStatisticsSingleData> itemDirectorSellSingleStatisticsDataList = new ArrayList<>();
            // Each outer element is itself an array of row objects, not an object.
            JSONArray dataListArray = array.getJSONArray(i);
            for (int j = 0; j < dataListArray.length(); j++) {
                JSONObject object = dataListArray.getJSONObject(j);
                ItemDirectorStoreStatisticsSingleData itemDirectorSellSingleStatisticsData = new ItemDirectorStoreStatisticsSingleData();
                itemDirectorSellSingleStatisticsData.statisticsName = getString(object, "title");
                itemDirectorSellSingleStatisticsData.textColor = Color.parseColor(getString(object, "color"));
                // "#.##" drops trailing zeros and keeps at most two decimals: 10.0 becomes "10",
                // 3.5 stays "3.5" and 2.456 becomes "2.46".
                itemDirectorSellSingleStatisticsData.todayCount = new DecimalFormat("#.##").format(getDouble(object, "today"));
                itemDirectorSellSingleStatisticsData.currentWeekCount = new DecimalFormat("#.##").format(getDouble(object, "week"));
                itemDirectorSellSingleStatisticsData.currentMonthCount = new DecimalFormat("#.##").format(getDouble(object, "month"));
                itemDirectorSellSingleStatisticsData.totalCount = new DecimalFormat("#.##").format(getDouble(object, "count"));
                itemDirectorSellSingleStatisticsDataList.add(itemDirectorSellSingleStatisticsData);
            }
            itemDirectorSellStatistics.statisticsData = itemDirectorSellSingleStatisticsDataList;
            // activity supplies the localized title text for this group's position.
            itemDirectorSellStatistics.statisticsName = activity.getString(mStatisticsName[i]);
            // Every group starts collapsed.
            itemDirectorSellStatistics.isExpand = false;
            itemDirectorSellStatisticses.add(itemDirectorSellStatistics);
        }
        return itemDirectorSellStatisticses;
    }
}
