/*
 * Builds the four-tab bottom bar for the home screen: main, club, messages and mine. The index 0
 * to 3 is the same across the tab views, icons, titles and both drawable arrays. A click only
 * reports the tapped index to the listener; the highlight changes only when the caller calls
 * setCheckedTab. The club and message tabs each have an unread badge plus a mirror badge that gets
 * the same count but stays invisible. A marker is shown when preferences point to the development
 * server.
 */
package cn.privatra.app.home.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.view.BadgeView;

/**
 * 首页底部控制栏
 */
public class HomeTabView extends LinearLayout implements View.OnClickListener {

    /**
     * Comes from getContext(); it is used to inflate the tab layout.
     */
    private Context mContext;

    //视图
    private View[] tabs;
    /**
     * Icons for each tab, in tab-index order.
     */
    private ImageView[] imageBgs;
    /**
     * Labels for each tab, in tab-index order.
     */
    private TextView[] titles;
    //俱乐部未读消息视图
    private BadgeView tvClubUnread;
    /**
     * The mirror badge receives the same count but is kept INVISIBLE, so it still takes its layout
     * space without being drawn.
     */
    private BadgeView tvClubUnreadMirror;
    //聊天未读消息视图
    private BadgeView tvMsgUnread;
    /**
     * The message tab's mirror badge, handled the same way as the club mirror.
     */
    private BadgeView tvMsgUnreadMirror;

    //当前选中位置
    private int mCurrentPosition = -1;
    //选中与普通的字体颜色
    private int mCheckedTextColor;
    /**
     * Grey used for the labels of unselected tabs.
     */
    private int mNormalTextColor;
    //回调接口
    private OnTabClickListener mListener;
    // 四个选中时的图片
    private int[] homeTabImageResourcesSelected = {
            R.drawable.ic_home_tab_main_selected,
            R.drawable.ic_home_tab_club_selected,
            R.drawable.ic_home_tab_messages_selected,
            R.drawable.ic_home_tab_mine_selected
    };
    // 四个未选中时的图片
    private int[] homeTabImageResources = {
            R.drawable.ic_home_tab_main,
            R.drawable.ic_home_tab_club,
            R.drawable.ic_home_tab_messages,
            R.drawable.ic_home_tab_mine
    };

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public HomeTabView(Context context) {
        // Delegates with no attributes.
        this(context, null);
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param attrs   属性
     */
    public HomeTabView(Context context, AttributeSet attrs) {
        // Delegates with a default style attribute of 0.
        this(context, attrs, 0);
    }

    /**
     * 构造函数
     *
     * @param context      上下文
     * @param attrs        属性
     * @param defStyleAttr 默认风格
     */
    public HomeTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The order matters: initView fills the tabs array that initListener iterates.
        initVariable();
        initView();
        initListener();
    }

    private void initVariable() {
        mContext = getContext();
        //设置字体颜色
        mCheckedTextColor = Constant.BASE_COLOR_1;
        // The checked colour is shared from Constant, while the normal colour is a fixed grey.
        mNormalTextColor = Color.parseColor("#8a8a8a");
    }

    private void initView() {
        // With a null root, the root's own XML layout params are ignored, so it is added with full
        // width and wrapped height.
        View root = LayoutInflater.from(mContext).inflate(R.layout.view_home_tab, null);
        addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //初始化视图
        tabs = new View[]{
                root.findViewById(R.id.lay_home_tab_main),
                root.findViewById(R.id.lay_home_tab_club),
                root.findViewById(R.id.lay_home_tab_message),
                root.findViewById(R.id.lay_home_tab_user)
        };
        imageBgs = new ImageView[]{
                (ImageView) root.findViewById(R.id.iv_home_tab_main),
                (ImageView) root.findViewById(R.id.iv_home_tab_club),
                (ImageView) root.findViewById(R.id.iv_home_tab_message),
                (ImageView) root.findViewById(R.id.iv_home_tab_user)
        };
        titles = new TextView[]{
                (TextView) root.findViewById(R.id.tv_home_tab_main),
                (TextView) root.findViewById(R.id.tv_home_tab_club),
                (TextView) root.findViewById(R.id.tv_home_tab_message),
                (TextView) root.findViewById(R.id.tv_home_tab_user)
        };
        tvClubUnread = (BadgeView) root.findViewById(R.id.tv_home_tab_club_unread);
        tvClubUnreadMirror = (BadgeView) root.findViewById(R.id.tv_home_tab_club_unread_mirror);

        tvMsgUnread = (BadgeView) root.findViewById(R.id.tv_home_tab_message_unread);

        tvMsgUnreadMirror = (BadgeView) root.findViewById(R.id.tv_home_tab_message_unread_mirror);

        // The development-server marker is shown or hidden once, at construction, from the stored
        // flag.
        if (SPUtils.getInstance().getIsDevServer()) {
            //内测服务器感叹号标志
            root.findViewById(R.id.tv_home_tab_dev).setVisibility(VISIBLE);
        } else {
            //内测服务器感叹号标志
            root.findViewById(R.id.tv_home_tab_dev).setVisibility(GONE);
        }
    }

    private void initListener() {
        // Each tab's tag is its index 0 to 3, which onClick passes to the listener.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(this);
        }
    }

    /**
     * 添加监听
     */
    public void setTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }

    /**
     * 设置当前选中项
     */
    public void setCheckedTab(int position) {
        //设置選中与未选中的图标与文字颜色
        for (int i = 0; i < 4; i++) {
            // The loop runs over exactly four tabs. A position outside 0 to 3, such as -1, leaves
            // every tab unselected and is still stored.
            if (i == position) {
                imageBgs[i].setImageResource(homeTabImageResourcesSelected[i]);
                titles[i].setTextColor(mCheckedTextColor);
            } else {
                imageBgs[i].setImageResource(homeTabImageResources[i]);
                titles[i].setTextColor(mNormalTextColor);
            }
        }

        // Whatever position was passed is stored unchanged.
        mCurrentPosition = position;
    }

    /**
     * Returns -1 until setCheckedTab has been called.
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * 设置俱乐部未读消息数量
     *
     * @param count 数量
     */
    public void setClubUnreadCount(int count) {
        // The visible badge handles the count itself; the mirror gets the same value.
        tvClubUnread.setCount(count);
        tvClubUnreadMirror.setCount(count);
        // The mirror is forced invisible after each update, so setting its count never reveals it.
        tvClubUnreadMirror.setVisibility(INVISIBLE);
    }

    /**
     * 设置聊天未读消息数量
     *
     * @param count 数量
     */
    public void setMsgUnreadCount(int count) {
        // Same pattern as the club badges, applied to the message tab.
        tvMsgUnread.setCount(count);
        tvMsgUnreadMirror.setCount(count);
        tvMsgUnreadMirror.setVisibility(INVISIBLE);
    }

    ////////////////////////////////////////////////////////////////////////////
    //监听相应方法区
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // The tag holds the tab index set in initListener.
        int id = (int) v.getTag();

        // Without a listener, clicks are ignored; nothing here changes the highlighted tab.
        if (mListener != null) {
            mListener.onTabClick(id);
        }
    }

    /**
     * Receives the index 0 to 3 of the tapped tab.
     */
    public interface OnTabClickListener {
        /**
         * 点击回调
         *
         * @param position 位置
         */
        void onTabClick(int position);
    }
}
