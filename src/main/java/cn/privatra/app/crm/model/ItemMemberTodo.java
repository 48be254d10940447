/*
 * Parses maintenance records and to-do items from a response's "record" array, one instance per
 * element in order. Each record gets raw millisecond times, preformatted display strings and an
 * embedded ItemMemberUser summarizing the linked customer. The two-argument overload treats every
 * record as editable. The three-argument form with checkMaintain true lets the server's isMaintain
 * flag decide.
 */
package cn.privatra.app.crm.model;

import android.content.Context;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMemberTodo extends JsonParserBase {

    public String content;

    public boolean isTodo;

    public long insertTime;

    public long todoTime;

    /**
     * 用于增加日期，将原本的日期封装变成了  yyyy.MM.dd
     */
    public String todoTimeStr;

    public String insertTimeStr;

    public ItemMemberUser user;

    public int recordId;

    public boolean isDealTodo;

    public boolean isRemindTodo;

    public String maintenancePerson;

    // 当前的记录是否可编辑
    public boolean isEnableEditTodo;

    public static List<ItemMemberTodo> parseList(Context context,
                                                 JSONObject response) throws JSONException{
        return parseList(context, response, false);
    }

    public static List<ItemMemberTodo> parseList(Context context,
                                                 JSONObject response,
                                                 boolean checkMaintain) throws JSONException{
        List<ItemMemberTodo> itemMemberTodos = new ArrayList<>();
        JSONArray recordArray = JsonParserBase.getJSONArray(response, "record");
        for(int i = 0; i < recordArray.length(); i ++){
            JSONObject subObject = recordArray.getJSONObject(i);
            ItemMemberTodo itemMemberTodo = new ItemMemberTodo();
            itemMemberTodo.content = JsonParserBase.getString(subObject, "content");
            itemMemberTodo.isTodo = JsonParserBase.getInt(subObject, "isTodo") == 1;
            itemMemberTodo.recordId = JsonParserBase.getInt(subObject, "id");
            itemMemberTodo.todoTime = JsonParserBase.getLong(subObject, "insertTime") * 1000l;
            itemMemberTodo.todoTimeStr = DateUtils.formatDate(itemMemberTodo.todoTime, "yyyy.MM.dd");
            itemMemberTodo.insertTime = JsonParserBase.getLong(subObject, "time") * 1000l;
            // Produces the date and minute, then one space, then the weekday text that
            // DateUtils.getWeek gives for the same instant.
            itemMemberTodo.insertTimeStr = String.format("%s %s",
                    DateUtils.formatDate(itemMemberTodo.insertTime, "yyyy.MM.dd HH:mm"),
                    DateUtils.getWeek(context, itemMemberTodo.insertTime));
            itemMemberTodo.isDealTodo = JsonParserBase.getInt(subObject, "status") == 1;
            itemMemberTodo.isRemindTodo = JsonParserBase.getInt(subObject, "prompt") == 1;
            itemMemberTodo.maintenancePerson = JsonParserBase.getString(subObject, "maintenanceName");
            // Defaults to editable. It changes only when checkMaintain is true and the record
            // carries isMaintain, and then any value other than 1 makes it false.
            itemMemberTodo.isEnableEditTodo = true;
            if(checkMaintain && subObject.has("isMaintain")){
                itemMemberTodo.isEnableEditTodo = JsonParserBase.getInt(subObject, "isMaintain") == 1;
            }

            // Only part of ItemMemberUser is filled here: userId, phone, isSignIn, cardNumber,
            // coachName and coachId keep their default values.
            JSONObject userJsonObject = JsonParserBase.getJSONObject(subObject, "user");
            itemMemberTodo.user = new ItemMemberUser();
            itemMemberTodo.user.avatar = JsonParserBase.getString(userJsonObject, "avatar");
            itemMemberTodo.user.vipUserId = JsonParserBase.getInt(userJsonObject, "vipUserId");
            itemMemberTodo.user.potentialUserId = JsonParserBase.getInt(userJsonObject, "potentialUserId");
            itemMemberTodo.user.name = JsonParserBase.getString(userJsonObject, "realname");
            itemMemberTodo.user.labelLevel = JsonParserBase.getInt(userJsonObject, "labelLevel");
            itemMemberTodo.user.vipUserType = JsonParserBase.getInt(userJsonObject, "vipUserType");
            itemMemberTodo.user.lastSignTime = JsonParserBase.getInt(userJsonObject, "lastSignTime") * 1000l;

            itemMemberTodos.add(itemMemberTodo);
        }

        return itemMemberTodos;
    }
}
