/*
 * Parses a list of workout records into ItemExerciseData objects for display and sharing. The
 * shareData object is read once, and its link, QR code and club name are copied into every record.
 * Each record then gets a relative date label from getDateString, an HH:mm time, up to three
 * summary values and up to five detail values with images.
 */
package cn.privatra.app.club.model;

import android.content.Context;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemExerciseData extends JsonParserBase {

    /**
     * The fixed sizes set how many entries the parser can hold: three summary slots and five
     * detail slots. Slots with no matching JSON entry stay null.
     */
    public String[] itemDataNames = new String[3];
    public String[] itemDatas = new String[3];
    public String[] detailDataNames = new String[5];
    public String[] detailDatas = new String[5];
    public String[] detailDataImages = new String[5];
    public String detailTopDes;
    public String id;
    public String clubName;
    public String qrCode;
    public String qrCodeUrl;
    public String date;
    public long insertTime;
    public String time;
    public String deviceName;

    public static List<ItemExerciseData> parseList(Context context, JSONObject jsonObject) throws JSONException {
        JSONObject networkJson = getJSONObject(jsonObject, "shareData");
        // qrCode takes the wxlink key, and qrCodeUrl takes the qrcode key.
        String qrCode = getString(networkJson, "wxlink");
        String qrCodeUrl = getString(networkJson, "qrcode");
        String clubName = getString(networkJson, "clubName");

        JSONArray array = getJSONArray(jsonObject, "list");
        List<ItemExerciseData> datas = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonData = array.getJSONObject(i);
            ItemExerciseData data = new ItemExerciseData();
            data.id = getString(jsonData, "id");
            data.insertTime = getLong(jsonData, "insertTime") * 1000;
            data.date = getDateString(context, data.insertTime);
            data.time = DateUtils.formatDate(data.insertTime, "HH:mm");
            data.deviceName = getString(jsonData, "deviceName");

            JSONArray displayDataArray = getJSONArray(jsonData, "listData");
            // Entries are written by index, so a listData array with more than three elements
            // raises ArrayIndexOutOfBoundsException; the detail loop below has the same limit at
            // five.
            for (int j = 0; j < displayDataArray.length(); j++) {
                JSONObject dataItem = displayDataArray.getJSONObject(j);
                data.itemDatas[j] = getString(dataItem, "data");
                data.itemDataNames[j] = getString(dataItem, "unit");
            }

            data.detailTopDes = getString(jsonData, "detaileTopDes");
            JSONArray detailDataArray = getJSONArray(jsonData, "detaileData");
            for (int j = 0; j < detailDataArray.length(); j++) {
                JSONObject dataItem = detailDataArray.getJSONObject(j);
                data.detailDatas[j] = getString(dataItem, "data");
                data.detailDataNames[j] = getString(dataItem, "unit");
                data.detailDataImages[j] = getString(dataItem, "image");
            }

            data.qrCode = qrCode;
            data.qrCodeUrl = qrCodeUrl;
            data.clubName = clubName;

            datas.add(data);
        }

        return datas;
    }

    /**
     * Returns a label relative to today. A days value of 0 gives the today string and -1 the
     * yesterday string; any other value, such as -2, formats the time with the date pattern from
     * resources in the default locale.
     */
    private static String getDateString(Context context, long time) {
        int days = DateUtils.daysFromToday(time);
        if (days == 0) {
            return context.getString(R.string.time_today);
        } else if (days == -1) {
            return context.getString(R.string.time_yesterday);
        } else {
            return new SimpleDateFormat(context.getString(R.string.time_format_date_MM_dd), Locale.getDefault())
                    .format(new Date(time));
        }
    }

}
