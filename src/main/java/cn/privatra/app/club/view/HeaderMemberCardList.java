/*
 * Builds the member-card header: it inflates a fixed layout and sizes its code panels from the
 * screen width, and it stays empty until parseData fills its fields from a JSON object and calls
 * refreshUI. In barcode mode it draws the card number as a barcode with a grouped number under it.
 * In QR mode it first shows the card number as a QR code, then starts a Handler loop that asks the
 * server for codes. The server returns either one static code or a list that is shown one code per
 * interval before the list is fetched again. Taps on the QR image, onScreenshot and detaching all
 * act on that same Handler and request queue.
 */
package cn.privatra.app.club.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityPhysicalTest;
import cn.privatra.app.club.activity.ActivityPoint;
import cn.privatra.app.club.model.ItemMemberCardMenu;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.RippleAnim;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.qrcodereaderview.QRCodeCreator;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MemberCardList Header
 */

public class HeaderMemberCardList extends LinearLayout implements View.OnClickListener{
    /**
     * Holds the constructor's context cast to Activity, so building the view with any other
     * context fails in initVariable; it is used for inflation, strings, screen size and starting
     * screens.
     */
    private Activity mActivity;
    /**
     * A request queue owned by this view alone; onDetachedFromWindow cancels its requests and
     * stops it.
     */
    private RequestQueue mQueue;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvCardNumber;
    private View layQRCode;
    private TextView tvQRCode;
    private ImageView ivQRCode;
    private View layQRCodeLoading;
    private View layBarCode;
    private TextView tvBarCode;
    private ImageView ivBarCode;
    private TextView tvBarCodeNumber;
    private View layPoint;
    private TextView tvPoint;
    private FlowLayout layMemberCardMenu;

    private List<ItemMemberCardMenu> mMenuItems;
    private String mName;
    private String mPhoneNumber;
    private String mCardNumber;
    private boolean mIsShowPoints;
    private int mPoints;
    private String mClubName;
    private boolean mIsShowBarCode;

    /**
     * Handler message codes: MSG_GET_QR_CODE starts a server fetch, and MSG_SHOW_NEXT_QR_CODE
     * shows and removes the head of mQRCodes.
     */
    private final int MSG_GET_QR_CODE = 999;
    private final int MSG_SHOW_NEXT_QR_CODE = 1000;
    /**
     * Null until the first QR-mode refreshUI, and that null is the "polling not started" test used
     * by refreshUI and onScreenshot; after that, codes are taken from the front.
     */
    private List<String> mQRCodes;
    /**
     * Milliseconds each rotating code stays on screen; a fetch replaces it with qrcodeSecs * 1000,
     * raised to at least 10000, so 5 s becomes 10000 and 30 s becomes 30000.
     */
    private int mRefreshQRCodeInterval = 15 * 1000;//15s


    public HeaderMemberCardList(Context context) {
        this(context, null);
    }

    public HeaderMemberCardList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderMemberCardList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * initVariable must run first because initView and everything after it use mActivity and
     * mQueue.
     */
    private void init() {
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = (Activity)getContext();
        mQueue = Volley.newRequestQueue(mActivity);
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // Passing this as the root attaches the layout's children directly to this LinearLayout,
        // so the findViewById calls below find them.
        inflate(mActivity, R.layout.header_member_card_list, this);

        ivAvatar = (ImageView) findViewById(R.id.iv_member_card_header_avatar);
        tvName = (TextView) findViewById(R.id.tv_member_card_header_name);
        tvPhone = (TextView) findViewById(R.id.tv_member_card_header_phone);
        tvCardNumber = (TextView) findViewById(R.id.tv_member_card_header_card_number);
        layQRCode = findViewById(R.id.lay_member_card_header_qr_code);
        tvQRCode = (TextView) findViewById(R.id.tv_member_card_header_qr_code);
        ivQRCode = (ImageView) findViewById(R.id.iv_member_card_header_qr_code);

        // The QR panel's height is 67% of the screen width, truncated: 1080 px gives 723 px.
        layQRCode.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.67);

