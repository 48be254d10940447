/*
 * Vertical view that draws two independent icon-and-title menus into the top and bottom containers
 * of its own layout, rebuilding each menu from scratch on every refresh call. Each row keeps its
 * ItemHomeUserMenu as a tag, and one shared click handler reads it back to open either the
 * exercise list or a web page for the item's URL.
 */
package cn.privatra.app.home.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityExerciseList;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.home.model.ItemHomeUserMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页-我的 菜单
 * 上半部分为用户菜单（服务器 "list"），下半部分为员工菜单（服务器 "workerInfo"），
 * 每项为 图标 + 标题，点击按类型打开页面，其余打开该项的链接。
 */
public class ViewHomeUserMenu extends LinearLayout implements View.OnClickListener {

    /**
     * 运动记录；其余类型打开 url
     */
    private static final String TYPE_EXERCISE = "exercise";

    private Context mContext;

    private LinearLayout layTopMenu;
    private LinearLayout layBottomMenu;

    /**
     * The items are copied into these lists, so later changes to the caller's list do not change
     * what is stored.
     */
    private List<ItemHomeUserMenu> mTopItems;
    private List<ItemHomeUserMenu> mBottomItems;

    public ViewHomeUserMenu(Context context) {
        this(context, null);
    }

    public ViewHomeUserMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewHomeUserMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        // All constructors chain to this one, so initView runs for code-created and XML-inflated
        // instances alike.
        super(context, attrs, defStyleAttr);
        mContext = context;
        mTopItems = new ArrayList<>();
        mBottomItems = new ArrayList<>();
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // Inflating with this view as root adds the layout's children directly into this
        // LinearLayout.
        inflate(mContext, R.layout.view_home_user_menu, this);
        layTopMenu = (LinearLayout) findViewById(R.id.lay_home_user_menu_top);
        layBottomMenu = (LinearLayout) findViewById(R.id.lay_home_user_menu_bottom);
    }

    /**
     * 用户菜单；列表为空时隐藏该部分
     */
    public void refreshTopMenu(List<ItemHomeUserMenu> items) {
        // A null list throws here; an empty list clears the menu and hides its container.
        mTopItems.clear();
        mTopItems.addAll(items);
        refreshMenu(layTopMenu, mTopItems);
    }

    /**
     * 员工菜单；列表为空时隐藏该部分
     */
    public void refreshBottomMenu(List<ItemHomeUserMenu> items) {
        mBottomItems.clear();
        mBottomItems.addAll(items);
        refreshMenu(layBottomMenu, mBottomItems);
    }

    @SuppressLint("InflateParams")
    private void refreshMenu(LinearLayout layMenu, List<ItemHomeUserMenu> items) {
        // Old rows are removed first so each refresh fully replaces the menu.
        layMenu.removeAllViews();
        layMenu.setVisibility(items.size() == 0 ? GONE : VISIBLE);

        for (ItemHomeUserMenu item : items) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_home_user_menu, null);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_home_user_menu_item);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_home_user_menu_item);

            ImageUtils.loadImage(mContext, item.image, ivIcon, 0);
            tvTitle.setText(item.title);

            // 点击时由 tag 找回对应的菜单项
            view.setTag(item);
            view.setOnClickListener(this);
            layMenu.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        ItemHomeUserMenu item = (ItemHomeUserMenu) v.getTag();
        // The type is checked before the URL, so an exercise item opens the exercise list even if
        // it also has a URL. A row without a tag does nothing.
        if (item != null && TYPE_EXERCISE.equals(item.type)) {
            ActivityExerciseList.redirectToActivity(mContext);
        } else if (item != null && !TextUtils.isEmpty(item.url)) {   // 没有链接的菜单项点击无反应
            ActivityWeb.redirectToActivity(mContext, item.url, item.title);
        }
    }
}
