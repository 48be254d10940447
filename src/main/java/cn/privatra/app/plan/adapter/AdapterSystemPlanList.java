/*
 * Adapter for a list of plans. Each row is a banner with a title, a day count, a difficulty icon,
 * an added badge, and a hidden 46dp menu holding add and preview buttons. The host calls
 * changeItemMenuStatus on a row tap. That animates the row's menu open, fades its labels and
 * darkens its mask, and closes any row that was already open. The open row is tracked both in
 * mExpandedPosition and in each item's isExpanded flag, so getView can draw recycled rows in the
 * matching state. The add button posts a subscribe request through Volley, and the preview button
 * opens a web plan page.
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
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.plan.model.ItemPlan;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AdapterSystemPlanList extends BaseAdapter {

    /**
     * Set when a toggle begins and cleared when an animation ends; while it is set, row taps are
     * ignored.
     */
    private boolean mIsExpanding;

    /**
     * Position of the open row, or -1 when none is open.
     */
    private int mExpandedPosition = -1;

    private Activity mActivity;

    private RequestQueue mQueue;
    private List<ItemPlan> mItems;

    private View.OnClickListener mOnAddBtnClick;
    private View.OnClickListener mOnViewBtnClick;

    public AdapterSystemPlanList(Activity activity, RequestQueue queue, List<ItemPlan> items) {
        this.mActivity = activity;

        // Copied into the adapter's own list, so the later clear and addAll calls never change the
        // caller's list.
        mItems = new ArrayList<>(items);
        mQueue = queue;

        // Both listeners are created once and shared by every row; each reads the row position
        // from the tag of the clicked view.
        mOnAddBtnClick = new OnAddBtnClickListener();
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
        return mItems.get(position).planId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_system_plan, null);
            holder = new Holder();

            holder.layPlan = convertView.findViewById(R.id.lay_item_system_plan);
            holder.ivPlan = (ImageView) convertView.findViewById(R.id.iv_item_system_plan);
            holder.layMask = convertView.findViewById(R.id.lay_item_system_plan_mask);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_system_plan_title);
            holder.ivDifficulty = (ImageView) convertView.findViewById(R.id.iv_item_system_plan_difficulty);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_system_plan_time);
            holder.ivAdded = convertView.findViewById(R.id.iv_item_system_plan_added);
            holder.layMenu = convertView.findViewById(R.id.lay_item_system_plan_menu);
            holder.tvAddToMyPlans = (TextView) convertView.findViewById(R.id.tv_item_system_plan_add);
            holder.tvPreview = (TextView) convertView.findViewById(R.id.tv_item_system_plan_preview);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemPlan item = getItem(position);

        RelativeLayout.LayoutParams paramsPlan = (RelativeLayout.LayoutParams) holder.layPlan.getLayoutParams();
        // The banner height is 35% of the screen width, for example 378px on a screen 1080px wide.
        paramsPlan.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.35);
        holder.layPlan.setLayoutParams(paramsPlan);

        RelativeLayout.LayoutParams paramsMenu = (RelativeLayout.LayoutParams) holder.layMenu.getLayoutParams();
        // These values equal the animation's end states. Open (value 1) means a 46dp menu, mask
        // alpha 0.4 and hidden labels. Closed (value 0) means zero height, mask 0.2 and opaque
        // labels. A recycled row therefore matches its item's flag.
        if (item.isExpanded) {
            paramsMenu.height = ScreenUtils.dip2px(mActivity, 46);

            holder.layMask.setAlpha(0.4F);
            holder.tvTitle.setAlpha(0F);
            holder.tvTime.setAlpha(0F);
            holder.ivDifficulty.setAlpha(0F);
            holder.ivAdded.setAlpha(0F);
        } else {
            paramsMenu.height = ScreenUtils.dip2px(mActivity, 0);

            holder.layMask.setAlpha(0.2F);
            holder.tvTitle.setAlpha(1F);
            holder.tvTime.setAlpha(1F);
            holder.ivDifficulty.setAlpha(1F);
            holder.ivAdded.setAlpha(1F);
        }

        holder.layMenu.setLayoutParams(paramsMenu);

        holder.tvTitle.setText(item.title);
        holder.ivDifficulty.setImageResource(item.getDifficultyRes());
        ImageUtils.loadImage(mActivity, item.icon, holder.ivPlan, 0);
        holder.tvTime.setText(String.format("DAY %s", item.totalDays));
        holder.tvTitle.setShadowLayer(1, 0, 3.5F, Color.argb(128, 0, 0, 0));
        holder.tvTime.setShadowLayer(1, 0, 3.5F, Color.argb(128, 0, 0, 0));

        // A subscribed value of 0 shows the add button and the "view" label and hides the added
        // badge. Any other value hides the add button and shows the badge and the "start" label.
        if (item.subscribed == 0) {
            holder.tvAddToMyPlans.setText(R.string.txt_system_plan_item_add);
            holder.tvAddToMyPlans.setVisibility(View.VISIBLE);

            holder.tvPreview.setText(R.string.txt_system_plan_item_view);

            holder.ivAdded.setVisibility(View.GONE);
        } else {
            holder.tvAddToMyPlans.setText(R.string.txt_system_plan_item_added);
            holder.tvAddToMyPlans.setVisibility(View.GONE);

            holder.tvPreview.setText(R.string.txt_system_plan_item_start);

            holder.ivAdded.setVisibility(View.VISIBLE);
        }

        // These are the same params fetched for layPlan above. Only the first row gets a 16dp top
        // margin, and other rows are set back to zero so recycled views lose it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.layPlan.getLayoutParams();
        if (position == 0) {
            layoutParams.topMargin = ScreenUtils.dip2px(mActivity, 16);
        } else {
            layoutParams.topMargin = ScreenUtils.dip2px(mActivity, 0);
        }

        // Positions are tagged again on every bind, so the shared click listeners resolve the row
        // currently shown.
        holder.tvAddToMyPlans.setTag(position);
        holder.tvPreview.setTag(position);
        holder.tvAddToMyPlans.setOnClickListener(mOnAddBtnClick);
        holder.tvPreview.setOnClickListener(mOnViewBtnClick);

        return convertView;
    }

    /**
     * Shows a wait dialog, then posts the plan's type, id, title and subtitle, added to the base
     * parameters, to the subscribe endpoint. The dialog is dismissed on both success and error.
     */
    private void addPlan(final int position) {
        final Dialog dialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        dialog.show();

        ItemPlan itemPlan = getItem(position);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", itemPlan.type + "");
        params.put("planId", itemPlan.planId + "");
        params.put("title", itemPlan.title);
        params.put("content", itemPlan.subTitle);
        String url = Constant.ROOT_URL + "app/plans/subscribe";

        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();

                try {
                    ItemResponseBase model = ItemResponseBase.parse(response);
                    // Only result code 0 counts as success. Any other code, or a JSON parse error,
                    // falls through to the failure toast below.
                    switch (model.cn) {
                        case 0:
                            // Marks the item subscribed and closed before refreshing, so getView
                            // redraws it with the badge and no menu. Resetting mExpandedPosition
                            // keeps the next tap from trying to close this row.
                            getItem(position).subscribed = 1;
                            getItem(position).isExpanded = false;
                            notifyDataSetChanged();

                            mExpandedPosition = -1;

                            ToastUtils.show(R.string.toast_system_plan_item_add_success);
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ToastUtils.show(R.string.toast_system_plan_item_add_fail);
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors only dismiss the dialog and show the failure toast; the item
                // keeps its current state.
                dialog.dismiss();
                ToastUtils.show(R.string.toast_system_plan_item_add_fail);
            }
        });
    }

    /**
     * Toggles the menu for the tapped row. Positions at or past the item count are ignored. For
     * example, with row 2 open, tapping row 5 closes row 2 (animated if it is on screen), opens
     * row 5 and sets mExpandedPosition to 5. Tapping row 5 again closes it and resets the value to
     * -1.
     */
    public void changeItemMenuStatus(AdapterView listView, View view, int position) {
        if (position >= getCount()) {
            return;
        }

        if (mIsExpanding) {
            return;
        }

        mIsExpanding = true;
        if (position == mExpandedPosition) {
            changeItemMenuStatus(view, false);

            mExpandedPosition = -1;

            getItem(position).isExpanded = false;
        } else {
            if (mExpandedPosition != -1) {
                // The old row is animated only while visible. Its child index is relative to the
                // first visible position, so a first visible position of 3 with row 5 open gives
                // child 2. Off-screen rows only lose their flag, and getView draws them closed
                // when they are bound.
                if (listView.getFirstVisiblePosition() <= mExpandedPosition
                        && mExpandedPosition <= listView.getLastVisiblePosition()) {
                    changeItemMenuStatus(listView.getChildAt(mExpandedPosition - listView.getFirstVisiblePosition()), false);
                }

                getItem(mExpandedPosition).isExpanded = false;
            }

            changeItemMenuStatus(view, true);

            mExpandedPosition = position;

            getItem(position).isExpanded = true;
        }
    }

    /**
     * Animates a single row view from 0 to 1 to open or from 1 to 0 to close, over 300 ms. At a
     * value of 0.5, for example, the menu is 23dp tall, the mask alpha is 0.3 and the labels'
     * alpha is 0.5.
     */
    private void changeItemMenuStatus(View view, boolean isShow) {
        final View layMask = view.findViewById(R.id.lay_item_system_plan_mask);
        final View layMenu = view.findViewById(R.id.lay_item_system_plan_menu);
        final View tvTitle = view.findViewById(R.id.tv_item_system_plan_title);
        final View tvTime = view.findViewById(R.id.tv_item_system_plan_time);
        final View ivDifficulty = view.findViewById(R.id.iv_item_system_plan_difficulty);
        final View ivAdded = view.findViewById(R.id.iv_item_system_plan_added);

        // This one params object is changed on every frame and applied again through
        // setLayoutParams, so each height change reaches the view.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layMenu.getLayoutParams();

        final ValueAnimator animator = new ValueAnimator();

        animator.setDuration(300);
        if (isShow) {
            animator.setFloatValues(0F, 1F);
        } else {
            animator.setFloatValues(1F, 0F);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsExpanding = true;
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag here is what lets changeItemMenuStatus accept the next tap.
                mIsExpanding = false;
                super.onAnimationEnd(animation);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (float) animation.getAnimatedValue();

                // The menu height scales linearly up to 46dp, and the mask alpha moves between 0.2
                // and 0.4 in step with it.
                params.height = (int) (value * ScreenUtils.dip2px(mActivity, 46));
                layMask.setAlpha(0.2F + value * 0.2F);

                tvTitle.setAlpha(1.0F - value);
                tvTime.setAlpha(1.0F - value);
                ivDifficulty.setAlpha(1.0F - value);
                ivAdded.setAlpha(1.0F - value);

                layMenu.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Replaces every item and resets the expansion state, because the old open position would not
     * refer to the same plan in the new list.
     */
    public void notifyDataSetChanged(List<ItemPlan> list) {
        mItems.clear();
        mItems.addAll(list);

        mExpandedPosition = -1;
        mIsExpanding = false;

        super.notifyDataSetChanged();
    }

    /**
     * Appends a page of items without touching the expansion state, so an open row keeps its
     * position.
     */
    public void notifyDataSetChangedMore(List<ItemPlan> list) {
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    static class Holder {
        View layPlan;
        ImageView ivPlan;
        View layMask;
        TextView tvTitle;
        ImageView ivDifficulty;
        TextView tvTime;
        View ivAdded;
        View layMenu;
        TextView tvAddToMyPlans;
        TextView tvPreview;
    }

    /**
     * Opens the plan's web page with its url, title and id, the constant 2, and whether the plan
     * is already subscribed.
     */
    class OnViewBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ItemPlan item = getItem((int) v.getTag());
            ActivityWeb.redirectToActivityPlan(mActivity, item.url, item.title,
                    item.planId, 2,
                    item.subscribed == 1);
        }
    }

    class OnAddBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Sends the subscribe request only for plans not yet marked subscribed (value 1), so a
            // repeat tap does nothing.
            if (getItem((int) v.getTag()).subscribed != 1) {
                addPlan((int) v.getTag());
            }
        }
    }

}
