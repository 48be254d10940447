/*
 * Shows one group course to a manager: a list header with the coach avatar, course-type icon,
 * title, duration, coach name, five info rows and labels, above a list of the members who booked
 * it. onCreate sets up fields, views and listeners in that order, then bindData attaches the
 * adapter and starts the first load. loadDataFromServer posts the course id, plus the coach id and
 * a Director-only "charge" type, and on success stores the parsed result in mItem. The result
 * reaches mHandler only as a message: the success message redraws the header and list, and the
 * failure message shows a toast; both stop the spinner. Tapping a member offers to dial a
 * potential customer's phone or opens that member's detail.
 */
package cn.privatra.app.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.order.adapter.AdapterGroupCourseDetailOrderedList;
import cn.privatra.app.order.model.ItemGroupCourse;
import cn.privatra.app.order.model.ItemGroupCourseLabel;
import cn.privatra.app.order.model.ItemGroupCourseManageDetail;
import cn.privatra.app.order.model.ItemGroupCourseOrderDetail;
import cn.privatra.app.order.model.ItemGroupCourseOrderedMember;
import cn.privatra.app.order.view.ViewGroupCourseLabel;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityGroupCourseManageDetail extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    //intent
    private static final String INTENT_COURSE_ID = "intent_course_id";
    /**
     * Extra keys written by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_COACH_ID = "intent_coach_id";
    //handle msg
    private static final int MSG_REFRESH_DATA_SUCCESS = 100;
    /**
     * Message codes sent by sendMsgDelay and handled only by mHandler.
     */
    private static final int MSG_REFRESH_DATA_FAIL = 101;

    private Activity mActivity;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // mItem was set by the response callback before this message was sent, so the
                    // header always reads the latest result.
                    refreshHeaderView();
                    mAdapter.notifyDateSetChange(mItem.orderedMembers);
                    checkIsEmpty();
                    break;

                case MSG_REFRESH_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                    checkIsEmpty();
                    break;
            }
        }
    };
    /**
     * Start time of the last pull-to-refresh. It stays 0 for the first load, so that load's
     * message is never delayed.
     */
    private long mRefreshTime;
    private RequestQueue mQueue;

    //parameter variable
    private String mCourseId;
    /**
     * 0 means no coach was given, and then the "coachId" parameter is left out.
     */
    private int mCoachId;

    //view object
    private View ivBack;
    private SwipeRefreshLayout swipe;
    private FooterListView lvOrdered;
    /**
     * Empty-state view kept inside the list header, so it stays visible while the list has no
     * rows.
     */
    private View layHeaderEmptyPage;
    private RoundedImageView ivCoachAvatar;
    private ImageView ivCourseType;
    private FlowLayout flLabels;
    private TextView tvCourseTitle;
    private TextView tvCourseLength;
    private TextView tvCoachName;
    private LinearLayout layCourseInfo;

    //data variable
    private ItemGroupCourseManageDetail mItem;
    private AdapterGroupCourseDetailOrderedList mAdapter;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a caller that is not an Activity start this screen.
     */
    public static void redirectToActivity(Context context, String courseId, int coachId) {
        Intent intent = new Intent(context, ActivityGroupCourseManageDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_COURSE_ID, courseId);
        intent.putExtra(INTENT_COACH_ID, coachId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_course_manage_detail);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the per-activity queue created in initVariable before the activity is torn down.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        // Each screen owns its own Volley queue, and onDestroy stops it.
        mQueue = Volley.newRequestQueue(mActivity);
        mCourseId = getIntent().getStringExtra(INTENT_COURSE_ID);
        mCoachId = getIntent().getIntExtra(INTENT_COACH_ID, 0);

        // The adapter starts empty and is attached to the list in bindData.
        mAdapter = new AdapterGroupCourseDetailOrderedList(mActivity);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_group_course_manage_detail);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvOrdered = (FooterListView) findViewById(R.id.lv_group_course_manage_detail);
        View headerView = View.inflate(mActivity, R.layout.header_group_course_manage_detail, null);
        // The header is added before bindData calls setAdapter, which older ListView versions
        // require.
        lvOrdered.addHeaderView(headerView);
        ivCoachAvatar = (RoundedImageView) headerView.findViewById(R.id.lay_group_course_detail_header_coach);
        ivCourseType = (ImageView) headerView.findViewById(R.id.iv_group_course_detail_header_course_type);
        flLabels = (FlowLayout) headerView.findViewById(R.id.fl_group_course_detail_header_labels);
        layHeaderEmptyPage = headerView.findViewById(R.id.lay_empty_page);
        tvCourseTitle = (TextView) headerView.findViewById(R.id.iv_group_course_detail_header_course_title);
        tvCourseLength = (TextView) headerView.findViewById(R.id.iv_group_course_detail_header_time_length);
        tvCoachName = (TextView) headerView.findViewById(R.id.iv_group_course_detail_header_coach_name);
        layCourseInfo = (LinearLayout) headerView.findViewById(R.id.lay_group_course_detail_header_course_info);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
        lvOrdered.setOnItemClickListener(this);
    }

    private void bindData() {
        lvOrdered.setAdapter(mAdapter);
        loadDataFromServer();
    }

    /* 从服务器加载数据 */
    private void loadDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The course id is always sent, even when the intent carried none.
        params.put("id", mCourseId);
        if (mCoachId != 0) {
            params.put("coachId", mCoachId + "");
        }

        // The "type=charge" parameter is added only when the stored current role is Director.
        if (SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Director) {
            params.put("type", "charge");
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/getNewSyllabusGroupOneInfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    final ItemResponseBase response = ItemResponseBase.parse(json);
                    // A cn of 0 means success. Any other value shows the server message and
                    // sends the failure message, which stops the spinner.
                    if (response.cn == 0) {
                        // A fresh object replaces mItem on every successful load, and the handler
                        // reads it when the message arrives.
                        mItem = ItemGroupCourseManageDetail.parseItem(response.data, mActivity);
                        sendMsgDelay(MSG_REFRESH_DATA_SUCCESS);
                    } else {
                        ToastUtils.show(response.message);
                        sendMsgDelay(MSG_REFRESH_DATA_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMsgDelay(MSG_REFRESH_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError e) {
                sendMsgDelay(MSG_REFRESH_DATA_FAIL);
            }
        });
    }

    //1，刷新课程详细详情数据，包括：教练头像、课程类型、课程标签、课程标题、课时长度、授课教练、课程信息
    private void refreshHeaderView() {
        //1，加载教练头像
        ImageUtils.loadImage(mActivity, mItem.coachAvatar, ivCoachAvatar, R.drawable.default_coach);

        //2，课程类型
        ItemGroupCourse.CourseType courseType = mItem.courseType;
        if (courseType == ItemGroupCourse.CourseType.GroupCourse) {
            ivCourseType.setImageResource(R.drawable.ic_group_course_type_group);
        } else if (courseType == ItemGroupCourse.CourseType.NormalCourse) {
            ivCourseType.setImageResource(R.drawable.ic_group_course_type_normal);

        }

        //3，课程简要信息
        tvCourseTitle.setText(mItem.title);

        //4，课时长度
        tvCourseLength.setText(mItem.duration);

        //5，授课教练
        tvCoachName.setText(mItem.coachName);

        //6，课程信息
        layCourseInfo.removeAllViews();
        // One row is built per name resource, and infoContent has exactly 5 entries, so the name
        // array must not hold more than 5 entries or the loop indexes past infoContent.
        int[] infoName = ItemGroupCourseOrderDetail.getDetailInfoNameRes();
        String[] infoContent = new String[5];
        infoContent[0] = mItem.startTime;
        infoContent[1] = mItem.coursePlace;
        // The status label from the enum's string resource is joined directly to the extra info
        // text with no separator.
        infoContent[2] = String.format("%s%s", getString(mItem.wholeStatus.statusRes), mItem.courseWholeStatusExtraInfo);
        infoContent[3] = mItem.orderPromptInfo;
        infoContent[4] = mItem.openPromptInfo;
        for (int i = 0; i < infoName.length; i++) {
            // The row is added to its parent before getLayoutParams is used, because a view's
            // layout params stay null until addView gives it defaults.
            LinearLayout lay = new LinearLayout(mActivity);
            layCourseInfo.addView(lay);
            lay.setOrientation(LinearLayout.HORIZONTAL);
            lay.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Each row is 40dp high with 12dp of horizontal padding, converted to pixels for the
            // current screen.
            lay.getLayoutParams().height = ScreenUtils.dip2px(mActivity, 40);
            int paddingX = ScreenUtils.dip2px(mActivity, 12);
            lay.setPadding(paddingX, 0, paddingX, 0);

            lay.setGravity(Gravity.CENTER_VERTICAL);
            TextView tvName = new TextView(mActivity);
            lay.addView(tvName);
            tvName.setTextColor(Color.parseColor("#b6b6b6"));
            tvName.setTextSize(14);
            tvName.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tvName.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tvName.setText(infoName[i]);

            TextView tvContent = new TextView(mActivity);
            lay.addView(tvContent);
            tvContent.setTextColor(Color.parseColor("#000000"));
            tvContent.setTextSize(14);
            String text = infoContent[i];
            // A field that is missing, blank or whitespace-only shows the "empty info"
            // placeholder.
            if (text == null || TextUtils.isEmpty(text.trim())) {
                text = getString(R.string.txt_data_loaded_empty_info);
            }
            tvContent.setText(text);
            tvContent.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tvContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((LinearLayout.LayoutParams) tvContent.getLayoutParams()).leftMargin = ScreenUtils.dip2px(mActivity, 5);

            // A 1-pixel gray divider follows every info row, including the last one.
            View view = new View(mActivity);
            layCourseInfo.addView(view);
            view.setBackgroundColor(Color.parseColor("#e7e7e7"));
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.getLayoutParams().height = 1;
        }

        //7，课程标签
        flLabels.removeAllViews();
        List<ItemGroupCourseLabel> labels = mItem.labels;
        if (labels == null || labels.size() == 0) {
            // With no labels the flow layout is hidden entirely, not just left empty.
            flLabels.setVisibility(View.GONE);
        } else {
            flLabels.setVisibility(View.VISIBLE);
            for (int i = 0; i < labels.size(); i++) {
                ViewGroupCourseLabel label = new ViewGroupCourseLabel(mActivity);
                flLabels.addView(label);
                label.setLabelContent(labels.get(i).name);
            }
        }
    }

    /* 检查列表是否为空 */
    private void checkIsEmpty() {
        // When the adapter has no rows, the empty page appears and the dividers drop to 0 height
        // so no stray lines show under the header.
        layHeaderEmptyPage.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        if (mAdapter.getCount() == 0) {
            lvOrdered.setDividerHeight(0);
        } else {
            lvOrdered.setDividerHeight(1);
        }
    }

    /* 延迟发送消息，刷新动画至少显示1500毫秒 */
    private void sendMsgDelay(int msg) {
        // This keeps the refresh spinner up for at least 1500 ms. If a pull starts at time t and
        // the reply arrives at t+400, the message is delayed 1100 ms; if it arrives at t+2000, the
        // message is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // The time is recorded before the request so that sendMsgDelay measures from the moment of
        // the pull.
        mRefreshTime = System.currentTimeMillis();
        loadDataFromServer();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view, which has no adapter item.
        if (position == 0) return; // 点击头部
        if (lvOrdered.getHeaderViewsCount() != 0) {
            // Converts a list position to an adapter index, assuming exactly one header. For
            // example, list position 3 maps to adapter item 2.
            position--;
        }
        final ItemGroupCourseOrderedMember item = mAdapter.getItem(position);

        // A potential customer with id 0 has no member record to open, so the only action offered
        // is calling their phone.
        if (item.memberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer && item.id == 0) {
            final String phone = item.phone;
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(R.string.toast_group_course_manage_detail_potential_no_phone);
            } else {
                DialogUtils.createConfirmDialogWithTitle(mActivity,
                        getString(R.string.txt_group_course_manage_detail_potential_dialog_title),
                        getString(R.string.txt_group_course_manage_detail_potential_dialog_content),
                        getString(R.string.cancel),
                        getString(R.string.txt_group_course_manage_detail_potential_dialog_confirm),
                        new DialogUtils.OnDialogButtonClickListener() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent();
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call itself.
                                intent.setAction(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + phone));
                                startActivity(intent);
                            }

                            @Override
                            public void onCancel() {
                            }
                        }).show();
            }
        } else {
            // Every other member opens member detail as seen by a Coach, using the coach id from
            // the loaded course.
            ActivityManageMemberDetail.redirectToActivityByRole(mActivity, ItemUser.RoleType.Coach, item.memberRole, item.id, mItem.coachId);
        }
    }
}
