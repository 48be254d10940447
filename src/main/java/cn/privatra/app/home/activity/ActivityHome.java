/*
 * Hosts the four home pages as fragments that are created on first use, added once under a tag and
 * then shown or hidden, with HomeTabView driving the switch. At creation it logs in to IM and
 * push, opens the default page, and fetches user info, message-center unread data and the entry
 * ad. The activity holds the shared user copy and club id; onResume and the fragments call back
 * into it to refresh pages when the club or user data changes. Tab badges are rebuilt from role
 * unread counts and from IM plus message-center unread counts.
 */
package cn.privatra.app.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.util.VersionUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.home.fragment.FragmentHomeClub;
import cn.privatra.app.home.fragment.FragmentHomeMain;
import cn.privatra.app.home.fragment.FragmentHomeMessage;
import cn.privatra.app.home.fragment.FragmentHomeUser;
import cn.privatra.app.home.model.ItemEntryAd;
import cn.privatra.app.home.view.HomeTabView;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.utils.IMUtils;
import cn.privatra.app.order.service.ServiceGroupCourseRemind;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.beetle.im.IMMessage;
import com.beetle.im.IMService;
import com.beetle.im.PeerMessageObserver;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONObject;

/**
 * 首页：登录后的主界面
 * <p>
 * 底部 HomeTabView 切换四个页面：0 首页、1 俱乐部、2 消息、3 我的。
 * 本页面在创建时登录 IM 与推送，并负责用户信息、角色未读数与消息未读数的刷新。
 */
public class ActivityHome extends BaseActivity implements HomeTabView.OnTabClickListener {

    public static final int PAGE_MAIN = 0;
    public static final int PAGE_CLUB = 1;
    public static final int PAGE_MESSAGE = 2;
    public static final int PAGE_USER = 3;
    private static final int PAGE_COUNT = 4;

    /**
     * Prefix plus page index, e.g. home_page_2 for messages; initVariable uses the same tags to
     * find pages restored after recreation.
     */
    private static final String FRAGMENT_TAG_PREFIX = "home_page_";

    /**
     * 消息中心（通知、圈子评论、点赞）的未读信息
     */
    private static final String URL_MESSAGE_CENTER = "app/users/get-message-center";
    /**
     * 启动广告（图片、链接与有效期），下次启动时由 ActivityEntry 显示
     */
    private static final String URL_ENTRY_AD = "app/index/get-ad";

    private Activity mActivity;
    private RequestQueue mQueue;

    private HomeTabView layTab;

    private FragmentManager mFragmentManager;
    private Fragment[] mFragments;
    private int mCurrentIndex = -1;

    private ItemUser mUser;
    /**
     * 页面显示数据所属的俱乐部，与 SPUtils 中的俱乐部不同时说明俱乐部已切换
     */
    private int mClubId;

    private int mIMUnreadCount;         // IM 未读消息数
    private int mMessageCenterUnread;   // 通知、圈子评论与点赞的未读数
    private JSONObject mMessageCenterData;  // 最近一次获取的消息中心数据，消息页面创建时读取

    /**
     * Bound to the UI thread that creates the activity; PeerMessagesObserver posts refreshes here
     * and onDestroy clears it.
     */
    private Handler mHandler = new Handler();
    private PeerMessagesObserver mPeerMessagesObserver;

