/*
 * Keeps the difference between the server clock and the device clock, in milliseconds, so server
 * time can be read without a request. A POST fetches the server time, and the new offset goes both
 * to a static field and through SPUtils, so it survives restarts. Until a fetch succeeds, the last
 * saved offset, or 0, is used.
 */
package cn.privatra.app.common.util;

import cn.privatra.app.Constant;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import org.json.JSONException;

public class ServerTimeUtils {

    private static final String SERVER_TIME_GAP = "server_time_gap";//服务器时间与设备当前时间的差值
    /**
     * Read when the class loads, which calls SPUtils.getInstance(); SPUtils.init must have run
     * first or class loading fails.
     */
    private static long sGap = SPUtils.getInstance().getLong(SERVER_TIME_GAP, 0l);

    /**
     * 获取服务器当前时间
     */
    public static void getCurrentServerTimeFromServer(RequestQueue requestQueue, final GetServerTimeListener listener) {
        VolleyUtils.post(requestQueue, Constant.ROOT_URL + "app/court/court/getSystemTime", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    if (itemResponseBase.cn == 0) {
                        // The server sends seconds, so multiplying by 1000 gives milliseconds:
                        // with systemTime 1,000,000 and a device reading of 999,998,000 ms, sGap
                        // becomes 2,000.
                        long currentTime = JsonParserBase.getLong(itemResponseBase.data, "systemTime") * 1000;
                        sGap = currentTime - System.currentTimeMillis();
                        SPUtils.getInstance().putLong(SERVER_TIME_GAP, sGap);
                        if (listener != null) {
                            listener.onGetServerTimeSuccess(currentTime);
                        }
                        // Returning here skips the failure call below, which runs on a non-zero cn
                        // or a parse error; in that case sGap keeps its old value.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onGetServerTimeFail();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (listener != null) {
                    listener.onGetServerTimeFail();
                }
            }
        });
    }

    public static long getCurrentServerTime() {
        // With a 2,000 ms gap, the result runs 2 seconds ahead of the device clock.
        return System.currentTimeMillis() + sGap;
    }

    public interface GetServerTimeListener {
        void onGetServerTimeSuccess(long serverTime);
        void onGetServerTimeFail();
    }
}
