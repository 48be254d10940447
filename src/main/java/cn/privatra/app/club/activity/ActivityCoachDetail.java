/*
 * Shows one coach's detail page. It posts the coach id to the server, parses the reply into mItem
 * in the Volley callback, and then sends a message to a main-thread Handler, which fills the
 * header, the title buttons and the tab area. onCreate runs its setup steps in a fixed order so
 * that views, dialogs and listeners exist before the request goes out. Scrolling fades the title
 * bar in and out and moves the top image at a third of the scroll speed. Every fixed button
 * reports to one onClick, and the share buttons open a wait dialog that the share callbacks close.
 */
package cn.privatra.app.club.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.club.model.ItemCoachDetail;
import cn.privatra.app.club.view.ViewCoachDetailDiaryList;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.ObservableScrollView;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.home.activity.ActivityDiary;
import cn.privatra.app.home.activity.ActivityProfile;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.order.activity.ActivityOrderCoach;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Serves as the click listener for all fixed buttons and as the scroll listener of svCoach, so
 * both callbacks tell views apart by identity.
 */
public class ActivityCoachDetail extends BaseActivity implements View.OnClickListener, ObservableScrollView.ScrollListener {

    private Activity mActivity;

    private RequestQueue mQueue;
    /**
     * One listener instance is shared by every picture in the wall. It finds which picture was
     * tapped from the position tag that setDataToPicWall stores on each view.
     */
    private OnPicWallClickListener mOnPicWallImageClick;

    private TitleView layTitle;
    private View ivBack;
    private View ivEdit;
    private View ivShare;

    private ObservableScrollView svCoach;
    /**
     * Scroll offset in pixels at which the title bar is fully shown. It starts at 96dp, and
     * refreshView later sets it to 80dp or 200dp, depending on whether the coach has a big top
     * image.
     */
    private int mHideTitleDistance;
    private ImageView ivTop;
    private View layMarginTop;
    private View layMarginBottom;
    private ImageView ivAvatar;
    private ImageView ivGender;
    private TextView tvName;
    private View ivCall;
    private View ivMessage;
    private TextView tvGoodAt;
    private TextView tvDes;
    private TextView tvTabPics;
    private View ivTabPicsCursor;
    private TextView tvTabDiary;
    private View ivTabDiaryCursor;
    private EmptyPage layEmpty;
    private FlowLayout flPics;
    private View layDiary;
    private ViewCoachDetailDiaryList layDiaryItems;
    private View layDiaryMore;
    private View layOrder;
    private DialogShare dialogShare;
    private Dialog dialogWait;

    private static final String INTENT_COACH_ID = "intent_coach_id";
    private int mCoachId;
    private ItemCoachDetail mItem;
    /**
     * -1 means no tab has been chosen yet, so the first setTabPosition call gets past its equality
     * check. If refreshView runs again, it keeps the tab the user last picked.
     */
    private int mTabPosition = -1;