        View layQRCodeFrame = findViewById(R.id.lay_member_card_header_qr_code_frame);
        // The frame is a square of 35% of the screen width: 1080 px gives 378 px on each side.
        layQRCodeFrame.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.35);
        layQRCodeFrame.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.35);

        layQRCodeLoading = findViewById(R.id.lay_member_card_header_qr_code_loading);

        layBarCode = findViewById(R.id.lay_member_card_header_bar_code);
        tvBarCode = (TextView) findViewById(R.id.tv_member_card_header_bar_code);
        ivBarCode = (ImageView) findViewById(R.id.iv_member_card_header_bar_code);
        tvBarCodeNumber = (TextView) findViewById(R.id.tv_member_card_header_bar_code_number);

        layPoint = findViewById(R.id.lay_member_card_header_point);
        tvPoint = (TextView) findViewById(R.id.tv_member_card_header_point);

        layMemberCardMenu = (FlowLayout) findViewById(R.id.lay_member_card_header_menu);
    }

    private void initListener() {
        // Only the points row listens here; ivQRCode gets this listener later, and only when the
        // server reports rotating codes.
        layPoint.setOnClickListener(this);
    }

    /**
     * Left empty; the data comes in through parseData.
     */
    private void bindData() {
    }

    /**
     * Called only from parseData, which sets mMenuItems and the user and club fields this method
     * reads.
     */
    private void refreshUI() {
        ImageUtils.loadImage(mActivity, SPUtils.getInstance().getString("user_avatar"), ivAvatar, R.drawable.default_img);
        tvName.setText(mName);

        tvPhone.setText(mActivity.getString(R.string.txt_member_card_list_header_phone, mPhoneNumber));

        // INVISIBLE rather than GONE keeps the points row's space in the layout.
        if (mIsShowPoints) {
            layPoint.setVisibility(VISIBLE);
            tvPoint.setText(String.valueOf(mPoints));
        } else {
            layPoint.setVisibility(INVISIBLE);
        }

        tvCardNumber.setText(mActivity.getString(R.string.txt_member_card_list_header_number, mCardNumber));

        tvQRCode.setText(mActivity.getString(R.string.txt_member_card_list_header_qr_code, mClubName));
        tvBarCode.setText(mActivity.getString(R.string.txt_member_card_list_header_bar_code, mClubName));

        if (mIsShowBarCode) {
            layBarCode.setVisibility(VISIBLE);
            layQRCode.setVisibility(GONE);

            // An empty card number skips drawing the barcode; if drawing throws, the return also
            // skips the grouped number and the whole menu.
            if (!TextUtils.isEmpty(mCardNumber)) {
                try {
                    // The barcode is 70% of the screen width wide and 70 dp high.
                    Bitmap bitmap = QRCodeCreator.createBarcode(mCardNumber, (int) (ScreenUtils.getScreenWidth(mActivity) * 0.7), ScreenUtils.dip2px(mActivity, 70.0F));
                    ivBarCode.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // group the card number in blocks of four digits
            StringBuilder sb = new StringBuilder();
            // Appends a space after every fourth character: "123456789" becomes "1234 5678 9".
            for (int i = 0; i < mCardNumber.length(); i++) {
                sb.append(mCardNumber.charAt(i));
                if (i % 4 == 3) {
                    sb.append(" ");
                }
            }
            tvBarCodeNumber.setText(sb.toString());
        } else {
            layBarCode.setVisibility(GONE);
            layQRCode.setVisibility(VISIBLE);

            // Only the first QR-mode refresh starts polling; later parseData calls keep the
            // running loop and do not show the card number again.
            if (mQRCodes == null) {
                if (!TextUtils.isEmpty(mCardNumber)) {
                    // The card number is shown as an interim QR code until the first server code
                    // arrives.
                    showQRCode(mCardNumber);
                }

                mQRCodes = new ArrayList<>();
                // Creating the list before the first fetch matters, because the fetch callback
                // clears and fills it.
                mHandler.sendEmptyMessage(MSG_GET_QR_CODE);
            }
        }

        //menu
        if (mMenuItems.size() == 0) return;
        // Clears the old menu so a repeated parseData does not add entries twice; an empty item
        // list returns before this, so the earlier menu stays.
        layMemberCardMenu.removeAllViews();
        final int menuCount = mMenuItems.size();
        for (int i = 0 ; i < menuCount; i++) {
            final ItemMemberCardMenu menuItem = mMenuItems.get(i);
            if (i % 4 == 0) {
                View topDivider = new View(mActivity);
                topDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(mActivity, 0.5f)));
                topDivider.setBackgroundColor(Color.parseColor("#dedede"));
                layMemberCardMenu.addView(topDivider);
            }

            final View menuView = View.inflate(mActivity, R.layout.item_member_detail_menu, null);
            // The inflated view has no parent and no layout params until addView assigns the
            // container's defaults, which is why its width is set only after this line; each cell
            // is the screen width divided by min(count, 4), so three items on 1080 px get 360 each
            // and six get 270.
            layMemberCardMenu.addView(menuView);
            ((FlowLayout.LayoutParams)menuView.getLayoutParams()).width = ScreenUtils.getScreenWidth(mActivity) / Math.min(menuCount, 4);
            menuView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The physical-test record type opens the native physical-test screen with 0;
                    // every other item opens its recordLink in the web screen titled with
                    // recordName.
                    if ("physicalTestRecord".equals(menuItem.recordType)) {
                        ActivityPhysicalTest.redirectToActivity(mActivity,0);
                    } else {
                        ActivityWeb.redirectToActivity(mActivity, menuItem.recordLink, menuItem.recordName);
                    }
                }
            });

            ImageView ivMenuIcon = (ImageView) menuView.findViewById(R.id.iv_member_detail_menu);
            ImageUtils.loadImage(mActivity, mMenuItems.get(i).recordImageUrl, ivMenuIcon, R.drawable.default_img);
            TextView tvMenuName = (TextView) menuView.findViewById(R.id.tv_member_detail_menu);
            tvMenuName.setText(menuItem.recordName);

            // After the last item a closing line is added, so the menu is framed top and bottom.
            if (i == mMenuItems.size() - 1) {
                View bottomDivider = new View(mActivity);
                bottomDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(mActivity, 0.5f)));
                bottomDivider.setBackgroundColor(Color.parseColor("#dedede"));
                layMemberCardMenu.addView(bottomDivider);
            }
        }
    }

    /**
     * parse data
     * @param jsonObject json object
     */
    public void parseData(JSONObject jsonObject) throws JSONException {
        // Menu items come from the root object, person fields from "userInfo" and club fields from
        // "clubInfo"; refreshUI runs only after every read succeeds, and any JSONException goes to
        // the caller.
        mMenuItems = ItemMemberCardMenu.parseList(jsonObject);

        JSONObject jsonObjectUserInfo = JsonParserBase.getJSONObject(jsonObject, "userInfo");
        mName = JsonParserBase.getString(jsonObjectUserInfo, "realname");
        mPhoneNumber = JsonParserBase.getString(jsonObjectUserInfo, "phone");
        mCardNumber = JsonParserBase.getString(jsonObjectUserInfo, "cardNumber");
        // An int flag equal to 1 means show the points; any other value hides them.
        mIsShowPoints = JsonParserBase.getInt(jsonObjectUserInfo, "isShowPoints") == 1;
        mPoints = JsonParserBase.getInt(jsonObjectUserInfo, "points");

        JSONObject jsonObjectClubInfo = JsonParserBase.getJSONObject(jsonObject, "clubInfo");
        mClubName = JsonParserBase.getString(jsonObjectClubInfo, "name");
        // A signType of 1 selects barcode mode; any other value selects the polled QR code.
        mIsShowBarCode = JsonParserBase.getInt(jsonObjectClubInfo, "signType") == 1;

        refreshUI();
    }

    /**
     * An empty code is ignored, so the loading overlay stays as it was; otherwise the overlay is
     * hidden and a square code half the screen width wide is drawn, 540 px on a 1080 px screen.
     */
    private void showQRCode(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) return;

        layQRCodeLoading.setVisibility(GONE);
        try {
            Bitmap bitmap = QRCodeCreator.createQRCode(qrCode, ScreenUtils.getScreenWidth(mActivity) / 2);
            ivQRCode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取二维码接口
     */
    private void getQRCodeFromServer() {
        // Posts with no parameters; a response whose cn is not 0 is ignored and schedules no
        // further fetch.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/member-cards/getTrendsQrcode", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    if (itemResponseBase.cn == 0) {
                        // A qrcodeStatus of 1 means rotating codes; any other value shows the
                        // single qrcodeId once and sets no timer.
                        if (JsonParserBase.getInt(itemResponseBase.data, "qrcodeStatus") == 1) {
                            // Tapping the code is enabled only in rotating mode, where onClick
                            // forces a refetch.
                            ivQRCode.setOnClickListener(HeaderMemberCardList.this);

                            mRefreshQRCodeInterval = JsonParserBase.getInt(itemResponseBase.data, "qrcodeSecs") * 1000;
                            if (mRefreshQRCodeInterval < 10000) {
                                mRefreshQRCodeInterval = 10000;
                            }

                            // Timers left from an earlier fetch are dropped so that only one loop runs.
                            mHandler.removeMessages(MSG_GET_QR_CODE);
                            mHandler.removeMessages(MSG_SHOW_NEXT_QR_CODE);

                            // The new list fully replaces the old one.
                            JSONArray jsonArray = JsonParserBase.getJSONArray(itemResponseBase.data, "qrcodeIdList");
                            mQRCodes.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                mQRCodes.add(jsonArray.getString(i));
                            }

                            if (mQRCodes.size() > 0) {
                                mHandler.sendEmptyMessage(MSG_SHOW_NEXT_QR_CODE);
                            } else {
                                // An empty list is fetched again after 10 s rather than leaving
                                // the screen without a next step.
                                mHandler.sendEmptyMessageDelayed(MSG_GET_QR_CODE, 10 * 1000);
                            }
                        } else{
                            showQRCode(JsonParserBase.getString(itemResponseBase.data, "qrcodeId"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors retry every 2 s for as long as nothing removes the message.
                mHandler.sendEmptyMessageDelayed(MSG_GET_QR_CODE, 2 * 1000);
            }
        });
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the view, and every step of the polling loop runs there in order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_QR_CODE:
                    getQRCodeFromServer();
                    break;

                case MSG_SHOW_NEXT_QR_CODE:
                    // Sent only when the list is non-empty, so get(0) has an element here.
                    showQRCode(mQRCodes.get(0));
                    mQRCodes.remove(0);

                    if (mQRCodes.size() > 0) {
                        // Removing pending copies first keeps only one rotation timer queued.
                        removeMessages(MSG_SHOW_NEXT_QR_CODE);
                        sendEmptyMessageDelayed(MSG_SHOW_NEXT_QR_CODE, mRefreshQRCodeInterval);
                    } else {
                        // The refetch is one second earlier than the interval, so the next list is
                        // requested before the last code's time ends: with 3 codes and 10000 ms
                        // they show at 0, 10 and 20 s, and the fetch starts at 29 s.
                        sendEmptyMessageDelayed(MSG_GET_QR_CODE, mRefreshQRCodeInterval - 1000);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Drops pending timers and fetches new codes at once, so the code shown at the moment of the
     * screenshot is replaced.
     */
    public void onScreenshot() {
        // Rotating codes are used only once polling has started in QR mode.
        if (mQRCodes == null) return;
        mHandler.removeMessages(MSG_GET_QR_CODE);
        mHandler.removeMessages(MSG_SHOW_NEXT_QR_CODE);
        mHandler.sendEmptyMessage(MSG_GET_QR_CODE);

    }

    @Override
    public void onClick(View v) {
        if (v == layPoint) {
            RippleAnim.fullActivity(mActivity, layPoint)
                    .colorOrImageRes(R.color.point_blue)
                    .go(new RippleAnim.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            ActivityPoint.redirectToActivity(mActivity, mPoints);
                        }
                    });
        } else if (v == ivQRCode) {
            // Drops the rotation, shows the loading overlay and fetches after 600 ms; showQRCode
            // hides the overlay again when a code arrives.
            mHandler.removeMessages(MSG_GET_QR_CODE);
            mHandler.removeMessages(MSG_SHOW_NEXT_QR_CODE);
            layQRCodeLoading.setVisibility(VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_GET_QR_CODE, 600);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears every pending message, cancels every queued request through a filter that accepts
        // all, and stops the queue, so no callback or timer is left running.
        mHandler.removeCallbacksAndMessages(null);
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mQueue.stop();
        super.onDetachedFromWindow();
    }
}
