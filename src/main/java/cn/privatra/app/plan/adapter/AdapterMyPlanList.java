/*
 * Backs the user's own plan list, where each card shows a plan's progress as completed over total
 * days and marks the current plan. Tapping a card (the caller passes its position and row view to
 * the public changeItemMenuStatus) animates a menu open or closed. At most one card is tracked as
 * open, using mExpandedPosition and mExpandedView, while mIsExpanding blocks new taps during the
 * 150 ms animation. Each item's isExpanded flag lets getView redraw recycled rows in the right
 * state. Choosing a plan posts it as the current record; on success every item is cleared, the
 * chosen one is marked and any open card is collapsed. The bulk-refresh and removal methods reset
 * all expansion tracking.
 */
package cn.privatra.app.plan.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.plan.model.ItemPlan;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

public class AdapterMyPlanList extends BaseAdapter {
    private Activity mActivity;// 所在Activity
    private RequestQueue mQueue;

    private List<ItemPlan> mItems;// 数据集合
    /**
     * Set as soon as a tap is accepted and cleared when the animator ends; while it is set, taps
     * are ignored.
     */
    private boolean mIsExpanding;// 是否正在展开或收回
    /**
     * This field starts at -1, so no row is treated as open before the first refresh.
     */
    private int mExpandedPosition = -1;// 展开的项目位置
    /**
     * The row view that was animated open, kept so choosePlan can collapse it after its request
     * completes.
     */
    private View mExpandedView;// 展开的项目View


    private View.OnClickListener mOnChooseBtnClick;// 选修事件
    private View.OnClickListener mOnViewBtnClick;// 查看事件

