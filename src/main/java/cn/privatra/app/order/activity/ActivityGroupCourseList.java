/*
 * An Android screen that lists group courses by day. It opens in either an order mode or a manage
 * mode, chosen by a serialized page type in the launching Intent. onCreate runs initVariable,
 * initView, initListener and bindData in that order because each step reads fields set by the one
 * before, and the page type decides whether the remind and share buttons, the wait dialog and the
 * share dialog exist at all. A top date pager and a day-content pager share one fragment manager
 * and are moved together through the calendar popup or the public update methods. Sharing takes
 * its data from the fragment the day pager currently shows.
 */
package cn.privatra.app.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.DialogShareQRCode;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemGroupCourseDay.GroupCoursePageType;
import cn.privatra.app.order.adapter.AdapterGroupCourseDaysPager;
import cn.privatra.app.order.adapter.AdapterGroupCourseTopDatePager;
import cn.privatra.app.order.model.ItemGroupCourseShareInfo;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;
import cn.privatra.app.order.view.PWGroupCourseCalendar;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

/**
 * Desc : 团课预约界面
 */
public class ActivityGroupCourseList extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    private Activity mActivity;
    /**
     * Read back with getSerializableExtra. If the extra is missing, mPageType is null, so every
     * order-only branch is skipped and bindData falls back to the manage title.
     */
    public final static String INTENT_PAGE_TYPE = "intent_page_type";
    private static final String INTENT_TITLE = "intent_title";
    /**
     * Read as a long day timestamp, and only in order mode.
     */
    public static final String INTENT_INDEX = "intent_index";

    // 上下页面切换显示时间view
    private ViewPager vpDate;
    // 中间团课显示view
    private ViewPager vpDays;
    // 日历弹窗背景
    private View layPopWindowBg;
    private TitleView layTitle;

    private View ivBack;
    private ImageView ivCalender;
    private ImageView ivRemind;
    private ImageView ivShare;

    private String mTitle;
    private GroupCoursePageType mPageType;
    /**
     * Written only in order mode. In manage mode it keeps its default 0, which is still handed to
     * both adapters in bindData.
     */
    private long mDayTimeFromRemindNotification;

    /**
     * Built on the first calendar tap and reused for every later tap.
     */
    private PWGroupCourseCalendar pwCalendar;
    private AdapterGroupCourseTopDatePager mDateAdapter;
    private AdapterGroupCourseDaysPager mCourseAdapter;
    private RequestQueue mQueue;

    // share
    private DialogShare dialogShare;
    private DialogShareQRCode dialogShareQRCode;
    /**
     * Set by getShareInfo from the current day fragment. The share handlers and
     * showShareQRCodeDialog read it right after that call, so it must be refreshed first.
     */
    private ItemGroupCourseShareInfo mShareItem;
    /**
     * Created only in order mode. The Wechat share handlers show it before handing off, and onStop
     * dismisses it.
     */
    private Dialog dialogWait;

    /**
     * 打开预约课程界面
     */
    public static void redirectToActivityByOrder(Context context, String title) {
        Intent intent = new Intent(context, ActivityGroupCourseList.class);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_PAGE_TYPE, GroupCoursePageType.Order);
        context.startActivity(intent);
    }

    /**
     * 打开管理课程界面
     */
    public static void redirectToActivityByManage(Context context, String title) {
        // Same as the order launcher; only the page type extra differs.
        Intent intent = new Intent(context, ActivityGroupCourseList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_PAGE_TYPE, GroupCoursePageType.Manage);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_course_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // dialogWait is created only in order mode, so this check keeps manage mode from calling
        // dismiss on null.
        if (mPageType == GroupCoursePageType.Order) {
            dialogWait.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in initVariable, which the calendar popup and callers of
        // getRequestQueue also use.
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mPageType = (GroupCoursePageType) getIntent().getSerializableExtra(INTENT_PAGE_TYPE);

        if (mPageType == GroupCoursePageType.Order) {
            initShareDialog();
            dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
            // The reminder puts the day in milliseconds as a long. It stays 0 when absent, and both
            // adapters receive that 0 as the initial day.
            mDayTimeFromRemindNotification = getIntent().getLongExtra(INTENT_INDEX, 0);
            // Clears stored reminder times earlier than today. Today's start in milliseconds is
            // divided by 1000 and cast to int, so 1,700,000,000,000 ms becomes 1,700,000,000 s.
            DBGroupCourseRemindUtils.getInstance().deleteOrderCourseTimeBeforeToday((int) (DateUtils.getTodayStartTimeMillis() / 1000));
        }
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        vpDate = (ViewPager) findViewById(R.id.vp_group_course_date);
        vpDays = (ViewPager) findViewById(R.id.vp_group_course);
        layPopWindowBg = findViewById(R.id.view_group_course_popwindow_bg);

        // The calendar button exists in both modes. Each title button gets the same 6.5 dp value
        // converted to pixels.
        ivCalender = layTitle.addImageButton(false, R.drawable.ic_group_course_calendar, ScreenUtils.dip2px(mActivity, 6.5f));

        if (mPageType == GroupCoursePageType.Order) {
            // These two buttons stay null in manage mode, which is why initListener and onClick
            // guard them with the same page-type check.
            ivRemind = layTitle.addImageButton(false, R.drawable.ic_group_course_alarm, ScreenUtils.dip2px(mActivity, 6.5f));
            ivShare = layTitle.addImageButton(false, R.drawable.ic_title_share, ScreenUtils.dip2px(mActivity, 6.5f));
        }
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivCalender.setOnClickListener(this);
        if (mPageType == GroupCoursePageType.Order) {
            ivRemind.setOnClickListener(this);
            ivShare.setOnClickListener(this);
        }
    }

    private void bindData() {
        if (!TextUtils.isEmpty(mTitle)) {
            layTitle.setTitle(mTitle);
        } else {
            // An empty or missing title extra falls back to a string chosen by mode. A null page
            // type also lands on the manage string.
            layTitle.setTitle(getString(mPageType == GroupCoursePageType.Order ? R.string.txt_group_course_list_title_order : R.string.txt_group_course_list_title_manage));
        }
        // 预约：关闭其他已经存在的预约界面
        if (mPageType == GroupCoursePageType.Order) {
            // Only the class is checked, so other instances are finished whatever their mode, and
            // the identity check keeps this new one. Afterwards only one instance of this screen
            // remains on the stack.
            for (Activity activity : ActivitiesContainer.getInstance().getActivityStack()) {
                if (activity instanceof ActivityGroupCourseList) {
                    if (activity != this) {
                        activity.finish();
                    }
                }
            }
        }
        // The date adapter gets the initial day. The course adapter also gets the page type, which
        // decides how its days behave.
        mDateAdapter = new AdapterGroupCourseTopDatePager(getSupportFragmentManager(), vpDate, mDayTimeFromRemindNotification);
        mCourseAdapter = new AdapterGroupCourseDaysPager(getSupportFragmentManager(), vpDays, mPageType, mDayTimeFromRemindNotification);
    }

    // 分享
    private void initShareDialog() {
        // Item taps go to OnShareItemClickListener, while the platform's result comes back to this
        // activity through onComplete, onError and onCancel.
        dialogShare = DialogShare.build(mActivity)
                .showButtons(true, true, false, true, true)
                .setOnItemClickListener(new OnShareItemClickListener())
                .setSharePlatformActionListener(this);
    }

    private void showShareQRCodeDialog() {
        // Built once with a fixed title and content; only the QR code is replaced on each show.
        // mShareItem must already be set, which the onQRCodeClick path ensures.
        if (dialogShareQRCode == null) {
            dialogShareQRCode = DialogShareQRCode.build(mActivity).
                    setData(
                            getString(R.string.txt_group_course_list_share_dialog_title),
                            getString(R.string.txt_group_course_list_share_dialog_content),
                            "");
        }
        dialogShareQRCode.setQRCode(mShareItem.url);
        dialogShareQRCode.show();
    }

    private ItemGroupCourseShareInfo getShareInfo() {
        // Looks up the fragment at the day pager's current position. When there is none, it
        // returns null and leaves mShareItem as it was. When there is one, mShareItem takes
        // whatever the fragment returns, null included.
        int currentPosition = vpDays.getCurrentItem();
        if (mCourseAdapter.getCurrentFragment(currentPosition) != null) {
            mShareItem = mCourseAdapter.getCurrentFragment(currentPosition).getShareInfo();
            return mShareItem;
        }

        return null;
    }

    /**
     * Nothing is written to outState and super is not called, so no view or fragment state is
     * saved here. The lint check for the missing super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Each platform result only shows a toast; none of them touches dialogWait.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        ToastUtils.show(R.string.toast_group_course_list_course_share_success);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        ToastUtils.show(R.string.toast_group_course_list_course_share_fail);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        ToastUtils.show(R.string.toast_group_course_list_course_share_cancel);
    }

    @Override
    public void onClick(View v) {
        // Back and calendar work in both modes. Remind and share are reached only through the
        // order-mode branch, since their views are null otherwise.
        if (v == ivBack) {
            finish();
        } else if (v == ivCalender) {
            if (pwCalendar == null) {
                pwCalendar = PWGroupCourseCalendar.create(mActivity, mQueue)
                        .setCalendarUseType(mPageType)
                        .setCalendarListener(new PWGroupCourseCalendar.CalendarDateClickListener() {
                            @Override
                            public void OnClickDay(long dateTime) {
                                updateCourseDateAndContentByCalendar(dateTime);
                            }
                        });

            }
            // Anchors the popup under the title with the dimming background view, starting from
            // the course adapter's current page date. A picked day comes back through
            // updateCourseDateAndContentByCalendar.
            pwCalendar.showWindow(layTitle, layPopWindowBg, mCourseAdapter.getCurrentPageDate());
        } else if (mPageType == GroupCoursePageType.Order) {
            if (v == ivRemind) {
                ActivityGroupCourseRemindSetting.redirectToActivity(mActivity);
            } else if (v == ivShare) {
                dialogShare.show();
            }
        }
    }

    // 点击日历选择日期之后更新上下日期和中间课程显示（根据日期）
    private void updateCourseDateAndContentByCalendar(long dateTime) {
        // Both adapters receive the same timestamp, so the top dates and the course content show
        // the same day.
        mDateAdapter.updateCourseTopDateByCalender(dateTime);
        mCourseAdapter.updateCourseContent(dateTime);
    }

    /**
     * Unlike the calendar path, this and updateContent each move only one pager.
     */
    public void updateTopDate(long dateTime) {
        mDateAdapter.updateDateView(dateTime);
    }

    public void updateContent(long dateTime) {
        mCourseAdapter.updateCourseContent(dateTime);
    }

    // 设置顶部日期是否有团课提醒
    public void setGroupCourseHasCourseRemind(List<Boolean> hasRemindGroupCourseList) {
        mDateAdapter.setGroupCourseHasCourseRemind(hasRemindGroupCourseList);
    }

    // 获取当前周的日期范围
    public long[] getCurrentWeekRange() {
        // Delegates to the date adapter, which owns the dates shown in the top pager.
        return mDateAdapter.getCourseDateRange();
    }

    /**
     * Exposes the shared queue so other code can send requests that onDestroy will stop.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Every handler dismisses the share dialog, whether or not share data was found.
     */
    private class OnShareItemClickListener extends DialogShare.OnShareItemClickListener {
        @Override
        public void onWechatClick() {
            // Calling getShareInfo refreshes mShareItem before its fields are read. The wait
            // dialog is shown before the Wechat hand-off.
            if (getShareInfo() != null) {
                dialogWait.show();
                dialogShare.shareToWechat(mShareItem.title, mShareItem.desc, mShareItem.url, mShareItem.image);
            } else {
                ToastUtils.show(R.string.toast_group_course_list_no_share_data);
            }
            dialogShare.dismiss();
        }

        @Override
        public void onWechatMomentsClick() {
            if (getShareInfo() != null) {
                dialogWait.show();
                dialogShare.shareToWechatMoments(mShareItem.title, mShareItem.desc, mShareItem.url, mShareItem.image);
            } else {
                ToastUtils.show(R.string.toast_group_course_list_no_share_data);
            }
            dialogShare.dismiss();
        }

        @Override
        public void onQRCodeClick() {
            // The QR path shows no wait dialog because it stays inside this screen.
            if (getShareInfo() != null) {
                showShareQRCodeDialog();
            } else {
                ToastUtils.show(R.string.toast_group_course_list_no_share_data);
            }
            dialogShare.dismiss();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }
}
