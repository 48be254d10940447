/*
 * Shows the member's cards in a pull-to-refresh list, built from a JSON object held in the
 * fragment arguments and re-bound on every resume. A swipe asks the host ActivityMemberCard to
 * reload, and the public parseSuccessData and getDataFail entry points take the outcome. Both post
 * handler messages that are held back until at least 1.5 s after the refresh began. While resumed,
 * the same handler drives a 5-second poll of a spend-info endpoint whose push messages go to
 * ItemPushMessageBase. Card buttons lead to a QR scan, a lesson-elimination scan, or a password
 * dialog that signs in with a times card.
 */
package cn.privatra.app.club.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityEliminateScan;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.activity.ActivityMemberCardDisabledList;
import cn.privatra.app.club.adapter.AdapterMemberCardList;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.club.view.HeaderMemberCardList;
import cn.privatra.app.common.activity.ActivityQRCodeScan;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemPushMessageBase;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogEditOne;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMemberCardList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterMemberCardList.CardButtonClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String ARGS_DATA = "args_data";

    private View mView;
    private ActivityMemberCard mActivity;
    private RequestQueue mQueue;

    // view
    private SwipeRefreshLayout swipe;
    private ListView lvMemberCards;
    private AdapterMemberCardList mAdapter;
    private HeaderMemberCardList layHeader;
    private Dialog dialogWait;
    private DialogEditOne dialogUseTimesCard;

    private View layEmptyCard; // 没有卡，购买
    private View tvEmptyBuy;
    private View layDisabledList; // 禁用列表

    // data
    private long mRefreshStartTime;
    private List<ItemMemberCard> mItems;
    private String mBuyCardUrl; // 购买卡url

    /**
     * The JSON is stored as a string in the arguments, so it survives fragment recreation and is
     * re-parsed by bindData; the object must be non-null.
     */
    public static FragmentMemberCardList getFragment(JSONObject object) {
        FragmentMemberCardList fragment = new FragmentMemberCardList();
        Bundle args = new Bundle();
        args.putString(ARGS_DATA, object.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout params, which is what the lint
        // suppression covers. initVariable must run before initView because the adapter it builds
        // needs mActivity and mQueue and is attached to the list in initView.
        mView = inflater.inflate(R.layout.fragment_member_card_list, null);
        initVariable();
        initView();
        initListener();
        return mView;
    }

    /**
     * Gates rescheduling of the poll: true from onResume, false from onStop, so a response that
     * arrives after stop does not queue another round.
     */
    private boolean mIsGetPushing;

    @Override
    public void onResume() {
        super.onResume();
        mIsGetPushing = true;
        // Re-parses the arguments on every resume; parseSuccessData keeps them at the newest data.
        bindData();
        // Only the first poll is posted here; each later one is queued by sendGetPushMessage after
        // a response.
        mHandler.sendEmptyMessage(MSG_GET_PUSH_MESSAGE); // 获取推送
    }

    @Override
    public void onStop() {
        mIsGetPushing = false;
        // Clearing both the flag and any queued poll ends the loop; a request already in flight
        // still finishes, but its callback will not reschedule.
        mHandler.removeMessages(MSG_GET_PUSH_MESSAGE);
        super.onStop();
    }

    private void initVariable() {
        // The host must be an ActivityMemberCard, otherwise this cast throws ClassCastException.
        mActivity = (ActivityMemberCard) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterMemberCardList(mActivity, mQueue, AdapterMemberCardList.Type.Member, this);
    }

    @SuppressLint("InflateParams")
    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_member_card);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        lvMemberCards = (ListView) mView.findViewById(R.id.lv_member_card);
        layHeader = new HeaderMemberCardList(mActivity);
        lvMemberCards.addHeaderView(layHeader);
        lvMemberCards.setAdapter(mAdapter);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        dialogUseTimesCard = DialogEditOne.build(mActivity).setData(
                mActivity.getString(R.string.txt_member_card_list_use_times_card_title),
                "", getString(R.string.hint_member_card_list_use_times_card),
                "", 20);

        // Footer views are looked up inside the footer, not mView; it carries the empty-card
        // prompt and the link to disabled cards.
        View footer = LayoutInflater.from(mActivity).inflate(R.layout.footer_member_card_list, null);
        lvMemberCards.addFooterView(footer);
        layEmptyCard = footer.findViewById(R.id.lay_member_card_list_footer_empty);
        tvEmptyBuy = footer.findViewById(R.id.tv_member_card_list_footer_empty_buy);
        layDisabledList = footer.findViewById(R.id.lay_member_card_list_footer_disabled_list);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        lvMemberCards.setOnItemClickListener(this);

        layEmptyCard.setOnClickListener(this);
        layDisabledList.setOnClickListener(this);
    }

    /**
     * A malformed stored JSON is only logged, leaving the previously bound items and header as
     * they were.
     */
    private void bindData() {
        try {
            parseSuccessData(new JSONObject(getArguments().getString(ARGS_DATA)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getPushMessageFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/member-value-spend-info", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // A cn of 0 is the success code; any other code falls through to the next
                    // poll.
                    if (base.cn == 0) {
                        List<ItemPushMessageBase> items = ItemPushMessageBase.parseList(base.data);
                        for (ItemPushMessageBase item : items) {
                            ItemPushMessageBase.handlePushMessage(mActivity, item);
                        }
                        // 收到推送后不再继续轮询
                        if (items.size() > 0) {
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on a non-zero code, a parse error or an empty batch, so polling
                // continues in all of those cases.
                sendGetPushMessage();
            }

            @Override
            public void onError(VolleyError e) {
                sendGetPushMessage();
            }
        });
    }

    private void sendGetPushMessage() {
        // Keeps at most one poll message queued, so a response racing with the immediate post from
        // onResume does not start a second polling chain.
        if (mIsGetPushing && !mHandler.hasMessages(MSG_GET_PUSH_MESSAGE)) {
            mHandler.sendEmptyMessageDelayed(MSG_GET_PUSH_MESSAGE, 5 * 1000);
        }
    }

    /**
     * Needs the views from onCreateView, since it calls layHeader; writing the data back into the
     * arguments lets bindData restore it on the next resume. A JSONException from the card list
     * parse is thrown before the header or list change.
     */
    public void parseSuccessData(JSONObject data) throws JSONException {
        getArguments().putString(ARGS_DATA, data.toString());
        mItems = ItemMemberCard.parseList(data, "cardList");
        mBuyCardUrl = JsonParserBase.getString(data, "onlineCardUrl");
        layHeader.parseData(data);

        // The list and empty state are updated only in the handler, after the minimum spinner time
        // has passed.
        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
    }

    public void getDataFail() {
        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
    }

    public void onScreenshot() {
        layHeader.onScreenshot();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count the one header view, so position 1 maps to adapter index 0. A
        // click on the footer gives index == getCount() and is ignored by the range check.
        int index = position - lvMemberCards.getHeaderViewsCount();
        if (0 <= index && index < mAdapter.getCount()) {
            ItemMemberCard item = mAdapter.getItem(index);
            if (item != null && !TextUtils.isEmpty(item.url)) {
                ActivityWeb.redirectToActivity(mActivity, item.url, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The footer's two areas are told apart by identity; the buy link opens only when the
        // server sent a URL.
        if (v == layEmptyCard) {
            if (!TextUtils.isEmpty(mBuyCardUrl)) {
                ActivityWeb.redirectToActivity(mActivity, mBuyCardUrl, null);
            }
        } else if (v == layDisabledList) {
            ActivityMemberCardDisabledList.redirectToActivity(mActivity);
        }
    }

    @Override
    public void onRefresh() {
        // This start time is what sendHandlerMSGWithDelay measures the 1.5 s minimum from.
        mRefreshStartTime = System.currentTimeMillis();
        mActivity.getDataFromServer();
    }

    @Override
    public void onCardButtonClick(ItemMemberCard item) {
        // Card types other than these three, for example a locker, do nothing on button press.
        if (item.type == ItemMemberCard.Type.TimeCard) { // 扫一扫
            ActivityQRCodeScan.redirectToActivity(mActivity);
        } else if (item.type == ItemMemberCard.Type.TimesCard) {//请求输入密码的接口
            showUseTimesCardDialog(item);
        } else if (item.type == ItemMemberCard.Type.CoachCard) {//私教课消课
            ActivityEliminateScan.redirectToActivity(mActivity);
        }
    }

    private void showUseTimesCardDialog(final ItemMemberCard item) {
        // A pwdType of 1 selects the alternate description text. The shared dialog's input is
        // cleared so a previous card's password is not shown again.
        dialogUseTimesCard.setDescription(mActivity.getString(item.pwdType == 1 ? R.string.txt_member_card_list_use_times_card_content_pwd1 : R.string.txt_member_card_list_use_times_card_content)).setContent("").setOnClickListener(new DialogEditOne.OnDialogButtonClickListener() {
            @Override
            public void onConfirm(String content) {
                useTimesCard(content, item);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * The wait dialog blocks input until the request answers. The password dialog is dismissed
     * here only on success; on a server error the message is toasted and the dialog is left as it
     * is.
     */
    private void useTimesCard(String pwd, ItemMemberCard item) {
        dialogWait.show();

        HashMap<String, String> bodys = VolleyUtils.getBaseHttpParams();
        bodys.put("encryptId", item.encryptId);
        // Concatenating with "" turns the stored club id into the string the form body needs.
        bodys.put("clubId", SPUtils.getInstance().getCurrentClubId() + "");
        bodys.put("password", pwd);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/member-cards/sign-by-once-card", bodys, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        // A successful sign-in reloads all cards through the activity, which in
                        // turn arrives via parseSuccessData.
                        mActivity.getDataFromServer();
                        dialogUseTimesCard.dismiss();

                        ToastUtils.show(R.string.txt_member_card_list_use_times_card_success);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError e) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });

    }

    /**
     * Message codes shared by the data callbacks and the push poll; all three go through mHandler.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_GET_PUSH_MESSAGE = 1003;

    /**
     * The default Handler constructor binds to the looper of the creating thread, here the main
     * thread, so every view update in handleMessage runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // Errors while updating the views are logged and not rethrown.
                    try {
                        swipe.setRefreshing(false);
                        mAdapter.notifyDataSetChanged(mItems);
                        // The empty prompt appears when there are no cards or when the only card
                        // is a locker. For example, cardList [Locker] shows the prompt, and its
                        // buy text shows only if onlineCardUrl was non-empty.
                        if (mItems.size() == 0 || (mItems.size() == 1 && mItems.get(0).type == ItemMemberCard.Type.Locker)) {
                            layEmptyCard.setVisibility(View.VISIBLE);
                            tvEmptyBuy.setVisibility(TextUtils.isEmpty(mBuyCardUrl) ? View.GONE : View.VISIBLE);
                        } else {
                            layEmptyCard.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    try {
                        swipe.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_GET_PUSH_MESSAGE:
                    getPushMessageFromServer();
                    break;
            }
        }
    };

    private void sendHandlerMSGWithDelay(int what) {
        // Elapsed time since the last swipe. Started 400 ms ago gives a delay of 1100 ms; started
        // 2000 ms ago posts at once. Before any swipe mRefreshStartTime is 0, so the elapsed value
        // is huge and the message is sent immediately.
        long delay = System.currentTimeMillis() - mRefreshStartTime;
        if (delay > 1500) {
            mHandler.sendEmptyMessage(what); // 立即刷新
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
