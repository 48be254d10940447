/*
 * Drives the shipping-address screens under Robolectric, queuing each endpoint's reply on StandIn
 * before the request and building the JSON with the statically imported MallData helpers. Screens
 * started for a result are built by hand with Session.open from the recorded intent, and handBack
 * delivers each one's result to its starter. A chain of pickers therefore returns innermost first.
 * host is a bare activity used only to start each test's first screen.
 */
package cn.privatra.app.mall;

import static cn.privatra.app.mall.MallData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.privatra.app.R;
import cn.privatra.app.Session;
import cn.privatra.app.StandIn;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.mall.activity.ActivityMallAddressChoose;
import cn.privatra.app.mall.activity.ActivityMallAddressDetail;
import cn.privatra.app.mall.activity.ActivityMallAddressList;
import cn.privatra.app.mall.activity.ActivityMallCheckout;
import cn.privatra.app.mall.model.ItemAddressArea;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemCheckout;

/** Shipping addresses: the list (edit and checkout modes), the form and the three-step area picker. */
@RunWith(RobolectricTestRunner.class)
public class MallAddressTest {
    /**
     * Endpoint that loads the address list; its reply must be queued before the list opens.
     */
    private static final String LIST = "app/shop/address/getList";
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Session.signIn(ItemUser.RoleType.User);
        // A plain started activity, used only as the context that launches each test's first
        // screen.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static View row(Activity a, int position) throws Exception {
        ListView lv = (ListView) a.findViewById(R.id.lv_mall_address);
        // Waits until the row is laid out, then finds it by skipping header views, so position 0
        // is the first address.
        StandIn.await(() -> lv.getChildCount() > position + lv.getHeaderViewsCount());
        return lv.getChildAt(position + lv.getHeaderViewsCount());
    }

    private static View saveButton(Activity form) {
        // The save action is the first child of the title bar's right area.
        return ((ViewGroup) form.findViewById(R.id.lay_title_right)).getChildAt(0);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the area picker that was started for a result, answered with the given areas, and taps the first. */
    private static Activity pickFirst(ShadowActivity.IntentForResult started, String path, JSONObject... areas) throws Exception {
        // Queues the areas for the step's endpoint and builds the picker from the intent it was
        // started with.
        StandIn.answerOk(path, list((Object[]) areas));
        Activity picker = Session.open(started.intent);
        ListView lv = (ListView) picker.findViewById(R.id.lv_mall_address_choose);
        // A picker that gets no areas may finish by itself, so the wait ends on either event and
        // only a filled list gets a click.
        StandIn.await(() -> lv.getChildCount() > 0 || picker.isFinishing());
        if (lv.getChildCount() > 0) {
            lv.performItemClick(lv.getChildAt(0), 0, 0);
        }
        return picker;
    }

    /** Hands the result the picker set back to the activity that started it. */
    private static void handBack(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
        // Manually built activities do not pass results to each other, so the child's result code
        // and intent go to the parent under the original request code.
        shadowOf(parent).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void editListDeletesOnLongPressAndEditsAnAddress() throws Exception {
        // Address 1 is the default and address 2 is not.
        StandIn.answerOk(LIST, list(address(1, "Li Lei", true), address(2, "Han Mei", false)));
        ActivityMallAddressList.redirectToActivityEdit(host);
        Activity addresses = Session.openNext();
        assertEquals(addresses.getString(R.string.txt_mall_address_list_title_edit), text(addresses, R.id.tv_title));
        assertEquals("Han Mei", text(row(addresses, 1), R.id.tv_mall_address_item_name));
        // The non-default address hides its default label.
        assertEquals(View.GONE, row(addresses, 1).findViewById(R.id.tv_mall_address_item_default).getVisibility());

        ListView lv = (ListView) addresses.findViewById(R.id.lv_mall_address);
        // The long-press listener is called directly with position 1, the first address after the
        // header, so the delete targets id 1.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(addresses, 0), 1, 1);
        // The remove reply is queued before confirming, because the confirm click sends the
        // request.
        StandIn.answerOk("app/shop/address/remove", new JSONObject());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("1", answered("app/shop/address/remove").getString("addressId"));
        assertEquals(addresses.getString(R.string.toast_mall_address_item_delete_success), ShadowToast.getTextOfLatestToast());
        // One address remains, not counting header views.
        assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount());

        row(addresses, 0).findViewById(R.id.iv_mall_address_item_edit).performClick();
        Activity edit = next(ActivityMallAddressDetail.class);
        // The form is filled from the address, with the area names joined by spaces.
        assertEquals("Guangdong Shenzhen Nanshan", text(edit, R.id.et_mall_address_detail_area));
        edit.findViewById(R.id.lay_mall_address_detail_set_default).performClick();
        type(edit, R.id.et_mall_address_detail_address, "2 Road");
        StandIn.answerOk("app/shop/address/addEdit", json("address", address(2, "Han Mei", true)));
        saveButton(edit).performClick();
        JSONObject sent = answered("app/shop/address/addEdit");
        assertEquals("2", sent.getString("addressId"));
        // Tapping set-default sends isDefault 1. Fields left unchanged, such as cityId, are sent
        // as loaded.
        assertEquals("1", sent.getString("isDefault"));
        assertEquals("2 Road", sent.getString("detail"));
        assertEquals("4403", sent.getString("cityId"));
        // A successful save finishes the form.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void newAddressForCheckoutPicksTheAreaInThreeStepsThenChecksOut() throws Exception {
        ItemCheckout item = ItemCheckout.parseItem(checkout(30, false, 0), STORE);
        item.goodsItems.addAll(ItemCart.parseList(list(cartLine(1, 3, "Protein", 30, 1, 5)), STORE));
        // The checkout item with one cart line goes to the form, so that after saving, checkout
        // opens with the new address.
        ActivityMallAddressDetail.redirectToActivityCreateForCheckoutFromCart(host, item);
        Activity form = Session.openNext();
        type(form, R.id.et_mall_address_detail_name, "Li Lei");
        saveButton(form).performClick();
        // Saving with only a name is refused with the empty-number toast; the number and detail
        // are typed before saving again.
        assertEquals(form.getString(R.string.toast_mall_address_detail_empty_number), ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_mall_address_detail_number, "13900000000");
        type(form, R.id.et_mall_address_detail_address, "1 Road");

        form.findViewById(R.id.et_mall_address_detail_area).performClick();
        // Each step starts the next for a result: province, then city, then county.
        ShadowActivity.IntentForResult toProvince = shadowOf(form).getNextStartedActivityForResult();
        Activity province = pickFirst(toProvince, "app/shop/address/getProviceList", area(44, "Guangdong"));
        ShadowActivity.IntentForResult toCity = shadowOf(province).getNextStartedActivityForResult();
        Activity city = pickFirst(toCity, "app/shop/address/getCityList", area(4403, "Shenzhen"));
        // The city request carries the province chosen in the first step, 44.
        assertEquals("44", StandIn.lastRequest("app/shop/address/getCityList").getString("proviceId"));
        ShadowActivity.IntentForResult toCounty = shadowOf(city).getNextStartedActivityForResult();
        Activity county = pickFirst(toCounty, "app/shop/address/getCountyList", area(440305, "Nanshan"));
        // Results go back innermost first, so each step can pass the chosen areas up to the form.
        handBack(city, toCounty, county);
        handBack(province, toCity, city);
        handBack(form, toProvince, province);
        assertEquals("Guangdong Shenzhen Nanshan", text(form, R.id.et_mall_address_detail_area));

        StandIn.answerOk("app/shop/address/addEdit", json("address", address(8, "Li Lei", false)));
        saveButton(form).performClick();
        JSONObject sent = answered("app/shop/address/addEdit");
        // The save request carries the ids chosen in the picker steps and the typed name.
        assertEquals("44", sent.getString("proviceId"));
        assertEquals("440305", sent.getString("countyId"));
        assertEquals("Li Lei", sent.getString("userName"));
        Activity checkout = next(ActivityMallCheckout.class);
        assertEquals("Li Lei", text(checkout, R.id.tv_mall_checkout_address_name));
        // Checkout shows the area names and the detail joined with a space.
        assertEquals("Guangdong Shenzhen Nanshan 1 Road", text(checkout, R.id.tv_mall_checkout_address_detail));
    }

    @Test
    public void checkoutChoosesAnotherAddressFromTheList() throws Exception {
        ItemCheckout item = ItemCheckout.parseItem(checkout(30, false, 1), STORE);
        item.goodsItems.addAll(ItemCart.parseList(list(cartLine(1, 3, "Protein", 30, 1, 5)), STORE));
        ActivityMallCheckout.redirectToActivityCart(host, item);
        Activity checkout = Session.openNext();
        StandIn.answerOk(LIST, list(address(1, "Li Lei", true), address(2, "Han Mei", false)));
        checkout.findViewById(R.id.lay_mall_checkout_address).performClick();
        // Tapping the address area opens the address list for a result, in checkout mode.
        ShadowActivity.IntentForResult toList = shadowOf(checkout).getNextStartedActivityForResult();
        Activity addresses = Session.open(toList.intent);
        // The address currently used by checkout is marked as chosen.
        assertEquals(View.VISIBLE, row(addresses, 0).findViewById(R.id.iv_mall_address_item_chosen).getVisibility());
        ListView lv = (ListView) addresses.findViewById(R.id.lv_mall_address);
        // Position 2 is the second address after the header; choosing it sets the list's result.
        lv.performItemClick(row(addresses, 1), 2, 2);
        handBack(checkout, toList, addresses);
        assertEquals("Han Mei", text(checkout, R.id.tv_mall_checkout_address_name));
        // Han Mei is not the default, so the default label becomes INVISIBLE rather than GONE,
        // which keeps its space in the layout.
        assertEquals(View.INVISIBLE, checkout.findViewById(R.id.tv_mall_checkout_address_default).getVisibility());
    }

    @Test
    public void countyStepWithNoCountiesReturnsAnEmptyCounty() throws Exception {
        ActivityMallAddressChoose.redirectToActivityArea(host, 4403, 1093);
        StandIn.answerOk("app/shop/address/getCountyList", list());
        Activity county = Session.open(shadowOf(host).getNextStartedActivityForResult().intent);
        assertEquals("4403", answered("app/shop/address/getCountyList").getString("cityId"));
        // With an empty county list, the picker finishes by itself with RESULT_OK and an area
        // whose name is empty. A city without counties can still complete the address.
        StandIn.await(county::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(county).getResultCode());
        assertEquals("", ((ItemAddressArea) shadowOf(county).getResultIntent().getSerializableExtra("intent_area")).name);
    }

    @Test
    public void aTapOnTheListHeaderInCheckoutModeIsIgnored() throws Exception {
        StandIn.answerOk(LIST, list(address(1, "Li Lei", true)));
        ActivityMallAddressList.redirectToActivityCheckout(host, 1, 5);
        Activity addresses = Session.openNext();
        // Waits for the first address to be laid out, so child 0 is the header.
        row(addresses, 0);
        ListView lv = (ListView) addresses.findViewById(R.id.lv_mall_address);
        // A click on the header must not return a choice or finish the list.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertFalse(addresses.isFinishing());
    }
}