    /**
     * Message codes for mHandler. The network callbacks use them to push dialog and view work onto
     * the thread that owns the handler.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_SHOW_DIALOG_WAIT = 1003;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshView();
                    break;
                case MSG_GET_DATA_FAIL:
                    dialogWait.dismiss();
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_SHOW_DIALOG_WAIT:
                    dialogWait.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this page from a Context that is not an Activity.
     */
    public static void redirectToActivity(Context context, int coachId) {
        Intent intent = new Intent(context, ActivityCoachDetail.class);
        intent.putExtra(INTENT_COACH_ID, coachId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup order matters. initVariable sets mActivity, which the dip2px calls in initView
        // need. initListener needs the views from initView. bindData comes last because the
        // request callbacks use dialogWait.
        ScreenUtils.setFullScreen(this);
        StatusBarUtils.setStatusBarIconColor(this, true);
        setContentView(R.layout.activity_coach_detail);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the request queue that this page created in initVariable, so its dispatchers do
        // not outlive the activity.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnPicWallImageClick = new OnPicWallClickListener();

        // When the extra is missing, the id falls back to 0 and the request is sent with coachId
        // "0".
        mCoachId = getIntent().getIntExtra(INTENT_COACH_ID, 0);
        mHideTitleDistance = ScreenUtils.dip2px(mActivity, 96);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        // The title bar starts fully transparent. onScrollChanged later shows or hides it through
        // showTitleAnim.
        layTitle.setBgAlpha(0);
        ivBack = layTitle.getBackButton();
        ivEdit = layTitle.addImageButton(false, R.drawable.ic_coach_detail_title_edit, ScreenUtils.dip2px(mActivity, 6.5F));
        ivShare = layTitle.addImageButton(false, R.drawable.ic_coach_detail_title_share, ScreenUtils.dip2px(mActivity, 6.5F));
        // Edit and share stay hidden until refreshView knows whose page this is and whether a
        // share link exists.
        ivEdit.setVisibility(View.GONE);
        ivShare.setVisibility(View.GONE);

        svCoach = (ObservableScrollView) findViewById(R.id.sv_coach_detail);
        ivTop = (ImageView) findViewById(R.id.iv_coach_detail_top);
        layMarginTop = findViewById(R.id.lay_coach_detail_margin_top);
        layMarginBottom = findViewById(R.id.lay_coach_detail_margin_bottom);
        ivAvatar = (ImageView) findViewById(R.id.iv_coach_detail_avatar);
        ivGender = (ImageView) findViewById(R.id.iv_coach_detail_gender);
        tvName = (TextView) findViewById(R.id.tv_coach_detail_name);
        ivCall = findViewById(R.id.iv_coach_detail_call);
        ivMessage = findViewById(R.id.iv_coach_detail_message);
        tvGoodAt = (TextView) findViewById(R.id.tv_coach_detail_good_at);
        tvDes = (TextView) findViewById(R.id.tv_coach_detail_des);
        tvTabPics = (TextView) findViewById(R.id.tv_coach_detail_tab_pics);
        ivTabPicsCursor = findViewById(R.id.iv_coach_detail_tab_pics);
        tvTabDiary = (TextView) findViewById(R.id.tv_coach_detail_tab_diary);
        ivTabDiaryCursor = findViewById(R.id.iv_coach_detail_tab_diary);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        flPics = (FlowLayout) findViewById(R.id.fl_coach_detail_pics);
        layDiary = findViewById(R.id.lay_coach_detail_diary_list);
        layDiaryItems = (ViewCoachDetailDiaryList) findViewById(R.id.lay_coach_detail_diary_items);
        layDiaryMore = findViewById(R.id.lay_coach_detail_diary_more);
        layOrder = findViewById(R.id.lay_coach_detail_order);

        dialogShare = DialogShare.build(mActivity);
        dialogShare.showButtons(true, true, true, false, true);
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivEdit.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        ivCall.setOnClickListener(this);
        ivMessage.setOnClickListener(this);
        tvTabPics.setOnClickListener(this);
        tvTabDiary.setOnClickListener(this);
        layDiaryMore.setOnClickListener(this);
        layOrder.setOnClickListener(this);

        svCoach.setOnScrollChangedListener(this);
        dialogShare.setOnItemClickListener(new OnShareButtonClickListener())
                   .setSharePlatformActionListener(new OnShareActionListener());
    }

    private void bindData() {
        getDataFromServer();
    }


    private void refreshView() {
        // 顶部图片
        if (TextUtils.isEmpty(mItem.bigImage)) {
            ((FrameLayout.LayoutParams) layMarginTop.getLayoutParams()).topMargin = ScreenUtils.dip2px(mActivity, 96);
            layMarginBottom.getLayoutParams().height = ScreenUtils.dip2px(mActivity, 96);
            ivTop.getLayoutParams().height = ScreenUtils.dip2px(mActivity, 144);
            ivTop.setImageResource(R.drawable.ic_coach_detail_top_bg);
            mHideTitleDistance = ScreenUtils.dip2px(mActivity, 80);
        } else {
            startTopMarginAnim();
            layMarginBottom.getLayoutParams().height = ScreenUtils.dip2px(mActivity, 218);
            ivTop.getLayoutParams().height = ScreenUtils.dip2px(mActivity, 266);
            ImageUtils.loadImage(mActivity, mItem.bigImage, ivTop, R.drawable.ic_coach_detail_top_bg);
            mHideTitleDistance = ScreenUtils.dip2px(mActivity, 200);
        }

        // isSelf is true when the coach's user id matches the logged-in user. It hides order, call
        // and message and shows edit instead.
        boolean isSelf = mItem.userId == SPUtils.getInstance().getCurrentUserId(); // 是否是自己
        // 标题
        ivShare.setVisibility(TextUtils.isEmpty(mItem.shareUrl) ? View.GONE : View.VISIBLE);
        ivEdit.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        // The order button appears only when the current role is User and the page belongs to
        // someone else.
        layOrder.setVisibility(SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.User && !isSelf ? View.VISIBLE : View.GONE);

        // 头像昵称简介
        ImageUtils.loadImage(mActivity, mItem.avatar, ivAvatar, R.drawable.default_avatar);
        // Gender 0 hides the icon, 1 shows the male icon, and any other value shows the female
        // icon.
        if (mItem.gender == 0) {
            ivGender.setVisibility(View.GONE);
        } else {
            ivGender.setVisibility(View.VISIBLE);
            ivGender.setImageResource(mItem.gender == 1 ? R.drawable.ic_coach_detail_male : R.drawable.ic_coach_detail_female);
        }
        tvName.setText(mItem.name);
        // The call button first follows whether a phone number exists. The isSelf branch below
        // then overrides it and hides it on the user's own page.
        ivCall.setVisibility(TextUtils.isEmpty(mItem.phone) ? View.GONE : View.VISIBLE);
        if (isSelf) {
            ivCall.setVisibility(View.GONE);
            ivMessage.setVisibility(View.GONE);
        } else {
            // A userId of 0 gives no one to message, so the message button stays hidden.
            ivMessage.setVisibility(mItem.userId == 0 ? View.GONE : View.VISIBLE);
        }
        // Empty strengths and an empty description both fall back to the same placeholder text.
        tvGoodAt.setText(TextUtils.isEmpty(mItem.goodAt) ? getString(R.string.txt_coach_detail_des_empty) : mItem.goodAt);
        tvDes.setText(TextUtils.isEmpty(mItem.des) ? getString(R.string.txt_coach_detail_des_empty) : mItem.des);

        // Tab设置
        setTabPosition(mTabPosition == -1 ? 0 : mTabPosition);
    }

    private void startTopMarginAnim() {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layMarginTop.getLayoutParams();
        // Animates the top margin from 96dp to 218dp over 500 ms with an accelerating curve. Each
        // frame writes the value into the shared LayoutParams and sets them again so the view is
        // laid out anew.
        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtils.dip2px(mActivity, 96), ScreenUtils.dip2px(mActivity, 218));
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                lp.topMargin = value;
                layMarginTop.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    private void setTabPosition(int pos) {
        // Tapping the tab that is already selected does nothing, so the pic wall is not rebuilt
        // and the diary list is not refilled.
        if (mTabPosition == pos) return;
        mTabPosition = pos;

        if (mTabPosition == 0) {
            tvTabPics.setTextColor(ContextCompat.getColor(mActivity, R.color.base_orange));
            ivTabPicsCursor.setVisibility(View.VISIBLE);
            tvTabDiary.setTextColor(Color.BLACK);
            ivTabDiaryCursor.setVisibility(View.INVISIBLE);
            layDiary.setVisibility(View.GONE);
            // With no pictures, the shared empty page shows the "no pictures" text in place of the
            // grid.
            if (mItem.picWall.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                layEmpty.setText(R.string.txt_coach_detail_pics_empty);
                flPics.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                flPics.setVisibility(View.VISIBLE);
                setDataToPicWall();
            }
        } else {
            tvTabPics.setTextColor(Color.BLACK);
            ivTabPicsCursor.setVisibility(View.INVISIBLE);
            tvTabDiary.setTextColor(ContextCompat.getColor(mActivity, R.color.base_orange));
            ivTabDiaryCursor.setVisibility(View.VISIBLE);
            flPics.setVisibility(View.GONE);
            // A locked diary takes precedence. It shows the private text even when diary items
            // exist; otherwise an empty list shows the empty text.
            if (mItem.isDiaryLocked || mItem.diaryItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                layDiary.setVisibility(View.GONE);
                layEmpty.setText(mItem.isDiaryLocked ? R.string.txt_coach_detail_diary_private : R.string.txt_coach_detail_diary_empty);
            } else {
                layEmpty.setVisibility(View.GONE);
                layDiary.setVisibility(View.VISIBLE);
                layDiaryItems.setData(mItem.diaryItems);
            }
        }
    }

    private void setDataToPicWall() {
        // The margin unit is 5dp. Each cell is a third of the screen width minus 60dp. For
        // example, a 1080px screen at density 3 gives (1080 - 180) / 3 = 300px cells and a 15px
        // margin unit.
        int margin = ScreenUtils.dip2px(mActivity, 5);
        int itemSize = (ScreenUtils.getScreenWidth(mActivity) - (ScreenUtils.dip2px(mActivity, 60))) / 3;
        for (int i = 0; i < mItem.picWall.size(); i++) {
            // On the last picture, children left over from an earlier, longer fill are removed.
            // For example, 5 existing views and 3 pictures give removeViews(3, 2) at i = 2.
            if (i == mItem.picWall.size() - 1 && mItem.picWall.size() < flPics.getChildCount()) {
                flPics.removeViews(mItem.picWall.size(), flPics.getChildCount() - mItem.picWall.size());
            }
            RoundedImageView iv;
            // Existing children are reused in order, and new rounded views are created only for
            // indexes beyond the current child count.
            if (i < flPics.getChildCount()) {
                iv = (RoundedImageView) flPics.getChildAt(i);
            } else {
                iv = new RoundedImageView(mActivity);
                iv.setCornerRadius(ScreenUtils.dip2px(mActivity, 3));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                flPics.addView(iv);
            }
            FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv.getLayoutParams();
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            lp.height = itemSize;
            lp.width = itemSize;
            int posType = i % 3;
            // Each cell gets a top margin of 2 units. Column 0 gets a left margin of 4 units,
            // columns 1 and 2 get 2 units, and only column 2 gets a right margin of 3 units. At
            // density 3 this gives a 60px left margin for column 0 and a 45px right margin for
            // column 2.
            lp.setMargins(posType == 0 ? margin * 4 : margin * 2, margin * 2, posType == 2 ? margin * 3: 0, 0);
            ImageUtils.loadImage(mActivity, ImageUtils.formatImageUrl(mItem.picWall.get(i), 300300), iv, R.drawable.default_img);
            // The index stored here is what OnPicWallClickListener reads to open the viewer at the
            // tapped picture.
            iv.setTag(R.id.id_view_position_tag, i);
            iv.setOnClickListener(mOnPicWallImageClick);
        }
    }

    private void getDataFromServer() {
        // 发起请求
        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_WAIT);
        final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("coachId", String.valueOf(mCoachId));
        final String url = Constant.ROOT_URL + "app/club/coaches/coach-detail";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase itemResponse  = ItemResponseBase.parse(response);
                    // A cn value of 0 means success. Any other value only shows the server
                    // message, so the page stays unfilled and mItem stays null; onClick then
                    // ignores every tap but back.
                    if (itemResponse.cn == 0) {
                        mItem = ItemCoachDetail.parseItem(mActivity, itemResponse.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } else {
                        ToastUtils.show(itemResponse.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On a transport error, the FAIL message dismisses the dialog a second time and
                // shows the network-error toast.
                dialogWait.dismiss();
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (mItem == null) {
            // Before the detail has loaded, or after it failed, the other taps do nothing.
            return;
        } else if (v == ivEdit) {
            ActivityProfile.redirectToActivity(mActivity);
        } else if (v == ivShare) {
            dialogShare.show();
        } else if (v == ivCall) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mItem.phone));
            startActivity(intent);
        } else if (v == ivMessage) {
            ActivityIM.redirectToActivity(mActivity, mItem.userId);
        } else if (v == tvTabPics) {
            setTabPosition(0);
        } else if (v == tvTabDiary) {
            setTabPosition(1);
        } else if (v == layDiaryMore) {
            ActivityDiary.redirectToActivity(mActivity, mItem.userId);
        } else if (v == layOrder) {
            ActivityOrderCoach.redirectToActivity(mActivity, ItemCoach.parseItem(mItem));
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView view, int y, int oldY) {
        // The gap between 80% and 100% of the distance keeps the title from flickering at the
        // threshold. For example, with a 600px distance the title hides below 480px, shows above
        // 600px, and stays as it was in between.
        if (y < mHideTitleDistance * 0.8) {
            layTitle.showTitleAnim(false, false, false);
        } else if (y > mHideTitleDistance) {
            layTitle.showTitleAnim(true, false, false);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivTop.getLayoutParams();
        // Moves the top image up by a third of the scroll offset to give a parallax effect. For
        // example, y = 300 gives a top margin of -100.
        lp.topMargin = -(int)(y / 3.0F);
        ivTop.setLayoutParams(lp);
    }

    // 相册里的图片点击监听
    private class OnPicWallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag was set to the picture's index in setDataToPicWall, and the viewer opens the
            // whole wall list at that index.
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ActivityImageViewer.redirectToActivity(mActivity, mItem.picWall, position);
        }
    }

    /**
     * Each share action sends mItem's share fields, closes the share sheet and shows the wait
     * dialog. OnShareActionListener closes the wait dialog again.
     */
    private class OnShareButtonClickListener extends DialogShare.OnShareItemClickListener {
        @Override
        public void onWechatClick() {
            dialogShare.shareToWechat(mItem.shareTitle, mItem.shareContent, mItem.shareUrl, mItem.shareImg);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.shareToWechatMoments(mItem.shareTitle, mItem.shareContent, mItem.shareUrl, mItem.shareImg);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onWeiboClick() {
            // The Weibo share takes no content text, only the title, link and image.
            dialogShare.shareToWeibo(mItem.shareTitle, mItem.shareUrl, mItem.shareImg);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }

    /**
     * Complete, error and cancel all just close the wait dialog that the share click opened.
     */
    private class OnShareActionListener implements PlatformActionListener {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            dialogWait.dismiss();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            dialogWait.dismiss();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            dialogWait.dismiss();
        }
    }

}
