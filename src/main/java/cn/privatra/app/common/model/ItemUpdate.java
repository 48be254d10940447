/*
 * Reads the update check payload into a flag, the release notes and a package URL.
 */
package cn.privatra.app.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新信息（app/users/updateVersion 返回的 data）
 */
public class ItemUpdate extends JsonParserBase {
    /** 是否有新版本 */
    public boolean hasUpdate;
    /** 更新说明 */
    public String updateContent;
    /** 新版本安装包地址 */
    public String apkUrl;

    public static ItemUpdate parseItem(JSONObject jsonObj) throws JSONException {
        ItemUpdate item = new ItemUpdate();
        // hasUpdate arrives as a number; only 1 means an update, so 0 or any other value reads as
        // none.
        item.hasUpdate = getInt(jsonObj, "hasUpdate") == 1;
        // Read with the non-null getter, unlike apkUrl, which is read with getString.
        item.updateContent = getStringNoneNull(jsonObj, "updateContent");
        item.apkUrl = getString(jsonObj, "apkUrl");
        return item;
    }
}
