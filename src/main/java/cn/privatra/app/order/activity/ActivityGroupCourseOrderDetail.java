/*
 * Shows the details of one group course order and lets the user share it. onCreate binds the views
 * and the title. Each onResume posts a Volley request for the course. The network callback parses
 * the reply into mItem and posts a message code to mHandler, which on the main thread either
 * renders the data through refreshUi or shows the empty failure page. refreshUi picks one of two
 * title bars, depending on whether the course has a top image, and rebuilds the share button,
 * labels and detail rows on every call. The end of the cancel countdown and GroupCourseOrderUtil's
 * refresh callback both start a new load. After the user picks a share target, the wait dialog
 * stays up until one of the platform callbacks reports the outcome.
 */
package cn.privatra.app.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseLabel;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;
import cn.privatra.app.order.util.GroupCourseOrderUtil;
import cn.privatra.app.order.view.ViewGroupCourseCanCancelCountdown;
import cn.privatra.app.order.view.ViewGroupCourseDetailInfoList;
import cn.privatra.app.order.view.ViewGroupCourseLabel;
import cn.privatra.app.order.view.ViewGroupCourseRecommendBuy;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own click listener, share result listener and countdown end listener, so the
 * callbacks below all run against the same fields.
 */
public class ActivityGroupCourseOrderDetail extends BaseActivity implements View.OnClickListener, PlatformActionListener, ViewGroupCourseCanCancelCountdown.CountdownListener {
    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_COURSE_ID = "intent_course_id";

    /**
     * The network callback sends this code to mHandler after mItem has been filled.
     */
    private static final int MSG_LOAD_DATA_SUCCESS = 100;
    /**
     * Sent for a network error or an unparsable reply, which shows the empty failure page.
     */
    private static final int MSG_LOAD_DATA_FAIL = MSG_LOAD_DATA_SUCCESS + 1;

    private Activity mActivity;

    private TitleView layTitle;
    private TitleView layTitleNoTopImage;
    private EmptyPage layEmpty;
    private View layContent;
    private View layHasTopImage;
    private ImageView ivTopImg;
    private ImageView ivCourseType;
    private TextView tvCourseStatus;
    private TextView tvCourseIntroduce;
    private TextView tvCourseName;
    private TextView tvCourseLength;
    private TextView tvCoachName;
    private LinearLayout layDetailInfo;
    private LinearLayout layMoreIntroduce;
    private RoundedImageView rvCoachAvatar;
    private FlowLayout layLabels;
    private ViewGroupCourseCanCancelCountdown layCancelCourseCountdown;

    private View ivBack;
    private View ivShare;

    // share dialog
    private DialogShare dialogShare;

    private ViewGroupCourseRecommendBuy layRecommendBuy;

    /**
     * Created in initVariable and stopped in onDestroy. The same queue is handed to
     * GroupCourseOrderUtil and to the recommend-buy view, so their requests stop with this screen.
     */
    private RequestQueue mQueue;
    /**
     * Stays null until the first successful load. onClick checks for this, and refreshUi reads it
     * without a check because it only runs after a success message.
     */
    private ItemGroupCourseOrderDetail mItem;
    private GroupCourseOrderUtil mCourseOrderUtil;