    /**
     * 打开首页；首页已在栈中时回到首页
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this);
        setContentView(R.layout.activity_home);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every return: IM unread is reread from the local database, and a club
        // switched on another screen triggers the reloads.
        refreshIMUnreadCount();
        checkDataChanged();
    }

    @Override
    protected void onDestroy() {
        // Removing the observer and pending posts first keeps an IM message arriving during
        // teardown from refreshing a destroyed activity.
        IMService.getInstance().removePeerObserver(mPeerMessagesObserver);
        mHandler.removeCallbacksAndMessages(null);
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragmentManager = getSupportFragmentManager();
        mFragments = new Fragment[PAGE_COUNT];
        // 重建时 FragmentManager 已恢复了页面，按 tag 找回，避免重复添加
        for (int i = 0; i < PAGE_COUNT; i++) {
            // Null for pages not yet created; switchToPosition creates those lazily.
            mFragments[i] = mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PREFIX + i);
        }

        mUser = SPUtils.getInstance().getCurrentUser();
        mClubId = SPUtils.getInstance().getCurrentClubId();
        mPeerMessagesObserver = new PeerMessagesObserver();
    }

    private void initView() {
        layTab = (HomeTabView) findViewById(R.id.lay_home_tab);
    }

    private void initListener() {
        layTab.setTabClickListener(this);
        IMService.getInstance().addPeerObserver(mPeerMessagesObserver);
    }

    private void bindData() {
        registerIM();
        // 按用户绑定推送账号，服务器按用户推送
        XGPushManager.registerPush(App.getInstance(), String.valueOf(mUser.id));

        // The saved preference to open on the club page overrides the configured default page.
        int defaultPage = SPUtils.getInstance().getHomeDefaultShowClubPage() ? PAGE_CLUB : Constant.HOME_DEFAULT_PAGE_INDEX;
        switchToPosition(defaultPage);

        getUserDataFromServer();
        getMomentsUnreadCountFromServer();
        getEntryAdFromServer();
        // 已约团课的上课提醒
        ServiceGroupCourseRemind.startRemindService(mActivity);

        // 启动时的静默检查，每天最多提示一次
        VersionUtils.checkVersion(mActivity, false);
    }

    /**
     * 用保存的 IM 账号登录 IM 服务；没有 token 时不登录
     */
    private void registerIM() {
        if (TextUtils.isEmpty(mUser.imToken) || mUser.id == 0) {
            return;
        }
        IMUtils.getInstance().register(mUser.imToken, mUser.imHost, mUser.imPort, mUser.id);
    }

    /**
     * Shared with the fragments; its requests stop with it in onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * 当前用户（内存中的副本，角色未读数由俱乐部页面更新）
     */
    public ItemUser getCurrentUser() {
        return mUser;
    }

    /**
     * 切换到指定页面，超出范围的序号不处理
     */
    public void switchToPosition(int position) {
        if (position < 0 || position >= PAGE_COUNT) {
            return;
        }
        // A page is added once; later switches only change visibility, so its state survives tab
        // changes.
        if (mFragments[position] == null) {
            mFragments[position] = createFragment(position);
            // The add is committed in its own transaction before the show/hide one; both are
            // queued in order, so the show finds the fragment already added.
            mFragmentManager.beginTransaction()
                    .add(R.id.lay_home_content, mFragments[position], FRAGMENT_TAG_PREFIX + position)
                    .commitAllowingStateLoss();
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (mFragments[i] == null) {
                continue;
            }
            if (i == position) {
                transaction.show(mFragments[i]);
            } else if (!mFragments[i].isHidden()) {
                transaction.hide(mFragments[i]);
            }
        }
        // commitAllowingStateLoss lets a switch after onSaveInstanceState go through instead of
        // throwing, at the cost of that change not being in the saved state.
        transaction.commitAllowingStateLoss();

        mCurrentIndex = position;
        layTab.setCheckedTab(position);
        refreshStatusBar(position);
    }

    private Fragment createFragment(int position) {
        switch (position) {
            case PAGE_CLUB:
                return new FragmentHomeClub();
            case PAGE_MESSAGE:
                return new FragmentHomeMessage();
            case PAGE_USER:
                return new FragmentHomeUser();
            case PAGE_MAIN:
            // Any other index falls back to the main page, though switchToPosition already rejects
            // out-of-range values.
            default:
                return new FragmentHomeMain();
        }
    }

    /**
     * Constant.HOME_STATUS_BAR_DARK_INDEX 中的页面顶部为深色，状态栏用白色图标，其余页面用深色图标
     */
    private void refreshStatusBar(int position) {
        boolean isDark = false;
        // Linear scan of the configured dark pages; any position not listed keeps dark icons.
        for (int index : Constant.HOME_STATUS_BAR_DARK_INDEX) {
            if (index == position) {
                isDark = true;
                break;
            }
        }
        StatusBarUtils.setStatusBarIconColor(mActivity, isDark);
    }

