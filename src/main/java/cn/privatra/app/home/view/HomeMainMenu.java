/*
 * Lays out home-screen menu tiles in a FlowLayout, each tile about a quarter of the screen wide.
 * bindData copies the list, rebuilds the tiles for up to the first eight items, and hides the
 * whole view when the list is empty. Each tile stores its list index as its tag. One shared
 * listener reads that index back and opens a screen chosen by the item's type string, taking extra
 * arguments from the item's JSON data.
 */
package cn.privatra.app.home.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityClubActivityList;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.gym.activity.ActivityGymMain;
import cn.privatra.app.home.model.ItemHomeMainMenu;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.plan.activity.ActivityActionFilter;
import cn.privatra.app.plan.activity.ActivityMakePlanList;
import cn.privatra.app.plan.activity.ActivityMyPlan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 首页 主导航
 */

public class HomeMainMenu extends FlowLayout {

    ////////////////////////////////////////////////////////////////////////////
    //公共变量区
    ////////////////////////////////////////////////////////////////////////////
    //数据
    private List<ItemHomeMainMenu> mItems;

    /**
     * Comes from getContext(); it is used for inflation, image loading and starting screens.
     */
    private Context mContext;

    /**
     * One listener instance serves every tile and tells tiles apart by their tag.
     */
    private OnMenuItemClickListener mListener;

    //没个item的宽度
    private int mItemWidth;

    ////////////////////////////////////////////////////////////////////////////
    //方法区
    ////////////////////////////////////////////////////////////////////////////

    public HomeMainMenu(Context context) {
        this(context, null);
    }

    public HomeMainMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeMainMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
    }

    /**
     * The tile width is (screen width - 8 dp) / 4; for example, a 1080 px screen at density 3
     * gives (1080 - 24) / 4 = 264 px.
     */
    private void initVariable() {
        mContext = getContext();
        mListener = new OnMenuItemClickListener();
        mItems = new ArrayList<>();

        //每行4个菜单
        mItemWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 8)) / 4;
    }

    /**
     * 绑定主菜单数据
     *
     * @param items 数据
     */
    public void bindData(List<ItemHomeMainMenu> items) {
        // The items are copied into this view's own list, which the click listener indexes later;
        // a null argument would throw here.
        mItems.clear();
        mItems.addAll(items);

        //清除当前子View
        this.removeAllViews();

        // An empty list hides the menu entirely instead of leaving an empty area.
        if (mItems.size() == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            //最多显示8个菜单
            for (int i = 0; i < Math.min(mItems.size(), 8); i++) {
                // This calls the private addView(ItemHomeMainMenu, int) overload, not
                // ViewGroup.addView(View, int). Items after the eighth stay in mItems but get no
                // tile.
                addView(mItems.get(i), i);
            }
        }
    }

    //添加视图
    @SuppressLint("InflateParams")
    private void addView(ItemHomeMainMenu item, int position) {
        //创建视图
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_home_main_menu, null);
        //添加
        this.addView(view);

        //设置宽度，每个item约占屏幕1/4
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The view is inflated with a null parent, so it has no layout params until this.addView
        // assigns defaults. That is why the width is set only after the view is added.
        layoutParams.width = mItemWidth;
        //视图
        ImageView iv = (ImageView) view.findViewById(R.id.iv_home_main_menu_item);
        TextView tv = (TextView) view.findViewById(R.id.tv_home_main_menu_item);
        //赋值
        ImageUtils.loadImage(mContext, item.image, iv, 0);
        tv.setText(item.title);

        //点击监听
        view.setTag(position);
        // The tag stores the index into mItems that the click listener reads back.
        view.setOnClickListener(mListener);
    }

    ////////////////////////////////////////////////////////////////////////////
    //内部类
    ////////////////////////////////////////////////////////////////////////////

    private class OnMenuItemClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag was stored as an int, so it is unboxed here.
            int position = (int) v.getTag();

            // The index is valid because the tiles were rebuilt from this same list after it was
            // cleared.
            ItemHomeMainMenu item = mItems.get(position);

            try {
                // Types are matched by exact string; an unrecognised type makes the tap do
                // nothing.
                if ("activity".equals(item.type)) {//俱乐部活动
                    ActivityClubActivityList.redirectToActivity(mContext, item.title);
                } else if ("myPlan".equals(item.type)) {//课程表
                    ActivityMyPlan.redirectToActivity(mContext);
                } else if ("makePlan".equals(item.type)) {//和教团队约课
                    ActivityMakePlanList.redirectToActivity(mContext);
                } else if ("motionLibrary".equals(item.type)) {//动作库
                    ActivityActionFilter.redirectToActivity(mContext);
                } else if ("mallMain".equals(item.type)) {//商城 商铺
                    // Store id, name and phone come from the item's JSON data; if any lookup
                    // throws, the catch below only logs it and no screen opens.
                    int storeId = JsonParserBase.getInt(item.data, "storeId");
                    String storeName = JsonParserBase.getString(item.data, "storeName");
                    String storePhone = JsonParserBase.getString(item.data, "storePhone");
                    ActivityMallHome.redirectToActivity(mContext, storeId, storeName, storePhone);
                } else if ("mallGoods".equals(item.type)) {//商城 商品
                    int storeId = JsonParserBase.getInt(item.data, "storeId");
                    int goodId = JsonParserBase.getInt(item.data, "goodsId");
                    ActivityMallGoodsDetail.redirectToActivity(mContext, storeId, goodId);
                } else if ("courtMain".equals(item.type)) {//球馆
                    ActivityGymMain.redirectToActivity(mContext);
                } else if ("custom".equals(item.type)) {
                    // Custom items open their "url" in the in-app web screen, with the tile title
                    // as the page title.
                    String url = JsonParserBase.getString(item.data, "url");
                    ActivityWeb.redirectToActivity(mContext, url, item.title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