    /**
     * Image used for sharing when the course has no image of its own.
     */
    private String mShareDefaultImgUrl = "http://static.example/download/newlogohd.png";
    private String mTitle;
    private String mCourseId;
    /**
     * One wait dialog used in three places: it is shown while a share is in progress, passed to
     * GroupCourseOrderUtil, and dismissed in onStop and in each share outcome callback.
     */
    private Dialog mWaitDialog;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Runs on the main thread, so the network callback can hand off the UI updates by message
        // code alone.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS: {
                    refreshUi();
                    break;
                }
                case MSG_LOAD_DATA_FAIL: {
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    setDataLoadFail();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void redirectToActivity(Context from, String title, String courseId) {
        Intent intent = new Intent(from, ActivityGroupCourseOrderDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_COURSE_ID, courseId);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is set before setContentView so the layout is inflated with that window mode
        // in place.
        ScreenUtils.setFullScreen(this);
        setContentView(R.layout.activity_group_course_order_detail);

        // The order matters: initView reads mActivity for the screen width and the share dialog,
        // and bindData reads mTitle, and both of these are set in initVariable.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so the order status is current after the user returns from
        // another screen.
        loadDataFromServer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown while the screen is hidden. The next load after resume restarts it
        // through showCountdownView.
        mWaitDialog.dismiss();
        layCancelCourseCountdown.cancel();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending requests before the activity is torn down, so their callbacks no
        // longer reach this screen.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mCourseId = getIntent().getStringExtra(INTENT_COURSE_ID);

        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layTitleNoTopImage = (TitleView) findViewById(R.id.lay_title_no_top_image);
        layHasTopImage = findViewById(R.id.lay_group_course_order_detail_has_top_image);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        layContent = findViewById(R.id.lay_content);

        ivTopImg = (ImageView) findViewById(R.id.iv_group_course_order_detail_top_img);
        // The top image fills the screen width at a 16:9 ratio. For a 1080 px wide screen, 1080 *
        // 9 / 16 gives 607 px of height after integer division.
        ivTopImg.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity);
        ivTopImg.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) * 9 / 16;
        ivCourseType = (ImageView) findViewById(R.id.iv_group_course_order_detail_course_type);
        tvCourseStatus = (TextView) findViewById(R.id.tv_group_course_order_detail_order_status);
        tvCourseIntroduce = (TextView) findViewById(R.id.tv_group_course_order_detail_introduce);
        tvCourseName = (TextView) findViewById(R.id.tv_group_course_order_detail_course_title);
        tvCourseLength = (TextView) findViewById(R.id.tv_group_course_order_detail_time_length);
        tvCoachName = (TextView) findViewById(R.id.tv_group_course_order_detail_coach_name);
        layDetailInfo = (LinearLayout) findViewById(R.id.lay_group_course_order_detail_info);
        layMoreIntroduce = (LinearLayout) findViewById(R.id.lay_group_course_order_detail_more_detail);
        layLabels = (FlowLayout) findViewById(R.id.fl_group_course_order_detail_labels);
        rvCoachAvatar = (RoundedImageView) findViewById(R.id.iv_group_course_order_detail_coach_avatar);
        layCancelCourseCountdown = (ViewGroupCourseCanCancelCountdown) findViewById(R.id.lay_group_course_order_detail_cancel_time);
        layRecommendBuy = (ViewGroupCourseRecommendBuy) findViewById(R.id.view_group_course_order_detail_recommend_buy);

        initShareDialog();
    }

    private void initListener() {
        layMoreIntroduce.setOnClickListener(this);
        layCancelCourseCountdown.setCountdownListener(this);
    }

    private void bindData() {
        // Falls back to the default title string when the extra is null or empty. Both title bars
        // get the title because only one of them is shown after loading.
        layTitle.setTitle(!TextUtils.isEmpty(mTitle) ? mTitle : getString(R.string.txt_group_course_order_detail_title));
        layTitleNoTopImage.setTitle(!TextUtils.isEmpty(mTitle) ? mTitle : getString(R.string.txt_group_course_order_detail_title));
    }

    private void loadDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The course id from the intent goes out as the syllabusId parameter.
        params.put("syllabusId", mCourseId);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/syllabuses/getSyllabusGroupInfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // Only a zero status code stores mItem and triggers a refresh. Any other code
                    // sends no message, so the screen stays as it was.
                    if (base.cn == 0) {
                        mItem = ItemGroupCourseOrderDetail.parseItem(base.data, mActivity);
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    private void initShareDialog() {
        // Registering this activity as the platform listener routes share results to onComplete,
        // onError and onCancel.
        dialogShare = DialogShare.build(mActivity)
                .showButtons(true, true, true, false, true)
                .setOnItemClickListener(new OnShareItemClickListener())
                .setSharePlatformActionListener(this);
    }

    /**
     * Failure layout: shows the empty page, hides the content, and switches to the title bar
     * without the top image. The back button is taken from that bar so onClick can match it.
     */
    private void setDataLoadFail() {
        layEmpty.setVisibility(View.VISIBLE);
        layContent.setVisibility(View.GONE);

        layTitleNoTopImage.setVisibility(View.VISIBLE);
        layHasTopImage.setVisibility(View.GONE);
        ivBack = layTitleNoTopImage.getBackButton();
        ivBack.setOnClickListener(this);
        StatusBarUtils.setStatusBarIconColor(mActivity, false);
    }

    private void refreshUi() {
        // The util is created once and reused on later refreshes. Its refresh callback reloads the
        // page and cancels the running countdown, which the next render starts again.
        if (mCourseOrderUtil == null) {
            mCourseOrderUtil = GroupCourseOrderUtil.init(mActivity, mQueue, mWaitDialog).setListener(new GroupCourseOrderUtil.OnCourseStatusListener() {
                @Override
                public void onRefreshPage() {
                    loadDataFromServer();
                    layCancelCourseCountdown.cancel();
                }
            });
        }
        mCourseOrderUtil.showOrderStatus(tvCourseStatus, mItem);
        layCancelCourseCountdown.showCountdownView(mItem);

        // With no top image the plain title bar is used; otherwise the image header with its own
        // title bar is shown. In both branches ivBack and ivShare are repointed to buttons in the
        // visible bar.
        if (TextUtils.isEmpty(mItem.image)) {
            ivTopImg.setVisibility(View.GONE);
            layTitleNoTopImage.setVisibility(View.VISIBLE);
            layHasTopImage.setVisibility(View.GONE);
            ivBack = layTitleNoTopImage.getBackButton();
            // Clears the parent of the previous share button before adding a new one, so repeated
            // refreshes do not stack share icons. This removes every child of that parent, not
            // only the share button.
            if (ivShare != null && ivShare.getParent() != null) {
                ((LinearLayout) ivShare.getParent()).removeAllViews();
            }
            ivShare = layTitleNoTopImage.addImageButton(false, R.drawable.ic_title_share, ScreenUtils.dip2px(mActivity, 6.5f));
            layTitleNoTopImage.setShowTransparentStatusBar(true);
        } else {
            ivTopImg.setVisibility(View.VISIBLE);
            layTitleNoTopImage.setVisibility(View.GONE);
            layHasTopImage.setVisibility(View.VISIBLE);
            ivBack = layTitle.getBackButton();
            if (ivShare != null && ivShare.getParent() != null) {
                ((LinearLayout) ivShare.getParent()).removeAllViews();
            }
            ivShare = layTitle.addImageButton(false, R.drawable.ic_title_share, ScreenUtils.dip2px(mActivity, 6.5f));
            ImageUtils.loadImage(mActivity, mItem.image, ivTopImg, R.drawable.default_img);
            layTitle.setShowTransparentStatusBar(false);
        }
        // Rebinds the listeners on every refresh, because ivBack and ivShare may now refer to
        // different views.
        ivBack.setOnClickListener(this);
        ivShare.setOnClickListener(this);

        // Only the two known course types set an icon. Any other type leaves the icon as it was.
        if (mItem.courseType == ItemGroupCourse.CourseType.GroupCourse) {
            ivCourseType.setImageResource(R.drawable.ic_group_course_type_group);
        } else if (mItem.courseType == ItemGroupCourse.CourseType.NormalCourse) {
            ivCourseType.setImageResource(R.drawable.ic_group_course_type_normal);
        }
        ImageUtils.loadImage(mActivity, mItem.coachAvatar, rvCoachAvatar, R.drawable.default_coach);
        tvCourseName.setText(mItem.name);
        tvCourseLength.setText(mItem.duration);
        tvCoachName.setText(mItem.coachName);
        // Labels are cleared and rebuilt on each refresh. The container is hidden when the list is
        // null or empty.
        layLabels.removeAllViews();
        List<ItemGroupCourseLabel> labels = mItem.labels;
        if (labels != null && labels.size() != 0) {
            layLabels.setVisibility(View.VISIBLE);
            for (int i = 0; i < labels.size(); i++) {
                ViewGroupCourseLabel el = new ViewGroupCourseLabel(mActivity);
                // Each label view is added to the layout before its text is set.
                layLabels.addView(el);
                el.setLabelContent(labels.get(i).name);
            }
        } else {
            layLabels.setVisibility(View.GONE);
        }
        // Detail rows are rebuilt from scratch. Names come from getDetailInfoNameRes and are
        // paired by index with the five values below, so the name array must not be longer than
        // five entries.
        layDetailInfo.removeAllViews();
        int[] detailItemNameRes = ItemGroupCourseOrderDetail.getDetailInfoNameRes();
        // The third value joins the status text with the extra status info, with no separator
        // between them.
        String[] detailItemValues = new String[]{
                mItem.startTimeStr,
                mItem.address,
                String.format("%s%s", getString(mItem.courseOrderStatus.statusRes), mItem.courseWholeStatusExtraInfo),
                mItem.orderInfo,
                mItem.openInfo
        };
        // One row per name resource, in the same order as detailItemValues.
        for (int i = 0; i < detailItemNameRes.length; i++) {
            ViewGroupCourseDetailInfoList el = new ViewGroupCourseDetailInfoList(mActivity);
            layDetailInfo.addView(el);
            el.initItemView(getString(detailItemNameRes[i]), detailItemValues[i]);
        }
        // The seat row is added only when a seat number is set. Zero means there is no seat, so no
        // row is added.
        if (mItem.seatNumber != 0) {
            ViewGroupCourseDetailInfoList el = new ViewGroupCourseDetailInfoList(mActivity);
            layDetailInfo.addView(el);
            el.initItemView(getString(R.string.txt_group_course_detail_item_name_seat_number), String.valueOf(mItem.seatNumber));
        }
        // Shows a placeholder string when the description is empty.
        tvCourseIntroduce.setText(TextUtils.isEmpty(mItem.des) ? getString(R.string.txt_data_loaded_empty_info) : mItem.des);

        // The recommend-buy view is initialised only when it is shown, using the group id of this
        // course.
        layRecommendBuy.setVisibility(mItem.isShowRecommendBuy ? View.VISIBLE : View.GONE);
        if (mItem.isShowRecommendBuy) {
            layRecommendBuy.initParams(mQueue, mItem.groupId, null);
        }
    }

    @Override
    public void endCountdown() {
        loadDataFromServer();
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Each of the three share callbacks closes the wait dialog that was opened when the share
        // target was tapped.
        mWaitDialog.dismiss();
        ToastUtils.show(R.string.toast_group_course_order_detail_share_success);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        mWaitDialog.dismiss();
        ToastUtils.show(R.string.toast_group_course_order_detail_share_fail);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        mWaitDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference. ivBack and ivShare are assigned in refreshUi or
        // setDataLoadFail, so they are null until a load finishes.
        if (v == ivBack) {
            finish();
        } else if (v == ivShare) {
            dialogShare.show();
        } else if (v == layMoreIntroduce) {
            // A tap before the first successful load does nothing.
            if (mItem != null) {
                ActivityWeb.redirectToActivity(mActivity, mItem.moreInfoUrl, mItem.name);
            }
        }
    }

    /**
     * Builds the share text from mItem. The title is "name-club" and the description is "date week
     * start-end,coach". For example, a course "Yoga" at club "North" gives the title "Yoga-North".
     */
    private class OnShareItemClickListener extends DialogShare.OnShareItemClickListener {
        @Override
        public void onWechatClick() {
            dialogShare.shareToWechat(
                    String.format("%s-%s", mItem.name, mItem.clubName),
                    String.format("%s %s %s-%s,%s", mItem.startDate, mItem.startWeek, mItem.startHour, mItem.endHour, mItem.coachName),
                    mItem.shareUrl,
                    TextUtils.isEmpty(mItem.image) ? mShareDefaultImgUrl : mItem.image
            );
            // The share dialog is closed first, then the wait dialog covers the screen until a
            // platform callback dismisses it.
            dialogShare.dismiss();
            mWaitDialog.show();
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.shareToWechatMoments(
                    String.format("%s-%s", mItem.name, mItem.clubName),
                    String.format("%s %s %s-%s,%s", mItem.startDate, mItem.startWeek, mItem.startHour, mItem.endHour, mItem.coachName),
                    mItem.shareUrl,
                    TextUtils.isEmpty(mItem.image) ? mShareDefaultImgUrl : mItem.image
            );
            dialogShare.dismiss();
            mWaitDialog.show();
        }

        @Override
        public void onWeiboClick() {
            // This target takes only the description, URL and image, with no separate title.
            dialogShare.shareToWeibo(
                    String.format("%s %s %s-%s,%s", mItem.startDate, mItem.startWeek, mItem.startHour, mItem.endHour, mItem.coachName),
                    mItem.shareUrl,
                    TextUtils.isEmpty(mItem.image) ? mShareDefaultImgUrl : mItem.image
            );
            dialogShare.dismiss();
            mWaitDialog.show();
        }

        @Override
        public void onCancelClick() {
            // Cancelling only closes the share dialog. The wait dialog was never shown, so there
            // is nothing else to dismiss.
            dialogShare.dismiss();
        }
    }
}