    /**
     * 让指定页面重新加载数据；页面还没创建时不处理（创建时会自行加载）
     */
    public void refreshFragment(int index) {
        if (index < 0 || index >= PAGE_COUNT || mFragments[index] == null) {
            return;
        }
        switch (index) {
            case PAGE_MAIN:
                ((FragmentHomeMain) mFragments[index]).refreshData();
                break;
            case PAGE_CLUB:
                ((FragmentHomeClub) mFragments[index]).refreshData();
                break;
            case PAGE_MESSAGE:
                // The message page also needs fresh message-center counts, so they are refetched
                // along with its conversations.
                getMomentsUnreadCountFromServer();
                ((FragmentHomeMessage) mFragments[index]).refreshConversations();
                break;
            case PAGE_USER:
                // The user page is refreshed indirectly: the fetched user reaches it through
                // onUserDataChanged.
                getUserDataFromServer();
                break;
        }
    }

    /**
     * 俱乐部改变（加入、切换分店等）后重新加载与俱乐部相关的页面和用户信息
     */
    public void checkDataChanged() {
        int clubId = SPUtils.getInstance().getCurrentClubId();
        // Compared with the SPUtils value on every onResume, so a switch made elsewhere is picked
        // up once and then remembered in mClubId.
        if (clubId == mClubId) {
            return;
        }
        mClubId = clubId;
        // mUser is updated at once so pages reloading now see the new club before the user fetch
        // returns.
        mUser.clubId = clubId;
        refreshFragment(PAGE_MAIN);
        refreshFragment(PAGE_CLUB);
        getUserDataFromServer();
        getMomentsUnreadCountFromServer();
    }

