/*
 * Builds the backend answers the gym tests queue, and opens the gym detail the way the home menu
 * does. Dates are computed from the device's local calendar in seconds, so orders, week times and
 * week lists all point at tomorrow and the day after. weekList and order share slots and daySec,
 * so a test that picks tomorrow's 10:00 on Court 1 matches the order data. openDetail queues both
 * detail answers before it opens the screen and waits until the two days are drawn.
 */
package cn.privatra.app.gym;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.gym.activity.ActivityGymDetail;

/** Backend answers for the courts module's tests, in the shapes the gym Item* parsers read. */
final class GymData {
    private GymData() {
    }

    /** Local midnight of today + offset days, in seconds (the server's unit). */
    static long daySec(int offset) {
        // Calendar.getInstance uses the default time zone, so the result is local midnight, not
        // UTC.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding days after zeroing keeps the result at midnight. For example, offset 1 gives
        // tomorrow 00:00.
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis() / 1000;
    }

    /** Opens gym 7's detail the way the home menu does and waits until its days are shown. */
    static ActivityGymDetail openDetail(Context context) throws Exception {
        // Both answers go in before the screen opens: the detail request is sent on open, and the
        // week-time request follows it for the first project.
        StandIn.answerOk("app/court/court/info", gymDetail());
        StandIn.answerOk("app/court/subscribe/getWeekTime", weekTime());
        ActivityGymDetail.redirectToActivity(context, 7);
        ActivityGymDetail a = Session.openNext();
        LinearLayout days = (LinearLayout) a.findViewById(R.id.lay_gym_detail_day);
        // Two days are expected because weekTime lists exactly two.
        StandIn.await(() -> days.getChildCount() == 2);
        return a;
    }

    /** The server's weekday of today + offset days: 1 Monday .. 7 Sunday. */
    static int serverWeekDay(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Calendar counts Sunday as 1 through Saturday as 7. Shifting by 5 mod 7, plus 1, gives
        // Monday (2) → 1, Sunday (1) → 7 and Saturday (7) → 6.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    static JSONObject json(String s) throws JSONException {
        return new JSONObject(s);
    }

    /** app/court/court/info: gym 7 with one half-court project, one order and one comment. */
    static JSONObject gymDetail() throws JSONException {
        // half:1 on the only project lets its courts be booked by halves. The project id p1 is
        // what later screens send as courtProjectId.
        return json("{clubData:{id:7,name:'Sun Courts',logo:'',clubAddress:'1 River Road',gps:[121.47,31.23],"
                + "clubPhone:'021-5550',courtState:0,shareUrl:'http://share/7',clubThemeList:[]},isVip:0,"
                + "projectList:[{id:'p1',name:'Badminton',projectCover:'',startColor:'#1FB58B',endColor:'#13795C',"
                + "half:1,facility:['Lights','Showers']}],"
                + "order:{count:1,list:[" + order("o1", 1, 1, 0) + "]},"
                + "review:[{id:5,header:'',name:'Ann',insertTime:1500000000,starLevel:4,contents:'Great courts',"
                + "images:['http://upyun.sample-fitness.example/a.jpg']}]}");
    }

    /** app/court/subscribe/getWeekTime: tomorrow bookable, the day after sold out. */
    static JSONObject weekTime() throws JSONException {
        // status 0 marks a bookable day and status 1 a sold-out one. The detail shows the second
        // day as full and refuses to open it.
        return json("{list:[{time:" + daySec(1) + ",status:0},{time:" + daySec(2) + ",status:1}]}");
    }

    /** app/court/review/review: a page of n reviews numbered from the given one. */
    static JSONObject reviews(int from, int n) throws JSONException {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < from + n; i++) {
            // A comma goes before every entry but the first, so n = 0 yields an empty list, which
            // the comment list shows as its empty page.
            list.append(i == from ? "" : ",").append("{id:").append(i).append(",header:'',name:'User ").append(i)
                    .append("',insertTime:1500000000,starLevel:5,contents:'Review ").append(i).append("',images:[]}");
        }
        return json("{list:[" + list + "]}");
    }

    /** An order of gym 7 for tomorrow 10:00-11:00 on Court 1 at 50. */
    static String order(String id, int orderState, int payState, int payType) {
        // orderState, payState and payType are put in as given, so a caller can describe an order
        // in any state.
        return "{id:'" + id + "',orderSn:'SN-" + id + "',orderName:'Badminton',clubId:7,clubName:'Sun Courts',"
                + "clubLogo:'',clubPhone:'021-5550',clubTheme:'',courtProjectId:'p1',courtProjectName:'Badminton',"
                + "courtWeek:[{courtId:'c1',courtName:'Court 1',date:" + daySec(1) + ",day:" + serverWeekDay(1)
                + ",startTime:'10:00',"
                + "endTime:'11:00',price:50,half:0}],actualMoney:50,payState:" + payState + ",orderState:" + orderState
                + ",orderStateImage:'',payType:" + payType + ",insertTime:" + (System.currentTimeMillis() / 1000)
                + ",updateTime:0,cancelTime:0,refundUserInfo:{}}";
    }

    /** app/court/subscribe/getWeekList: Court 1 (half courts open, 11:00 taken), Courts 2 and 3 free. */
    static JSONObject weekList(String price) throws JSONException {
        // Only Court 1 allows halves and has its 11:00 slot taken; Courts 2 and 3 are whole-only
        // and fully free.
        return json("{list:[{courtId:'c1',name:'Court 1',half:1,time:" + slots(price, 1) + "},"
                + "{courtId:'c2',name:'Court 2',half:0,time:" + slots(price, 0) + "},"
                + "{courtId:'c3',name:'Court 3',half:0,time:" + slots(price, 0) + "}]}");
    }

    private static String slots(String price, int secondTaken) {
        // Prices are strings, and only the whole-court price varies. The half price is always 30
        // and the member prices 40 and 25.
        String prices = "{price:'" + price + "',priceHalf:'30',memberPrice:'40',memberPriceHalf:'25',"
                + "permanentPrice:'',permanentPriceHalf:''}";
        // secondTaken fills isSubscribe of the 11:00 slot only; the 10:00 slot is always free
        // here.
        return "[{startTime:'10:00',endTime:'11:00',isSubscribe:0,isLock:0,isPermanent:0,price:" + prices
                + ",subscribe:[]},{startTime:'11:00',endTime:'12:00',isSubscribe:" + secondTaken
                + ",isLock:0,isPermanent:0,price:" + prices + ",subscribe:[]}]";
    }
}
