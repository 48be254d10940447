/*
 * Parses the common envelope of every server reply into one object: a code, a message, the payload
 * read both as an object and as an array, and a notify block.
 */
package cn.privatra.app.common.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回数据的通用外层结构<br/>
 * {"cn":0, "message":"...", "data":{...} 或 [...], "notify":{"type":"...", "data":{...}}}
 */
public class ItemResponseBase extends JsonParserBase {
    /**
     * 返回码，0 表示成功；其余值由各接口自行约定（1001/1002 见 ResponseHandler）
     */
    public int cn;
    /**
     * 提示信息，可直接展示给用户
     */
    public String message;
    /**
     * 业务数据，缺失或不是对象时为空的 JSONObject，不为 null
     */
    public JSONObject data;
    /**
     * data 为数组时的业务数据，缺失或不是数组时为空的 JSONArray，不为 null
     */
    public JSONArray dataArray;
    /**
     * 全局通知（见 GlobalNotifyTools），缺失时为空的 JSONObject，不为 null
     */
    public JSONObject notify;

    /**
     * A string that is not a JSON object throws JSONException, which callers handle.
     */
    public static ItemResponseBase parse(String jsonString) throws JSONException {
        // The same data key fills both data and dataArray; only the one that matches the actual
        // JSON type has content, so each caller reads the one its endpoint returns.
        JSONObject jsonObj = new JSONObject(jsonString);
        ItemResponseBase item = new ItemResponseBase();
        item.cn = getInt(jsonObj, "cn");
        item.message = getString(jsonObj, "message");
        item.data = getJSONObject(jsonObj, "data");
        item.dataArray = getJSONArray(jsonObj, "data");
        item.notify = getJSONObject(jsonObj, "notify");
        return item;
    }
}