    /**
     * 从服务器获取用户信息并保存，刷新角色、俱乐部和“我的”页面
     */
    public void getUserDataFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/info", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        // A non-zero cn or a parse error is only logged; the stored user stays as
                        // it was.
                        onUserDataChanged(ItemUser.parseItem(base.data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * 缓存启动广告的返回，ActivityEntry 在下次启动时读取
     */
    private void getEntryAdFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + URL_ENTRY_AD, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (ItemResponseBase.parse(response).cn == 0) {
                        // The whole raw response string is cached under the key, envelope
                        // included, and only when cn is 0, so a failed call keeps the previous ad.
                        DBCacheUtils.saveData(ItemEntryAd.DB_CACHE_KEY, response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    private void onUserDataChanged(ItemUser user) {
        // 用户信息接口不一定带 IM 账号，没有时沿用已保存的，避免保存后丢失
        if (TextUtils.isEmpty(user.imToken)) {
            user.imToken = mUser.imToken;
            user.imHost = mUser.imHost;
            user.imPort = mUser.imPort;
        }
        // Computed after the fallback, so a reply without an IM account counts as unchanged and
        // does not log in again.
        boolean imChanged = !TextUtils.equals(user.imToken, mUser.imToken)
                || !TextUtils.equals(user.imHost, mUser.imHost)
                || user.imPort != mUser.imPort;

        SPUtils.getInstance().saveCurrentUser(user);
        // mUser must be replaced before registerIM, which reads the account from mUser.
        mUser = user;

        if (imChanged) {
            registerIM();
        }

        // 已选的角色不再属于该用户时回到普通用户
        boolean hasCurrentRole = false;
        ItemUser.RoleType currentRole = SPUtils.getInstance().getCurrentRole();
        // Example: if the saved role is missing from the returned roles, or the list is empty, the
        // choice is reset to User.
        for (ItemClubRole role : mUser.roles) {
            if (role.role == currentRole) {
                hasCurrentRole = true;
                break;
            }
        }
        if (!hasCurrentRole) {
            SPUtils.getInstance().setCurrentRole(ItemUser.RoleType.User);
        }

        if (mFragments[PAGE_CLUB] != null) {
            ((FragmentHomeClub) mFragments[PAGE_CLUB]).refreshRoles();
        }
        if (mFragments[PAGE_USER] != null) {
            ((FragmentHomeUser) mFragments[PAGE_USER]).refreshUserInfo(mUser);
        }
        // Runs after the role reset so the club tabs are redrawn against the corrected role.
        refreshRoleUnreadStatus();

        // A club change reported by the server reloads the two club-dependent pages and becomes
        // the new reference club.
        if (mUser.clubId != mClubId) {
            mClubId = mUser.clubId;
            refreshFragment(PAGE_MAIN);
            refreshFragment(PAGE_CLUB);
        }
    }

    /**
     * 俱乐部底部标签显示所有角色未读数之和，同时刷新俱乐部页面的角色标签
     */
    public void refreshRoleUnreadStatus() {
        int count = 0;
        for (ItemClubRole role : mUser.roles) {
            // Example: roles with 2 and 3 unread give a club badge of 5.
            count += role.unreadCount;
        }
        layTab.setClubUnreadCount(count);

        if (mFragments[PAGE_CLUB] != null) {
            ((FragmentHomeClub) mFragments[PAGE_CLUB]).refreshRoleTabs();
        }
    }

    /**
     * 会籍定位服务开启或关闭后刷新俱乐部页面的定位标志
     */
    public void refreshMembershipLocation() {
        if (mFragments[PAGE_CLUB] != null) {
            ((FragmentHomeClub) mFragments[PAGE_CLUB]).refreshMembershipLocation();
        }
    }

    /**
     * 获取圈子评论、点赞与通知的未读数（收到相关推送时也会调用），并交给消息页面显示
     */
    public void getMomentsUnreadCountFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + URL_MESSAGE_CENTER, VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        onMessageCenterDataChanged(base.data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    private void onMessageCenterDataChanged(JSONObject data) throws Exception {
        mMessageCenterData = data;
        // If counting throws, the caller logs it; mMessageCenterData is already replaced but the
        // old count and badge stay.
        mMessageCenterUnread = FragmentHomeMessage.getUnreadCount(data);
        refreshMessageUnreadCount();

        if (mFragments[PAGE_MESSAGE] != null) {
            ((FragmentHomeMessage) mFragments[PAGE_MESSAGE]).setMessageCenterData(data);
        }
    }

    /**
     * 最近一次获取的消息中心数据，还没有获取到时为 null
     */
    public JSONObject getMessageCenterData() {
        return mMessageCenterData;
    }

    /**
     * 读取本地 IM 未读数，并刷新消息页面的会话列表
     */
    private void refreshIMUnreadCount() {
        // Read from the local IM database, so it counts only stored messages; PeerMessagesObserver
        // times its call for that.
        mIMUnreadCount = IMDBUtils.getInstance().getUnreadMessagesCount();
        refreshMessageUnreadCount();

        if (mFragments[PAGE_MESSAGE] != null) {
            ((FragmentHomeMessage) mFragments[PAGE_MESSAGE]).refreshConversations();
        }
    }

    private void refreshMessageUnreadCount() {
        // Example: 4 unread IM messages and 3 message-center items show 7 on the message tab.
        layTab.setMsgUnreadCount(mIMUnreadCount + mMessageCenterUnread);
    }

    @Override
    public void onTabClick(int position) {
        switchToPosition(position);
    }

    /**
     * 收到新的 IM 消息时刷新未读数。消息由 PeerMessageHandler 提交到数据库的队列后才通知观察者，
     * 所以这里也提交到同一个主线程队列，等消息写入后再读取。
     */
    private class PeerMessagesObserver implements PeerMessageObserver {

        private Runnable mRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshIMUnreadCount();
            }
        };

        @Override
        public void onPeerMessage(IMMessage msg) {
            // Removing before posting coalesces a burst: several messages arriving before the
            // runnable runs cause one refresh.
            mHandler.removeCallbacks(mRefreshRunnable);
            mHandler.post(mRefreshRunnable);
        }

        @Override
        public void onPeerMessageACK(String uuid) {
        }

        @Override
        public void onPeerMessageFailure(String uuid) {
        }
    }
}
