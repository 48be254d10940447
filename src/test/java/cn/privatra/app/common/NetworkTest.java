package cn.privatra.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.util.network.VolleyUtils;

/** The app's request path to its backend, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.reset();
    }

    @Test
    public void postSendsFormAndReturnsTheBackendsBody() throws Exception {
        StandIn.answerOk("app/users/reg-tel", new JSONObject().put("id", 7));
        final String[] got = new String[1];
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("tel", "13800000000");
        VolleyUtils.post(App.getInstance().getRequestQueue(), Constant.ROOT_URL + "app/users/reg-tel", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        got[0] = response;
                    }

                    @Override
                    public void onError(VolleyError error) {
                        got[0] = "error " + error;
                    }
                });
        StandIn.await(() -> got[0] != null);
        assertEquals(7, new JSONObject(got[0]).getJSONObject("data").getInt("id"));
        JSONObject sent = StandIn.lastRequest("app/users/reg-tel");
        assertNotNull(sent);
        assertEquals("13800000000", sent.getString("tel"));
    }
}
