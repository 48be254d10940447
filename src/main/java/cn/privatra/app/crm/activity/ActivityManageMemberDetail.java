/*
 * Shows the detail page of one member or prospect to a logged-in staff role: a header with the
 * person's info, a paged list of follow-up records under it, and a bottom fragment for posting new
 * records. The static redirect helpers pack roles and ids into the Intent. onCreate reads them
 * back, builds the views and picks the server path from the pair of source and target roles. Each
 * onResume reloads the first page, a load-more asks for the rows after those the adapter already
 * holds, and every response reaches the UI through the Handler. New screenshots are watched and
 * reported while this activity is on top, and extras collected from the header are returned to the
 * caller on finish.
 */
package cn.privatra.app.crm.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.observer.ScreenshotContentObserver;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterManageMemberTodo;
import cn.privatra.app.crm.fragment.FragmentManageMemberDetailBottom;
import cn.privatra.app.crm.model.ItemMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.view.DialogMemberDetailSmsTemplate;
import cn.privatra.app.crm.view.HeaderMemberDetail;
import cn.privatra.app.crm.view.ResizeRelativeLayout;
import cn.privatra.app.im.activity.ActivityIM;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 会员管理 - 会员详情页
 */
public class ActivityManageMemberDetail extends BaseActivity implements View.OnClickListener,
                                                                        AdapterManageMemberTodo.TodoStatusListener,
                                                                        ResizeRelativeLayout.OnResizeListener,
                                                                        HeaderMemberDetail.OnMemberDetailPostListener,
                                                                        FooterListView.OnLoadMoreListener,
                                                                        ScreenshotContentObserver.onScreenshotListener {

    private Activity        mActivity;
    /**
     * Result intent filled by postNeedForResultType and passed to setResult in finish, so the
     * caller gets every key/value the header posted, with later values replacing earlier ones
     * under the same key.
     */
    private Intent          mIntent = new Intent();

    private ItemUser.RoleType                   mSourceUserRole;  //当前登录用户的角色类型
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole; //目标会员角色类型
    /**
     * Member id for members and potential members, or the prospect id for a potential customer; it
     * is sent as vipUserId or potentialUserId and as vipId in screenshot reports.
     */
    private int             mUserId;
    /**
     * Sent as coacheId when the source role is Coach and as membershipId when it is Membership;
     * the Director role sends neither.
     */
    private int             mMemberShipOrCoachId;
    private int             mDirectorId;
    /**
     * Set in bindData from the role pair; it stays null if no branch there matches.
     */
    private String          mMemberDetailUrl;

    /**
     * -1 means nothing to restore. onRestoreInstanceState sets it, and refreshHeaderView uses it
     * once after the next successful refresh, then resets it to -1.
     */
    private long            mCallMemberStartTimeOnRestore = -1;

    private boolean         isFromChatActivity;
    /**
     * Non-null only when the launching helper passed a non-empty call duration; bindData then
     * posts a phone record at once.
     */
    private String          mCallToMemberDuration;

    private View                                layBack;

    private TitleView                           layTitle;
    private TextView                            tvTitleChat;

    private HeaderMemberDetail                  layHeader;

    private FragmentManageMemberDetailBottom    mFragmentBottom;

    private FooterListView                      lvMaintenanceRecord;
    private AdapterManageMemberTodo             mAdapter;

    private ScreenshotContentObserver           mScreenshotObserver;

    private DialogMemberDetailSmsTemplate       dialogSmsTemplate;
    private Dialog                              dialogWait;

    private RequestQueue    mQueue;

    /**
     * Replaced by every successful response, so after a load-more it holds only that page, not the
     * whole list.
     */
    private ItemMemberDetail    mItem;

    private View                layLineBelowFootLv;
    private ResizeRelativeLayout layObservedContentView;

    private static final String INTENT_USER_ID                 = "intent_user_id";
    private static final String INTENT_MEMBER_SHIP_OR_COACH_ID = "intent_member_ship_or_coach_id";
    private static final String INTENT_CALL_TIME_DURATION      = "intent_call_time_duration";
    private static final String INTENT_IS_FROM_CHAT_ACTIVITY = "intent_is_from_chat_activity";
    private static final String INTENT_TAG_SOURCE_USER_ROLE    = "intent_tag_source_user_role";
    private static final String INTENT_TAG_TARGET_USER_ROLE    = "intent_tag_target_user_role";
    private static final String INTENT_DIRECTOR_ID             = "intent_charge_id";

    //用于更新UI
    private static final int    MSG_REFRESH_UI = 100;

    private static final int    MSG_LOAD_MORE_DATA_SUCCESS = 102;
    private static final int    MSG_LOAD_MORE_DATA_FAIL    = 103;

    /**
     * Sentinel request code: with it the activity is started from the context with no result, and
     * the fragment argument is not used.
     */
    private static final int    REQUEST_CODE_UN_NEED_FOR_RESULT = -1;

    /**
     * Sent as the limit of every detail request and given to the footer list as its page size in
     * the director case.
     */
    private static final int DEFAULT_LOAD_MSG_COUNT = 20;       //获取轨迹列表的加载消息数

    /**
     * Built during activity construction on the main thread, so handleMessage runs on the UI
     * thread; the network callbacks and the screenshot observer hand their work to it.
     */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //刷新UI
                case MSG_REFRESH_UI:
                    refreshHeaderView();
                    break;
                //加载更多轨迹成功
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // Appends the new page. More is assumed when at least 10 rows came back: a
                    // page of 20 keeps the footer loading, a page of 7 ends it.
                    mAdapter.notifyMoreDataChange(mItem.records);
                    if (mItem.records != null)
                        lvMaintenanceRecord.setHasMore(mItem.records.size() >= 10);
                    break;
                //加载更多轨迹失败
                case MSG_LOAD_MORE_DATA_FAIL:
                    // Puts the footer into its error state; onClickFooter switches it back to
                    // loading when tapped.
                    lvMaintenanceRecord.setLoadError();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 普通跳转 - 入口
     *
     * @param context
     * @param currentLoginRole  当前登录状态，普通会籍、私教、总监
     * @param targetMemberRole  目标进入的会员详情页面
     * @param userId            会员用户id，如果为潜在客户，则是潜在用户id
     * @param memberShipId      会籍或私教id
     */
    public static void redirectToActivityByRole(Context context, ItemUser.RoleType currentLoginRole, ItemMemberListRelatedType.MemberRole targetMemberRole, int userId, int memberShipId) {
        // A null fragment is fine here because the sentinel request code sends the call down the
        // startActivity branch.
        redirectToMemberDetailActivity(null, context, currentLoginRole, targetMemberRole, userId, memberShipId, null, REQUEST_CODE_UN_NEED_FOR_RESULT, 0);
    }

    /**
     * 跳转 -- 用于拨打电话后的状态的保存
     *
     * @param fragment
     * @param context
     * @param directorId  总监id
     * @param callTimeDuration  通话时长
     */
    public static void redirectToActivityAfterTheCall(Fragment fragment, Context context, ItemUser.RoleType currentLoginRole, ItemMemberListRelatedType.MemberRole targetMemberRole, int userId, int memberShipId, String callTimeDuration, int requestIntentCode, int directorId) {
        // Started through the fragment for a result unless requestIntentCode is the -1 sentinel.
        redirectToMemberDetailActivity(fragment, context, currentLoginRole, targetMemberRole, userId, memberShipId, callTimeDuration, requestIntentCode, directorId);
    }

    /**
     * 跳转 -- 会员列表 点击进入详情跳转
     *
     * @param fragment
     * @param context
     * @param currentLoginRole
     * @param targetMemberRole
     * @param userId
     * @param memberShipId
     * @param requestCode
     * @param directorId
     */
    public static void redirectToActivityInMemberList(Fragment fragment, Context context, ItemUser.RoleType currentLoginRole, ItemMemberListRelatedType.MemberRole targetMemberRole, int userId, int memberShipId, int requestCode, int directorId) {
        redirectToMemberDetailActivity(fragment, context, currentLoginRole, targetMemberRole, userId, memberShipId, null, requestCode, directorId);
    }

    /**
     * Shared launcher: rejects the plain User role, writes all ids and roles as extras, and starts
     * either from the context or from the fragment for a result.
     */
    private static void redirectToMemberDetailActivity(Fragment fragment, Context context, ItemUser.RoleType currentLoginRole, ItemMemberListRelatedType.MemberRole targetMemberRole, int userId, int memberShipId, String callTimeDuration, int requestIntentCode, int directorId) {
        if (currentLoginRole == ItemUser.RoleType.User) {
            ToastUtils.show(R.string.toast_member_detail_wrong_user_type);
            return;
        }

        Intent intent = new Intent(context, ActivityManageMemberDetail.class);
        intent.putExtra(INTENT_USER_ID, userId);
        intent.putExtra(INTENT_DIRECTOR_ID, directorId);
        intent.putExtra(INTENT_TAG_SOURCE_USER_ROLE, currentLoginRole);
        intent.putExtra(INTENT_TAG_TARGET_USER_ROLE, targetMemberRole);
        intent.putExtra(INTENT_MEMBER_SHIP_OR_COACH_ID, memberShipId);
        // Records whether the launcher is the chat screen; bindData then hides the private-message
        // button.
        intent.putExtra(INTENT_IS_FROM_CHAT_ACTIVITY, context instanceof ActivityIM);
        // Only a non-empty duration is stored, so the extra reads back as null otherwise.
        if (!TextUtils.isEmpty(callTimeDuration))
            intent.putExtra(INTENT_CALL_TIME_DURATION, callTimeDuration);

        if (requestIntentCode == REQUEST_CODE_UN_NEED_FOR_RESULT) {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // The fragment must be non-null whenever a real request code is given.
            fragment.startActivityForResult(intent, requestIntentCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_member_detail);
        
        // Order matters: initVariable creates the queue and adapter, initView builds the header
        // and fragment, and bindData needs all of them.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * 当当前界面获取焦点时，刷新接口数据
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first after onCreate, reloads from offset 0; that response
        // also closes the wait dialog shown in bindData.
        loadMemberDetailDataFromServer(true);
        layHeader.checkIsPostMaintenanceRecord();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The call start time is saved under "callMemberTime" only when the header reports a call
        // state worth keeping.
        if (layHeader.isSaveCallMemberState()) {
            outState.putLong("callMemberTime", layHeader.getCallMemberStartTime());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The default of -1 matches the "nothing to restore" sentinel, so a bundle without the key
        // changes nothing.
        mCallMemberStartTimeOnRestore = savedInstanceState.getLong("callMemberTime", -1);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer and clears its listener so no screenshot callback reaches a
        // destroyed activity.
        if (mScreenshotObserver != null) {
            getContentResolver().unregisterContentObserver(mScreenshotObserver);
            mScreenshotObserver.setOnScreenshotListener(null);
            mScreenshotObserver = null;
        }

        if (mQueue != null) {
            // Stops the queue shared with the adapter, fragment and SMS dialog, so its queued
            // requests are not dispatched after destroy.
            mQueue.stop();
        }

        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        // One queue for the whole screen; the adapter, bottom fragment and SMS dialog get it, and
        // getRequestQueue exposes it.
        mQueue = Volley.newRequestQueue(mActivity);

        mSourceUserRole = (ItemUser.RoleType) getIntent().getSerializableExtra(INTENT_TAG_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getIntent().getSerializableExtra(INTENT_TAG_TARGET_USER_ROLE);
        // A missing id extra falls back to 0.
        mUserId = getIntent().getIntExtra(INTENT_USER_ID, 0);
        mMemberShipOrCoachId = getIntent().getIntExtra(INTENT_MEMBER_SHIP_OR_COACH_ID, 0);
        mDirectorId = getIntent().getIntExtra(INTENT_DIRECTOR_ID, 0);
        isFromChatActivity = getIntent().getBooleanExtra(INTENT_IS_FROM_CHAT_ACTIVITY, false);
        mCallToMemberDuration = getIntent().getStringExtra(INTENT_CALL_TIME_DURATION);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        mAdapter = new AdapterManageMemberTodo(mActivity, mQueue, mSourceUserRole, mTargetMemberRole, mMemberShipOrCoachId, ItemMemberListRelatedType.MemberTodoItemType.InMemberDetail, this);
    }

    private void initView() {

        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTitleChat = layTitle.addTextButton(false, getString(R.string.txt_member_detail_send_personal_message));

        layObservedContentView = (ResizeRelativeLayout) findViewById(R.id.lay_resize_content_view);
        layLineBelowFootLv = findViewById(R.id.view_line_below_of_content);

        // Footer paging is set up with this as the load-more listener only for a director viewing
        // all members.
        lvMaintenanceRecord = (FooterListView) findViewById(R.id.foot_lv_member_detail);
        //总监
        if (ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole))
            lvMaintenanceRecord.initVariable(DEFAULT_LOAD_MSG_COUNT, 5, this, null);

        //头部布局
        layHeader = new HeaderMemberDetail(mActivity);
        // The header is added before bindData calls setAdapter, which older ListView versions
        // require.
        lvMaintenanceRecord.addHeaderView(layHeader);

        ((LinearLayout.LayoutParams) ((LinearLayout)findViewById(R.id.lay_detail_root)).getLayoutParams()).topMargin = -getResources().getDimensionPixelOffset(R.dimen.v21_title_top_padding);

        // The bottom fragment is declared in the layout, so it exists after setContentView; it
        // gets the same roles, ids and queue as this screen.
        mFragmentBottom = (FragmentManageMemberDetailBottom) getSupportFragmentManager().findFragmentById(R.id.lay_member_detail_bottom);
        mFragmentBottom.setInitParams(mSourceUserRole, mTargetMemberRole, mUserId, mMemberShipOrCoachId, mDirectorId, mQueue);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layObservedContentView.setOnResizeListener(this);
        tvTitleChat.setOnClickListener(this);

        //检测截屏的监听
        mScreenshotObserver = new ScreenshotContentObserver(mActivity, mHandler);
    }

    private void bindData() {
        //根据不同的角色设置不同的界面 头部设置
        layHeader.bindDataByRole(mSourceUserRole, mTargetMemberRole, mUserId, mMemberShipOrCoachId, this);
        lvMaintenanceRecord.setAdapter(mAdapter);

        // The first matching role pair sets the title and the request path; the prospect branches
        // also hide the private-message button.
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            layTitle.setTitle(R.string.txt_member_detail_title_member);
            mMemberDetailUrl = "app/club/membership/maintain/get-vip-user-info-and-record";

        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            layTitle.setTitle(R.string.txt_member_detail_title_customer);
            mMemberDetailUrl = "app/club/membership/maintain/get-user-info-and-record";
            tvTitleChat.setVisibility(View.INVISIBLE);

        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            layTitle.setTitle(R.string.txt_member_detail_title_customer);
            mMemberDetailUrl = "app/club/membership/maintain/get-user-info-and-record";
            tvTitleChat.setVisibility(View.INVISIBLE);

        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole) || ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            layTitle.setTitle(R.string.txt_member_detail_title_student);
            mMemberDetailUrl = "app/club/coache/get-vip-user-info-and-record";

        } else if (ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole)) {
            layTitle.setTitle(R.string.txt_member_detail_title_member);
            mMemberDetailUrl = "app/club/charge/get-vip-user-info-and-record";
        }

        //在聊天页面进入不能显示私信按钮
        if (isFromChatActivity)
            tvTitleChat.setVisibility(View.INVISIBLE);

        //拨打电话的时长
        if (!TextUtils.isEmpty(mCallToMemberDuration))
            mFragmentBottom.postPhoneRecord(mCallToMemberDuration, (int) (System.currentTimeMillis() / 1000));

        // Dismissed by whichever callback answers the onResume load.
        dialogWait.show();

        //注册截屏的监听服务
        registerContentObserver();
    }

    private void registerContentObserver() {
        //检测对外部存储文件读取的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            performCodeWithPermission(new PermissionCallback() {
                @Override
                public void hasPermission() {

                }

                @Override
                public void noPermission() {
                    ToastUtils.show(R.string.toast_member_detail_screen_shot_report_refuse_read_file);
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (mScreenshotObserver != null) {
            // Watches the external images collection itself (descendants off) and routes its
            // screenshot callback to onScreenshot.
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mScreenshotObserver);
            mScreenshotObserver.setOnScreenshotListener(this);
        }
    }

    /**
     * Posts one request for the header data and a page of records. isRefresh true asks for the
     * first page and refreshes the header; false asks for the next page of the list.
     */
    public void loadMemberDetailDataFromServer(final boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        //普通会员用户id
        if ((mTargetMemberRole == ItemMemberListRelatedType.MemberRole.Member
                || mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialMember))
            params.put("vipUserId", String.valueOf(mUserId));

        //潜在客户用户id
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer)
            params.put("potentialUserId", String.valueOf(mUserId));

        //Coach  -- 身份
        if (mSourceUserRole == ItemUser.RoleType.Coach)
            params.put("coacheId", String.valueOf(mMemberShipOrCoachId));
        else if (mSourceUserRole == ItemUser.RoleType.Membership) {
            params.put("membershipId", String.valueOf(mMemberShipOrCoachId));
        }

        // Refresh starts at 0; a load-more starts at the adapter's row count, so with 20 rows
        // shown it sends start=20, limit=20.
        params.put("start", String.valueOf(isRefresh ? 0 : mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MSG_COUNT));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mMemberDetailUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onError(VolleyError error) {
                // The wait dialog is dismissed on every outcome, success or failure.
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_data_load_get_data_fail);

                //加载失败，而且是获取更多
                if (!isRefresh)
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
            }

            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();

                try {
                    final ItemResponseBase result = ItemResponseBase.parse(response);
                    // A cn of 0 is treated as success. Any other value shows the server message
                    // and leaves mItem and the list unchanged; a load-more footer shows the retry.
                    if (result.cn == 0) {
                        mItem = ItemMemberDetail.parseItem(mActivity, result.data);
                        // The UI work goes through the Handler: refresh rebuilds the header and
                        // list, load-more appends.
                        mHandler.sendEmptyMessage(isRefresh ? MSG_REFRESH_UI : MSG_LOAD_MORE_DATA_SUCCESS);

                        // The SMS dialog is built once, from the first successful refresh with a
                        // parsed item, and keeps that phone and name.
                        if (mItem != null && isRefresh && dialogSmsTemplate == null)
                            dialogSmsTemplate = new DialogMemberDetailSmsTemplate(mActivity, mQueue, mItem.phone, mItem.realName);

                    } else {
                        ToastUtils.show(result.message);
                        //加载失败，而且是获取更多
                        if (!isRefresh)
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                    }

                } catch (JSONException e) {
                    // A parse failure shows no toast; only a load-more reports it, through the
                    // footer error state.
                    e.printStackTrace();
                    //加载失败，而且是获取更多
                    if (!isRefresh)
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
        
    }

    /**
     * 截屏上报
     */
    private void sendScreenShotReport() {
        // Earlier reports still queued under this tag are cancelled, so quick screenshots in a row
        // do not pile up.
        final String TAG_CANCEL = "TagScreenShotReport";
        mQueue.cancelAll(TAG_CANCEL);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        // The type comes from the stored current role, not the intent role: Membership 1, Coach 2,
        // Director 3, and no type for any other role.
        if (SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Membership)
            params.put("type", "1");
        else if (SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Coach)
            params.put("type", "2");
        else if (SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Director)
            params.put("type", "3");

        //此0为固定值
        params.put("result", String.valueOf(0));
        // vipId carries mUserId even for a prospect; userType tells them apart, 0 for members and
        // potential members, 1 for potential customers.
        params.put("vipId", String.valueOf(mUserId));

        //普通会员
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.Member
                || mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialMember)
            params.put("userType", "0");

        //潜在客户
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer)
            params.put("userType", "1");

        // With no response listener, the result of the report is ignored.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/user/screenshotReport", params, null, TAG_CANCEL);
    }

    /**
     *  更新UI
     */
    private void refreshHeaderView() {
        // mItem is null when the response data did not parse into an item.
        if (mItem == null) return;

        layHeader.refreshMemberDetailHeaderInfo(mItem);

        // The restored call time is handed over only now, once fresh data is present, and only
        // once.
        if (mCallMemberStartTimeOnRestore != -1) {
            layHeader.checkIsPostMaintenanceRecordAfterRestore(mCallMemberStartTimeOnRestore);
            mCallMemberStartTimeOnRestore = -1;
        }

        //头部列表的分割线
        layLineBelowFootLv.setVisibility(View.GONE);

        if (mItem.records != null && mItem.records.size() > 0) {
            layLineBelowFootLv.setVisibility(View.VISIBLE);
            mAdapter.notifyDataChange(mItem.records);
            // Same rule as load-more: 10 or more rows means another page may exist.
            lvMaintenanceRecord.setHasMore(mItem.records.size() >= 10);
        }

        layHeader.setIsCoachMember(mItem.isCoachMember);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
            // The soft keyboard is closed after finish so it does not stay open over the previous
            // screen.
            ScreenUtils.closeSoftInput(mActivity);
        } else if (v == tvTitleChat) {
            // A userId of 0 in the parsed item means there is no chat account, so the chat screen
            // is not opened.
            if (mItem == null || mItem.userId == 0) {
                ToastUtils.show(R.string.txt_member_detail_not_app_user);
                return;
            }

            ActivityIM.redirectToActivity(mActivity, mItem.userId);
        }
    }

    @Override
    public void updateTodoStatusListener() {
        loadMemberDetailDataFromServer(true);
    }

    /**
     * 软键盘弹出回调 显示和隐藏 跟随时长监听View
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {
        // The first layout pass reports an old size of 0 by 0 and is ignored.
        if(oldw == 0 && oldh == 0)
            return;

        //高度变化时收起或展开跟进时长View
        if (h - oldh > 0)
            mFragmentBottom.unExpandTodoTimeView();
         else
            mFragmentBottom.expandTodoTimeView();
    }

    @Override
    public void finish() {
        // Every exit returns RESULT_OK, back button included, with the extras gathered in mIntent.
        setResult(Activity.RESULT_OK, mIntent);
        super.finish();
    }

    @Override
    public void postMaintenanceRecord(String content, ItemMemberListRelatedType.RecordProductType recordType) {
        // The record is posted by the bottom fragment, which holds the ids and queue from
        // setInitParams.
        mFragmentBottom.postPhoneOrMsgRecord(content, recordType);
    }

    @Override
    public void postNeedForResultType(String listenerKey, String listenerValue) {
        // Stored for the caller; a repeated key replaces the earlier value.
        mIntent.putExtra(listenerKey, listenerValue);
    }

    /**
     * 轨迹记录获取更多
     */
    @Override
    public void onLoadMore() {
        // Requests the page after the rows the adapter already holds.
        loadMemberDetailDataFromServer(false);
    }

    /**
     * 点击轨迹记录脚布局
     * @param currentFooterStatus
     */
    @Override
    public void onClickFooter(FooterListView.FooterStatus currentFooterStatus) {
        // Only moves the footer to loading when it is not already loading, so repeated taps do not
        // reset it.
        if (currentFooterStatus != FooterListView.FooterStatus.LOADING)
            lvMaintenanceRecord.setFooterLoading();
    }

    @Override
    public void onScreenshot() {
        //当当前Activity显示在栈顶的时候，上传截图时上传
        if (ActivitiesContainer.getInstance().getCurrentActivity() == this)
            sendScreenShotReport();
    }

    public void unShowMemberRecordTodoView() {
        mFragmentBottom.setTodoTimeViewStatus(false);
    }

    public void refreshMaintenanceRecord() {
        // Same as a resume reload: starts again from offset 0 and rebuilds the header.
        loadMemberDetailDataFromServer(true);
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Null until the first successful refresh builds the dialog.
     */
    public DialogMemberDetailSmsTemplate getSmsTemplateDialog() {
        return dialogSmsTemplate;
    }
}