    /**
     * 构造函数
     * 初始化相关内容
     *
     * @param activity Activity
     * @param items    数据集合
     */
    public AdapterMyPlanList(Activity activity, RequestQueue queue, List<ItemPlan> items) {
        mActivity = activity;
        // Copies the caller's list, so outside edits reach the adapter only through the notify
        // methods.
        mItems = new ArrayList<>(items);
        mQueue = queue;

        mOnChooseBtnClick = new OnChooseBtnClickListener();
        mOnViewBtnClick = new OnViewBtnClickListener();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPlan getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is planId, while choosePlan sends the item's id field as recordId.
        return mItems.get(position).planId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Holder pattern: child lookups run once per inflated row and are cached in the row's tag.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_my_plan, null);
            holder = new Holder();
            holder.layPlan = convertView.findViewById(R.id.lay_item_my_plan);
            holder.ivPlan = (ImageView) convertView.findViewById(R.id.iv_item_my_plan);
            holder.layMask = convertView.findViewById(R.id.lay_item_my_plan_mask);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_my_plan_title);
            holder.ivDifficulty = (ImageView) convertView.findViewById(R.id.iv_item_my_plan_difficulty);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_my_plan_time);
            holder.ivChosen = convertView.findViewById(R.id.iv_item_my_plan_chosen);
            holder.layMenu = convertView.findViewById(R.id.lay_item_my_plan_menu);
            holder.tvChoose = (TextView) convertView.findViewById(R.id.tv_item_my_plan_choose);
            holder.tvView = (TextView) convertView.findViewById(R.id.tv_item_my_plan_view);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // 绘制
        final ItemPlan item = getItem(position);

        RelativeLayout.LayoutParams paramsLayPlan = (RelativeLayout.LayoutParams) holder.layPlan.getLayoutParams();
        paramsLayPlan.height = (int) (0.35 * ScreenUtils.getScreenWidth(mActivity));
        holder.layPlan.setLayoutParams(paramsLayPlan);

        RelativeLayout.LayoutParams paramsLayMenu = (RelativeLayout.LayoutParams) holder.layMenu.getLayoutParams();
        // The static values here must match the ends of the animation in
        // changeItemMenuStatus(View, boolean): value 1 gives a 46 dp menu, mask 0.4 and hidden
        // text; value 0 gives no menu, mask 0.2 and opaque text.
        if (item.isExpanded) {
            paramsLayMenu.height = ScreenUtils.dip2px(mActivity, 46);
            holder.layMask.setAlpha(0.4f);
            holder.tvTitle.setAlpha(0f);
            holder.tvTime.setAlpha(0f);
            holder.ivDifficulty.setAlpha(0f);
            holder.ivChosen.setAlpha(0f);
        } else {
            paramsLayMenu.height = ScreenUtils.dip2px(mActivity, 0);
            holder.layMask.setAlpha(0.2f);
            holder.tvTitle.setAlpha(1f);
            holder.tvTime.setAlpha(1f);
            holder.ivDifficulty.setAlpha(1f);
            holder.ivChosen.setAlpha(1f);
        }
        holder.layMenu.setLayoutParams(paramsLayMenu);

        holder.tvTitle.setText(item.title);
        holder.ivDifficulty.setImageResource(item.getDifficultyRes());

        // A placeholder resource of 0 is passed, unlike the other adapter's default image.
        ImageUtils.loadImage(mActivity, item.icon, holder.ivPlan, 0);

        // Progress is shown as completed over total, e.g. 3 of 21 gives "DAY 3/21".
        holder.tvTime.setText(String.format("DAY %s/%s", item.completedDays, item.totalDays));

        holder.tvTitle.setShadowLayer(1, 0, 3.5f, Color.argb(128, 0, 0, 0));
        holder.tvTime.setShadowLayer(1, 0, 3.5f, Color.argb(128, 0, 0, 0));

        // Only 0 counts as not chosen; any other value shows the chosen label and the chosen
        // marker.
        if (item.subscribed == 0) {
            holder.tvChoose.setText(R.string.toast_system_plan_item_choose);
            holder.ivChosen.setVisibility(View.GONE);
        } else {
            holder.tvChoose.setText(R.string.toast_system_plan_item_chosen);
            holder.ivChosen.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams paramsLayPlan1 = (RelativeLayout.LayoutParams) holder.layPlan.getLayoutParams();
        if (position == 0) {
            paramsLayPlan1.topMargin = ScreenUtils.dip2px(mActivity, 16);
        } else {
            paramsLayPlan1.topMargin = ScreenUtils.dip2px(mActivity, 0);
        }

        // Position tags are rewritten on every bind so recycled rows act on the item now shown.
        holder.tvChoose.setTag(position);
        holder.tvView.setTag(position);

        holder.tvChoose.setOnClickListener(mOnChooseBtnClick);
        holder.tvView.setOnClickListener(mOnViewBtnClick);

        return convertView;
    }

    /**
     * 选择一个方案
     *
     * @param position 方案的位置
     */
    private void choosePlan(final int position) {
        final Dialog dialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        dialog.show();

        // The open row is captured before the request because the field may change while the
        // request is in flight; the success callback collapses this captured view.
        final View tempView = mExpandedView;
        final ItemPlan item = getItem(position);
        HashMap<String, String> param = VolleyUtils.getBaseHttpParams();
        param.put("recordId", item.id + "");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/plans/set-current-record", param, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Only one plan can be current: every item is cleared, and its expansion is
                // dropped, before the chosen position is marked.
                for (int i = 0; i < mItems.size(); i++) {
                    mItems.get(i).subscribed = 0;
                    mItems.get(i).isExpanded = false;
                }
                getItem(position).subscribed = 1;
                notifyDataSetChanged();
                changeItemMenuStatus(tempView, false);

                mExpandedView = null;
                mExpandedPosition = -1;

                dialog.dismiss();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // On failure the list and expansion state are left as they were.
                ToastUtils.show(R.string.toast_system_plan_item_choose_fail);
                dialog.dismiss();
            }
        });
    }

    /**
     * 改变菜单状态
     * 点击已展开的项目时收回它，否则收回已展开的项目并展开点击的项目
     *
     * @param adapterView 列表
     * @param layMenu     被点击项目的View
     * @param position    被点击项目的位置
     */
    public void changeItemMenuStatus(AdapterView adapterView, View layMenu, int position) {
        // Guards against positions past the data (for example extra rows beyond the items) and
        // against taps while a menu is still animating.
        if (position >= getCount() || mIsExpanding) {// 防止过度滑动或过度点击
            return;
        }
        // Set here, before the animator starts, so a second tap arriving in the same frame is also
        // rejected.
        mIsExpanding = true;

        // Tapping the open card collapses it and clears the tracking, leaving no card open.
        if (position == mExpandedPosition) {// 单击被打开的项目，收回它
            changeItemMenuStatus(layMenu, false);
            mExpandedView = null;
            mExpandedPosition = -1;
            getItem(position).isExpanded = false;
        } else {
            if (mExpandedPosition != -1) {// 已经有被展开的，先收回它
                // The previously open row is animated only if it is on screen; its child index is
                // relative to the first visible row, e.g. first visible 3 and open 5 gives child
                // 2. Off-screen rows only lose their isExpanded flag, and getView draws them
                // collapsed when rebound.
                if (adapterView.getFirstVisiblePosition() <= mExpandedPosition
                        && mExpandedPosition <= adapterView.getLastVisiblePosition()) {
                    changeItemMenuStatus(adapterView.getChildAt(mExpandedPosition - adapterView.getFirstVisiblePosition()), false);
                }
                getItem(mExpandedPosition).isExpanded = false;
            }
            // 展开当前点击的
            changeItemMenuStatus(layMenu, true);
            mExpandedPosition = position;
            mExpandedView = layMenu;
            getItem(position).isExpanded = true;
        }
    }

    /**
     * Animates a row between collapsed (0) and expanded (1) over 150 ms. The argument is the whole
     * row view, from which the menu and overlay children are looked up.
     */
    private void changeItemMenuStatus(View layItem, boolean isExpand) {

        final View layMask = layItem.findViewById(R.id.lay_item_my_plan_mask);
        final View layMenu = layItem.findViewById(R.id.lay_item_my_plan_menu);
        final View tvTitle = layItem.findViewById(R.id.tv_item_my_plan_title);
        final View tvTime = layItem.findViewById(R.id.tv_item_my_plan_time);
        final View ivDifficulty = layItem.findViewById(R.id.iv_item_my_plan_difficulty);
        final View ivAdded = layItem.findViewById(R.id.iv_item_my_plan_chosen);

        final RelativeLayout.LayoutParams paramsLayMenu = (RelativeLayout.LayoutParams) layMenu.getLayoutParams();

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(150);
        if (isExpand) {
            animator.setFloatValues(0f, 1f);
        } else {
            animator.setFloatValues(1f, 0f);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsExpanding = true;
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsExpanding = false;
                super.onAnimationEnd(animation);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // For each animated value v the menu height is v × 46 dp, the mask alpha is 0.2 +
                // 0.2v and the text alpha is 1 − v; e.g. v = 0.5 gives 23 dp, 0.3 and 0.5.
                paramsLayMenu.height = (int) (value * ScreenUtils.dip2px(mActivity, 46));
                layMask.setAlpha(value * .2f + .2f);
                tvTitle.setAlpha(1 - value);
                tvTime.setAlpha(1 - value);
                ivDifficulty.setAlpha(1 - value);
                ivAdded.setAlpha(1 - value);
                // Reapplying the params is what triggers the relayout for the new menu height each
                // frame.
                layMenu.setLayoutParams(paramsLayMenu);
            }
        });
        animator.start();
    }

    /**
     * 刷新全部
     *
     * @param items 数据集合
     */
    public void notifyDataSetChanged(List<ItemPlan> items) {
        mItems.clear();
        mItems.addAll(items);
        // Positions may no longer match the new data, so the open-card tracking and the animation
        // lock are reset. The open state now comes only from the new items' isExpanded flags.
        mExpandedPosition = -1;
        mExpandedView = null;
        mIsExpanding = false;
        super.notifyDataSetChanged();
    }

    /**
     * 删除项目
     *
     * @param position 项目位置
     */
    public void notifyDataSetChangedRemove(int position) {
        // Removing a row shifts later positions, so the tracked open position is dropped. An index
        // outside the list makes ArrayList.remove throw.
        mItems.remove(position);
        mExpandedPosition = -1;
        mExpandedView = null;
        mIsExpanding = false;
        super.notifyDataSetChanged();
    }

    /**
     * 固定UI容器
     */
    static class Holder {
        View layPlan;
        ImageView ivPlan;
        View layMask;
        TextView tvTitle;
        ImageView ivDifficulty;
        TextView tvTime;
        View ivChosen;
        View layMenu;
        TextView tvChoose;
        TextView tvView;
    }

    /**
     * 选修按钮点击事件
     */
    class OnChooseBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // Choosing the plan that is already current does nothing.
            if (getItem((Integer) v.getTag()).subscribed != 1) {
                choosePlan((Integer) v.getTag());
            }
        }
    }

    /**
     * 查看按钮点击事件
     */
    class OnViewBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ItemPlan item = getItem((Integer) v.getTag());
            // Type 1 plans are not opened; a toast is shown instead. Other types open with their
            // planId and type, and the page is told the plan is subscribed.
            if (item.type == 1) {
                ToastUtils.show(R.string.toast_system_plan_item_overdue);
            } else {
                ActivityWeb.redirectToActivityPlan(mActivity, item.url, item.title, item.planId, item.type, true);
            }
        }
    }

}
