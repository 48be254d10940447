/*
 * Backs a list of plan cards: each row shows a plan's cover, title, difficulty and period, plus a
 * QR-code icon and a three-button menu for adding or removing the plan, viewing it and editing it.
 * getView binds an ItemMakePlan into a recycled row and stores the row's position as the tag of
 * each clickable child. The four shared listener objects read that tag back to find the item when
 * clicked. The add/remove listener posts to the server through the shared RequestQueue, updates
 * the item's subscription fields on success and redraws the list. The QR listener builds a URL
 * with getQRCodeURL and shows it in the single share dialog built in the constructor.
 */
package cn.privatra.app.plan.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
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
import cn.privatra.app.common.view.DialogShareQRCode;
import cn.privatra.app.plan.activity.ActivityMakePlan;
import cn.privatra.app.plan.model.ItemMakePlan;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class AdapterMakePlanList extends BaseAdapter {
    private Activity mActivity;// 所在Activity
    private RequestQueue mQueue;

    private List<ItemMakePlan> mItems;// 数据集合

    /**
     * One listener instance of each kind serves every row; the row is identified at click time
     * from the position stored in the clicked view's tag, not from a captured variable.
     */
    private View.OnClickListener mOnQRCodeClick;// 二维码事件
    private View.OnClickListener mOnAddBtnClick;// 添加事件
    private View.OnClickListener mOnViewBtnClick;// 查看事件
    private View.OnClickListener mOnEditBtnClick;// 编辑事件

    /**
     * Built once per adapter with a fixed title and content; only the QR payload changes per
     * click.
     */
    private DialogShareQRCode dialogShare;// 分享对话框

    /**
     * 构造函数
     * 初始化相关内容
     *
     * @param activity Activity
     * @param items    数据集合
     */
    public AdapterMakePlanList(Activity activity, RequestQueue queue, List<ItemMakePlan> items) {
        mActivity = activity;
        mQueue = queue;
        // Copies the caller's list, so later changes to that list reach the adapter only through
        // notifyDataSetChanged(List).
        mItems = new ArrayList<>(items);
        mOnQRCodeClick = new OnQRCodeClickListener();
        mOnAddBtnClick = new OnAddBtnClickListener();
        mOnViewBtnClick = new OnViewBtnClickListener();
        mOnEditBtnClick = new OnEditBtnClickListener();

        dialogShare = DialogShareQRCode.build(mActivity)
                .setData(
                        mActivity.getString(R.string.txt_make_plan_item_share_title),
                        mActivity.getString(R.string.txt_make_plan_item_share_content, mActivity.getString(R.string.app_name)),
                        ""
                );
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMakePlan getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The server-side plan id doubles as the row id.
        return getItem(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Standard holder pattern: child lookups run once per inflated row and are cached in the
        // Holder stored as the row's tag; recycled rows fetch it back instead of searching again.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_make_plan, null);
            holder = new Holder();
            holder.layPlan = convertView.findViewById(R.id.lay_item_make_plan);
            holder.layMask = convertView.findViewById(R.id.lay_item_make_plan_mask);
            holder.ivPlan = (ImageView) convertView.findViewById(R.id.iv_item_make_plan);
            holder.tvPlan = (TextView) convertView.findViewById(R.id.tv_item_make_plan);
            holder.ivDifficulty = (ImageView) convertView.findViewById(R.id.iv_item_make_plan_difficulty);
            holder.ivQRCode = (ImageView) convertView.findViewById(R.id.iv_item_make_plan_qr_code);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_make_plan_time);

            holder.layMenu = convertView.findViewById(R.id.lay_item_make_plan_menu);
            holder.tvAddToMyPlans = (TextView) convertView.findViewById(R.id.tv_item_make_plan_add);
            holder.tvView = (TextView) convertView.findViewById(R.id.tv_item_make_plan_view);
            holder.tvEdit = (TextView) convertView.findViewById(R.id.tv_item_make_plan_edit);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // 初始化
        final ItemMakePlan item = getItem(position);
        holder.tvPlan.setText(item.title);
        holder.ivDifficulty.setImageResource(item.getDifficultyRes());
        holder.tvTime.setText(String.format("DAY %s", item.period));
        ImageUtils.loadImage(mActivity, item.cover, holder.ivPlan, R.drawable.default_img_fit);

        // Each bind overwrites the position tags, so a recycled row's buttons always point at the
        // item currently shown rather than the one it last displayed.
        holder.ivQRCode.setTag(position);
        holder.tvAddToMyPlans.setTag(position);
        holder.tvView.setTag(position);
        holder.tvEdit.setTag(position);

        holder.ivQRCode.setOnClickListener(mOnQRCodeClick);
        holder.tvAddToMyPlans.setOnClickListener(mOnAddBtnClick);
        holder.tvView.setOnClickListener(mOnViewBtnClick);
        holder.tvEdit.setOnClickListener(mOnEditBtnClick);

        RelativeLayout.LayoutParams paramsLayPlan = (RelativeLayout.LayoutParams) holder.layPlan.getLayoutParams();
        // The card is 35% of the screen width tall, e.g. 1080 px wide gives (int)(0.35 × 1080) =
        // 378 px.
        paramsLayPlan.height = (int) (0.35 * ScreenUtils.getScreenWidth(mActivity));
        holder.layPlan.setLayoutParams(paramsLayPlan);

        RelativeLayout.LayoutParams paramsLayMenu = (RelativeLayout.LayoutParams) holder.layMenu.getLayoutParams();
        // Draws the expanded or collapsed state directly from the item flag: expanded shows a 46
        // dp menu, darkens the mask to 0.4 and hides the text and icons; collapsed gives a
        // 0-height menu, a 0.2 mask and fully opaque text.
        if (item.isExpanded) {
            paramsLayMenu.height = ScreenUtils.dip2px(mActivity, 46);
            holder.layMask.setAlpha(0.4f);
            holder.tvPlan.setAlpha(0f);
            holder.tvTime.setAlpha(0f);
            holder.ivDifficulty.setAlpha(0f);
            holder.ivQRCode.setAlpha(0f);
        } else {
            paramsLayMenu.height = ScreenUtils.dip2px(mActivity, 0);
            holder.layMask.setAlpha(0.2f);
            holder.tvPlan.setAlpha(1f);
            holder.tvTime.setAlpha(1f);
            holder.ivDifficulty.setAlpha(1f);
            holder.ivQRCode.setAlpha(1f);
        }
        holder.layMenu.setLayoutParams(paramsLayMenu);

        holder.tvPlan.setShadowLayer(1, 0, 3.5f, Color.argb(128, 0, 0, 0));
        holder.tvTime.setShadowLayer(1, 0, 3.5f, Color.argb(128, 0, 0, 0));

        // Only the value 1 counts as subscribed, and it switches the button to the remove label;
        // any other value shows the add label.
        if (item.subscribed == 1) {
            holder.tvAddToMyPlans.setText(R.string.txt_make_plan_item_remove);
        } else {
            holder.tvAddToMyPlans.setText(R.string.txt_make_plan_item_add);
        }

        RelativeLayout.LayoutParams paramsLayPlan1 = (RelativeLayout.LayoutParams) holder.layPlan.getLayoutParams();
        // Only the first row gets a 16 dp gap above it. Both branches assign the margin, so a
        // recycled first-row view does not keep the gap when it is rebound lower down.
        if (position == 0) {
            paramsLayPlan1.topMargin = ScreenUtils.dip2px(mActivity, 16);
        } else {
            paramsLayPlan1.topMargin = ScreenUtils.dip2px(mActivity, 0);
        }
        holder.layPlan.setLayoutParams(paramsLayPlan1);

        return convertView;
    }

    /**
     * 说明：获取二维码数据
     *
     * @param param    参数对象
     * @param relative 扫码后打开的相对路径
     * @return 二维码内容（扫后可以打开的URL）
     * @throws UnsupportedEncodingException UTF-8不支持的错误
     */
    private String getQRCodeURL(String relative, Map<String, String> param) throws UnsupportedEncodingException {
        // Builds relative + "?" + key=value pairs joined by "&", with only the values URL-encoded
        // as UTF-8.
        StringBuilder builder = new StringBuilder();
        builder.append(relative);
        builder.append("?");
        // With no parameters the result keeps its trailing "?", e.g. "plan.html?".
        if (param == null || param.size() == 0) return builder.toString();

        Set<Map.Entry<String, String>> entries = param.entrySet();
        // Pairs follow the map's iteration order, which for a HashMap is not the insertion order.
        for (Map.Entry<String, String> entry : entries) {
            builder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
        }
        // Drops the "&" left after the last pair, e.g. "plan.html?planId=5&title=A+B&" becomes
        // "plan.html?planId=5&title=A+B".
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * 刷新全部
     *
     * @param items 数据集合
     */
    public void notifyDataSetChanged(List<ItemMakePlan> items) {
        // Refills the adapter's own copy in place and then redraws all rows.
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * 固定UI容器
     */
    static class Holder {
        View layPlan;
        View layMask;
        ImageView ivPlan;
        TextView tvPlan;
        ImageView ivDifficulty;
        ImageView ivQRCode;
        TextView tvTime;
        View layMenu;
        TextView tvAddToMyPlans;
        TextView tvView;
        TextView tvEdit;
    }

    /**
     * 二维码的点击事件
     */
    class OnQRCodeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ItemMakePlan item = getItem((Integer) v.getTag());
            try {
                Map<String, String> param = new HashMap<>();
                // Appending "" turns the numeric id and a possibly null title into strings, so the
                // encoder never receives null; a null title becomes the text "null".
                param.put("planId", item.id + "");
                param.put("title", item.title + "");
                param.put("type", "2");
                String url = getQRCodeURL(item.url, param);

                // The shared dialog is shown first and then given the URL of this row. Any
                // exception from building the URL is caught below and only printed, so the dialog
                // is not shown in that case.
                dialogShare.show();
                dialogShare.setQRCode(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加按钮点击事件
     */
    class OnAddBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The wait dialog blocks further taps until the request finishes; both callbacks
            // dismiss it.
            final Dialog dialog = DialogUtils.createWaitProgressDialog(mActivity, null);
            dialog.show();

            final ItemMakePlan item = getItem((Integer) v.getTag());
            HashMap<String, String> param = VolleyUtils.getBaseHttpParams();
            String url;
            // A subscribed item is removed using its stored record id; otherwise the plan is
            // subscribed by plan id with type "2".
            if (item.subscribed == 1) {
                url = Constant.ROOT_URL + "app/plans/unsubscribe";
                param.put("recordId", item.subscribedId + "");
            } else {
                url = Constant.ROOT_URL + "app/plans/subscribe";
                param.put("planId", item.id + "");
                param.put("type", "2");//自制

            }

            // The callbacks reuse the same item object, so the subscribed value they read is the
            // one the item holds when the response arrives.
            VolleyUtils.post(mQueue, url, param, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();

                    try {
                        ItemResponseBase base = ItemResponseBase.parse(response);
                        if (item.subscribed == 1) {
                            // Response code 0 means success: the local flag flips and the list is
                            // redrawn so the button label changes. Any other code shows the
                            // server's message.
                            if (base.cn == 0) {
                                ToastUtils.show(R.string.toast_make_plan_item_remove_success);
                                item.subscribed = 0;
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.show(base.message);
                            }

                        } else {
                            if (base.cn == 0) {
                                ToastUtils.show(R.string.toast_make_plan_item_add_success);
                                // Keeps the new record id returned under data.planRecordData.id,
                                // because a later removal posts it as recordId.
                                item.subscribedId = base.data.getJSONObject("planRecordData").getInt("id");
                                item.subscribed = 1;
                                notifyDataSetChanged();
                            } else if (base.cn == 2) {
                                ToastUtils.show(R.string.toast_make_plan_item_added);
                            } else {
                                ToastUtils.show(base.message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError volleyError) {
                    dialog.dismiss();
                    ToastUtils.show(R.string.toast_network_error);
                }
            });
        }
    }

    /**
     * 查看按钮点击事件
     */
    class OnViewBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ItemMakePlan item = getItem((Integer) v.getTag());
            // Opens the plan page with type 2 and whether the item is currently subscribed.
            ActivityWeb.redirectToActivityPlan(mActivity, item.url, item.title, item.id, 2, item.subscribed == 1);
        }
    }

    /**
     * 编辑按钮点击事件
     */
    class OnEditBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ItemMakePlan item = getItem((Integer) v.getTag());
            // Opens the editor for this plan, passing the request code 3001.
            ActivityMakePlan.redirectToActivityEdit(mActivity, mQueue, item.id, 3001);
        }
    }
}
