/*
 * Resolves user profile JSON by id through three layers: an in-memory map, a local database, and a
 * server request, then binds avatar or name from it into views. getUser answers from memory at
 * once; otherwise it reads the database asynchronously and falls back to the server. Server
 * results whose cn is 0 are written back to both memory and the database, so later lookups stop at
 * the first layer. Every entry point passes ids through formatUserId, so all layers share the same
 * key form.
 */
package cn.privatra.app.common.util;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBUserUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class UserCacheUtils {

    /**
     * Shared by all callers for the life of the process. Only responses whose cn is 0 are put
     * here, and the shown code never removes entries, only replaces them.
     */
    private static Map<String, String> userJsonMap = new HashMap<>();  // Map<id, userItemJsonStr>

    /**
     * A memory hit calls listener.onSuccess synchronously; other paths answer later from the
     * database callback or the network response.
     */
    public static void getUser(String userId, final VolleyUtils.OnResponseListener listener) {
        final String finalUserId = formatUserId(userId);
        String userStr = getUserFromCache(finalUserId);
        if (userStr != null) {  // 1. try get user json from cache
            listener.onSuccess(userStr);
        } else {                // 2. try get user json from db
            DBUserUtils.getData(finalUserId, new GetDbData() {
                @Override
                public void getData(String data) {
                    if (TextUtils.isEmpty(data)) {  // 3. get user json from server
                        getUserFromServer(finalUserId, listener);
                    } else {
                        cacheUser(finalUserId, data);
                        listener.onSuccess(data);
                        // The listener has already been answered with the stored copy, so this
                        // refresh passes no listener; it only updates memory and the database for
                        // the next lookup.
                        getUserFromServer(finalUserId, null);
                    }
                }
            });
        }
    }

    /**
     * Posts the formatted id and reports the raw response text, not a parsed object; a null
     * listener turns this into a background refresh.
     */
    public static void getUserFromServer(final String userId, final VolleyUtils.OnResponseListener listener) {
        final String finalUserId = formatUserId(userId);
        HashMap params = VolleyUtils.getBaseHttpParams();
        params.put("userId", finalUserId);
        VolleyUtils.post(App.getInstance().getRequestQueue(),
            Constant.ROOT_URL + "app/users/message-info",
            params,
            new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase data = ItemResponseBase.parse(response);
                        if (data.cn == 0) { // save user in mem
                            // Memory is filled before the listener runs, so a lookup made inside
                            // the callback already hits the cache.
                            userJsonMap.put(finalUserId, response);
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                            DBUserUtils.saveOrUpdateData(finalUserId, response);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached when cn is non-zero or parsing throws; both are reported as a
                    // generic VolleyError.
                    if (listener != null) {
                        listener.onError(new VolleyError());
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });

    }

    public static String getUserFromCache(String userId) {
        String finalUserId = formatUserId(userId);
        return userJsonMap.get(finalUserId);
    }

    /**
     * Converts a numeric id to text so it goes through the same formatting and cn check as string
     * ids.
     */
    public static void cacheUser(int userId, String userJson) {
        cacheUser(String.valueOf(userId), userJson);
    }

    private static void cacheUser(String userId, String userJson) {
        String finalUserId = formatUserId(userId);
        try {   // cache
            // Malformed JSON or a non-zero cn leaves the cache unchanged; the exception is only
            // printed.
            ItemResponseBase userResponse = ItemResponseBase.parse(userJson);
            if (userResponse.cn == 0) {
                userJsonMap.put(finalUserId, userJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserAvatar(String userId, final ImageView imageView) {
        String finalUserId = formatUserId(userId);
        if (finalUserId == null) {
            return;
        }
        getUser(finalUserId,
            new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(response);
                        if (base.cn == 0) {  // success
                            ItemUser userItem = ItemUser.parseItem(base.data);
                            ImageUtils.loadImage(
                                App.getInstance(),
                                userItem.avatar,
                                imageView,
                                R.drawable.default_avatar
                            );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Failures are ignored, so the view keeps whatever image it already showed.
                @Override
                public void onError(VolleyError error) {
                }
            });
    }

    public static void setUserName(String userId, final TextView textView, final String defaultName) {
        String finalUserId = formatUserId(userId);
        // Unlike setUserAvatar, this also stops on an empty result, not only on null.
        if (TextUtils.isEmpty(finalUserId)) {
            return;
        }
        getUser(finalUserId,
            new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(response);
                        if (base.cn == 0) {  // success
                            ItemUser userItem = ItemUser.parseItem(base.data);
                            if (!TextUtils.isEmpty(userItem.name)) {
                                textView.setText(userItem.name);
                                return;
                            }
                        }
                    } catch (Exception e) { // use default name
                        e.printStackTrace();
                    }
                    // Reached on parse failure, non-zero cn or an empty name; a null defaultName
                    // leaves the current text in place.
                    if (defaultName != null) {
                        textView.setText(defaultName);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (defaultName != null) {
                        textView.setText(defaultName);
                    }
                }
            });
    }

    /**
     * Normalises ids into the cache key form, e.g. "42.7" splits to ["42","7"] and becomes "42",
     * and CHAT_PREFIX + "42" becomes "42"; null or empty input gives null.
     */
    public static String formatUserId(String userId) {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        if (userId.contains(".")) {
            String[] idArray = userId.split("\\.");
            userId = idArray[0];
        }
        if (userId.startsWith(Constant.CHAT_PREFIX)) {
            // String.replace removes every occurrence of the prefix, not only the leading one.
            userId = userId.replace(Constant.CHAT_PREFIX, "");
        }
        return userId;
    }

}
