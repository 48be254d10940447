/*
 * Builds canned backend answers for the mall pages and holds the waiting helpers that the mall
 * tests share. A test queues an answer with StandIn, triggers the page, then calls answered or
 * awaitCount, so the request is seen and the main looper runs the page's reply handler before
 * assertions read views through text. The fixture builders nest json and array calls into the
 * field names the pages parse. Every fixture that carries a store uses STORE, so store ids sent
 * and checked by the tests line up. next walks the started intents to open the activity that a tap
 * launched.
 */
package cn.privatra.app.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;

import cn.privatra.app.Session;
import cn.privatra.app.StandIn;

/** Backend answers of the mall endpoints, in the shapes the mall's Item*.parse methods read. */
final class MallData {
    /**
     * Store id put into every fixture that has one and passed to every redirectToActivity call;
     * tests compare request fields and intent extras against it.
     */
    static final int STORE = 7;

    private MallData() {
    }

    /** Waits for the app to start an activity of the given class (skipping others) and opens it. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        // One-element array so the lambda can hand the matching intent out, since a local variable
        // cannot be assigned from inside a lambda.
        final Intent[] found = new Intent[1];
        StandIn.await(() -> {
            Intent i;
            // Each call yields the next started intent; ones for other classes are passed over on
            // the way, so the loop ends at the first match or when none are left.
            while ((i = Session.nextStarted()) != null) {
                // Intents without an explicit component are skipped, and matching is on the full
                // class name.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Opens the intent captured by the poll that returned true.
        return Session.open(found[0]);
    }

    /**
     * Waits until /{path} has been asked n times, then lets the looper clock pass the 1.5 s that
     * the pages keep their refresh spinner up after a pull or a retry tap.
     */
    static void awaitRefresh(String path, int n) throws Exception {
        awaitCount(path, n);
        // idleFor advances the paused looper's clock, so callbacks posted with a delay run; a
        // plain idle would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Waits for a request to /{path}, then lets the app handle the answer; returns the fields sent. */
    static JSONObject answered(String path) throws Exception {
        JSONObject sent = StandIn.awaitRequest(path);
        // The request can be recorded before its answer reaches the main thread, so the looper is
        // run before the caller reads the page.
        settle();
        return sent;
    }

    /** Waits until /{path} has been asked n times, then lets the app handle the answers. */
    static void awaitCount(String path, int n) throws Exception {
        StandIn.await(() -> {
            int count = 0;
            for (JSONObject r : StandIn.requests()) {
                // Recorded paths may start with slashes; stripping them lets callers pass bare
                // paths such as app/shop/search.
                if (r.optString("path").replaceAll("^/+", "").equals(path)) {
                    count++;
                }
            }
            // At least n rather than exactly n, so extra requests to the same path do not block
            // the wait.
            return count >= n;
        });
        settle();
    }

    /** Idles the main looper for a short while, so that answers still on their way are handled. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 25 ms sleep and an idle, about 250 ms in all, give work on other threads
        // time to post to the main looper before it is drained.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(View root, int id) {
        // Fails the test right at this lookup if the id is missing (NullPointerException) or is
        // not a TextView (ClassCastException).
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window, so views inside the activity's fragments are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    static JSONObject json(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        // Reads the arguments as key-value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONArray array(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items) {
            // Order is kept, so list positions match the order of the arguments.
            a.put(item);
        }
        return a;
    }

    static JSONObject list(Object... items) throws JSONException {
        // Wraps the items under the key list, the shape the list endpoints answer with; list()
        // with no items gives an empty list.
        return json("list", array(items));
    }

    /** A line of app/shop/cart/getStoreCartList. */
    static JSONObject cartLine(int cartId, int goodsId, String name, double price, int count, int max) throws JSONException {
        // attributeId is goodsId * 10, so goods 3 gets attribute 30, the same goodsAttributeId
        // that order uses for its goods 3 line.
        return json("cartId", cartId, "storeId", STORE, "goodsId", goodsId, "attributeId", goodsId * 10,
                "attributeName", "Size M", "goodsNum", count, "goodsImage", "", "goodsName", name,
                "goodsPrice", price, "allowMaxNum", max, "goodsStatus", 1);
    }

    /** An entry of the goods lists (category, search, favourites). */
    static JSONObject goods(int id, String name, double price) throws JSONException {
        return json("goodsId", id, "name", name, "price", price, "image", "", "adWord", "");
    }

    /** The data of app/shop/goods/getGoodsInfo for one goods with the given attributes. */
    static JSONObject goodsInfo(int id, String name, boolean favorite, JSONObject... attributes) throws JSONException {
        // salePrice and freight are fixed for every goods; isFavorite becomes 1 or 0, and status 1
        // marks the goods on sale, which tests change afterwards through getJSONObject("goods").
        JSONObject goods = json("id", id, "name", name, "salePrice", 30, "disablePrice", 40, "images", array(),
                "freight", 5, "adWord", "Fresh", "contentUrl", "", "storeId", STORE, "storeName", "Fit Shop",
                "storePhone", "400100", "isVirtualGoods", 0, "isFavorite", favorite ? 1 : 0, "status", 1,
                "attribute", array((Object[]) attributes));
        // share sits beside goods, not inside it; the share test overwrites its shareUrl after
        // building.
        return json("goods", goods, "share", json("title", name, "content", "", "image", "", "shareUrl", ""));
    }

    static JSONObject attribute(int id, String name, double price, int stock) throws JSONException {
        return json("attributeId", id, "attribute", name, "salePrice", price, "disablePrice", price, "stock", stock,
                "saleNum", 0);
    }

    /** The data of app/shop/buy/stepOne; addressId 0 means no default address. */
    static JSONObject checkout(double amount, boolean withoutAddress, int addressId) throws JSONException {
        // addressId 0 gives an empty defaultAddress object rather than leaving the key out; the
        // one-click buy test uses this to reach the new-address page.
        JSONObject address = addressId == 0 ? new JSONObject()
                : json("addressId", addressId, "userName", "Li Lei", "phone", "13900000000", "proviceName", "Guangdong",
                "cityName", "Shenzhen", "countyName", "Nanshan", "detail", "1 Road", "isDefault", 1);
        // withoutAddress maps to isLogistics 1, otherwise 0; totalFreight stays 5 whatever the
        // amount.
        return json("totalAmount", amount, "totalFreight", 5, "totalDiscount", 0, "isLogistics", withoutAddress ? 1 : 0,
                "defaultAddress", address);
    }

    /** The data of app/shop/buy/stepTwo. */
    static JSONObject pay(int orderId, double amount) throws JSONException {
        // The order and pay serials are derived from orderId, so orderId 12 gives SN12 and P12.
        return json("orderId", orderId, "orderSn", "SN" + orderId, "orderPayId", 1, "orderPaySn", "P" + orderId,
                "orderAmount", amount, "orderName", "Order " + orderId);
    }

    /** An order of app/shop/order/getStoreOrderList and getOne. */
    static JSONObject order(int id, int status, double total) throws JSONException {
        // Each order holds one line for goods 3 at a count of 1 whose price equals total;
        // statusName is S plus the status, for example S2, and refund is an empty object.
        return json("id", id, "orderSn", "SN" + id, "orderName", "Order " + id, "storeId", STORE,
                "storeName", "Fit Shop", "storePhone", "400100", "status", status, "statusName", "S" + status,
                "totalAmount", total, "goodsAmount", total, "freight", 0, "receiveUsername", "Li Lei",
                "receivePhone", "13900000000", "addressString", "Nanshan 1 Road",
                "goods", array(json("goodsId", 3, "goodsAttributeId", 30, "goodsAttributeName", "Size M",
                        "goodsName", "Protein", "goodsPrice", total, "goodsNum", 1, "goodsImage", "")),
                "refund", new JSONObject());
    }

    /** An address of app/shop/address/getList and addEdit. */
    static JSONObject address(int id, String name, boolean isDefault) throws JSONException {
        // isDefault becomes 1 or 0, while the region ids and names are the same for every address.
        return json("addressId", id, "userName", name, "phone", "13900000000", "detail", "1 Road",
                "addressString", "Guangdong Shenzhen Nanshan 1 Road", "isDefault", isDefault ? 1 : 0,
                "proviceId", 44, "proviceName", "Guangdong", "cityId", 4403, "cityName", "Shenzhen",
                "countyId", 440305, "countyName", "Nanshan");
    }

    static JSONObject area(int id, String name) throws JSONException {
        return json("id", id, "name", name);
    }
}
