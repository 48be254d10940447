/*
 * Bottom bar of the court booking screen. It keeps the courts the user has picked, shows each as a
 * removable chip with day, time and court name, sums their prices onto the confirm button, and on
 * confirm opens the order confirmation screen. The host first calls setConfirmCourtOrderParams,
 * then reports each select or deselect through isUpdateCourtSelectedView, which caps the selection
 * at four. Removing a chip here clears its selected flag and tells the host through
 * OnCourtSelectedInBottomListener. mSelectedCourts and the chip views in layCourtHasSelected are
 * kept in the same order, so one index addresses both.
 */
package cn.privatra.app.gym.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ServerTimeUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.gym.activity.ActivityGymCourtOrder;
import cn.privatra.app.gym.activity.ActivityGymCourtOrderConfirm;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.gym.model.ItemGymCourtOrderConfirm;
import cn.privatra.app.gym.model.ItemGymCourtOrderOneCourt;
import cn.privatra.app.gym.model.ItemGymProject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentGymCourtOrderBottom extends Fragment implements View.OnClickListener {
    private Activity mActivity;
    private View mView;
    private View layCourtStatusPrompt;
    private TextView tvConfirmOrder;
    private LinearLayout layCourtHasSelected;

    private ItemGymProject mItemGymProject;
    private ItemGym mItemGym;

    /**
     * Holds the courts currently picked, in the same order as the chip views in
     * layCourtHasSelected. getHasSelectedCourts hands out this same list.
     */
    private List<ItemGymCourtOrderOneCourt> mSelectedCourts;
    private OnCourtSelectedInBottomListener mOnCourtSelectedInBottomListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_gym_court_order_bottom, null);

        // The order matters: the views must exist before listeners and the initial state are set
        // on them.
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    private void initVariable() {
        mActivity = getActivity();
        mSelectedCourts = new ArrayList<ItemGymCourtOrderOneCourt>();
    }

    private void initView() {
        layCourtStatusPrompt = mView.findViewById(R.id.lay_court_status_prompt);
        tvConfirmOrder = (TextView) mView.findViewById(R.id.tv_court_order_confirm);
        layCourtHasSelected = (LinearLayout) mView.findViewById(R.id.lay_court_has_selected);
    }

    private void initListener() {
        tvConfirmOrder.setOnClickListener(this);
    }

    private void bindData() {
        // default is un_selected court status
        tvConfirmOrder.setSelected(false);
        // Confirm stays disabled until at least one court is picked.
        tvConfirmOrder.setEnabled(false);
    }

    @SuppressLint("DefaultLocale")
    private void refreshCourtSelectedView(final ItemGymCourtOrderOneCourt item) {
        // A selected item is appended to the list and gets a new chip. A deselected one is matched
        // by its fields and removed from both the list and the layout at the same index.
        if (item.isSelected) {
            mSelectedCourts.add(item);
            final View hasSelectedView = View.inflate(mActivity, R.layout.item_gym_site_order_has_selected_site, null);
            // The chip is added before its layout params are read. Inflated with no parent, it has
            // none, and addView gives it the LinearLayout params that the cast below needs.
            layCourtHasSelected.addView(hasSelectedView);

            hasSelectedView.setTag(item);
            hasSelectedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemGymCourtOrderOneCourt tag = (ItemGymCourtOrderOneCourt) v.getTag();
                    // Tapping a chip deselects the court and runs this method again to drop the
                    // chip. It then lets the host clear the court in its own view.
                    tag.isSelected = false;
                    refreshCourtSelectedView(tag);

                    mOnCourtSelectedInBottomListener.onRemoveCourt(tag);
                }
            });

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hasSelectedView.getLayoutParams();
            // Each chip is a quarter of the screen width less 55dp, sized for the limit of four
            // picks.
            int imWidth = ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 55);
            params.width = imWidth / 4;
            params.height = ScreenUtils.dip2px(mActivity, 49);
            params.leftMargin = ScreenUtils.dip2px(mActivity, 9);
            hasSelectedView.setLayoutParams(params);

            TextView tvItemDate = (TextView) hasSelectedView.findViewById(R.id.tv_site_order_has_selected_time);
            TextView tvItemNumber = (TextView) hasSelectedView.findViewById(R.id.tv_site_order_has_selected_site);
            tvItemDate.setText(String.format("%s\n%s-%s", DateUtils.getWeek(mActivity, item.date), item.startTime, item.endTime));
            // courtType 0 shows the bare court name; 1 appends the left-half string, and any other
            // value appends the right-half string.
            if (item.courtType == 0) {
                tvItemNumber.setText(item.courtName);
            } else if (item.courtType == 1) {
                tvItemNumber.setText(String.format("%s%s", item.courtName, mActivity.getResources().getString(R.string.txt_gym_court_order_left_half_court)));
            } else {
                tvItemNumber.setText(String.format("%s%s", item.courtName, mActivity.getResources().getString(R.string.txt_gym_court_order_right_half_court)));
            }
        } else {
            int i;
            // Nothing is removed when no picked court matches, such as when a court that was never
            // added is deselected.
            if ((i = getIndexOfShouldRemoveCourt(item)) != -1) {
                mSelectedCourts.remove(i);
                layCourtHasSelected.removeViewAt(i);
            }
        }

        // The button state, the prompt and the chip row all follow whether the list is empty after
        // the change.
        tvConfirmOrder.setSelected(mSelectedCourts.size() > 0);
        tvConfirmOrder.setEnabled(mSelectedCourts.size() > 0);
        layCourtStatusPrompt.setVisibility(mSelectedCourts.size() == 0 ? View.VISIBLE : View.GONE);
        layCourtHasSelected.setVisibility(mSelectedCourts.size() == 0 ? View.GONE : View.VISIBLE);


        if (mSelectedCourts.size() > 0) {
            double sumPrice = 0;
            for (int i = 0; i < mSelectedCourts.size(); i++) {
                ItemGymCourtOrderOneCourt oneCourt = mSelectedCourts.get(i);
                String tmpPrice = "";
                // Half courts use the half prices, and isMember chooses between the member and
                // normal price.
                if (oneCourt.courtType != 0) {
                    // left-half or right-half
                    if (oneCourt.isMember)
                        tmpPrice = oneCourt.memberPriceHalf;
                    else
                        tmpPrice = oneCourt.normalPriceHalf;
                } else {
                    // full_court
                    if (oneCourt.isMember)
                        tmpPrice = oneCourt.memberPrice;
                    else
                        tmpPrice = oneCourt.normalPrice;
                }
                // A price of -1 or an empty price counts as 0, so that court adds nothing to the
                // sum. Any other text is parsed as a double.
                if (!TextUtils.isEmpty(tmpPrice) && "-1".equals(tmpPrice))
                    tmpPrice = "";
                if (TextUtils.isEmpty(tmpPrice))
                    tmpPrice = "0";
                double price = Double.parseDouble(tmpPrice);
                sumPrice += price;
            }
            // For example, courts priced 50 and 30.5 give ¥ 80.50 with the pay label. If every
            // price counts as 0, the text is ¥ 0.00 with the confirm-order label.
            tvConfirmOrder.setText(String.format("¥ %s   %s",
                    new DecimalFormat("0.00").format(sumPrice),
                    (sumPrice == 0 ? mActivity.getString(R.string.txt_gym_court_order_confirm_order) : mActivity.getString(R.string.txt_gym_court_order_confirm_pay))));
        } else {
            tvConfirmOrder.setText(R.string.txt_gym_court_order_please_choose_one_court);
        }
    }

    private int getIndexOfShouldRemoveCourt(ItemGymCourtOrderOneCourt item) {
        int index = -1;
        for (int i = 0; i < mSelectedCourts.size(); i++) {
            ItemGymCourtOrderOneCourt tmp = mSelectedCourts.get(i);
            // Matches on row, column, court type and date.
            if (tmp.courtInRow == item.courtInRow &&
                    tmp.courtInColumn == item.courtInColumn &&
                    tmp.courtType == item.courtType &&
                    tmp.date == item.date) {
                return i;
            }
        }
        return index;
    }

    @Override
    public void onClick(View v) {
        // Guards against a tap while nothing is picked, although the button is also disabled then.
        if (mSelectedCourts.size() == 0) {
            ToastUtils.show(R.string.toast_gym_court_order_court_un_selected_court);
            return;
        }

        for (int i = 0; i < mSelectedCourts.size(); i++) {
            ItemGymCourtOrderOneCourt oneCourt = mSelectedCourts.get(i);
            // The start time is built from the court's date and start time with the seconds set to
            // 00. An empty start time yields 0.
            long oneCourtTimeStamp = TextUtils.isEmpty(oneCourt.startTime) ? 0 : DateUtils.stingIntoTimestamp(DateUtils.getFormatTimeDate(oneCourt.date, String.format("yyyy-MM-dd %s:00", oneCourt.startTime)));
            long timeGap = oneCourtTimeStamp - 10 * 60 * 1000;
            // A court must start more than ten minutes after the current server time. For example,
            // a start of 18:00 with server time 17:55 gives 17:50 < 17:55, so the order is blocked
            // with a toast naming the first such court. An empty start time fails this check.
            if (timeGap < ServerTimeUtils.getCurrentServerTime()) {
                String courtTime = String.format("%s-%s-%s", DateUtils.getWeek(mActivity, oneCourt.date), oneCourt.startTime, oneCourt.endTime);
                String courtName;
                if (oneCourt.courtType == 0) {
                    courtName = oneCourt.courtName;
                } else if (oneCourt.courtType == 1) {
                    courtName = String.format("%s%s", oneCourt.courtName, mActivity.getResources().getString(R.string.txt_gym_court_order_left_half_court));
                } else {
                    courtName = String.format("%s%s", oneCourt.courtName, mActivity.getResources().getString(R.string.txt_gym_court_order_right_half_court));
                }
                ToastUtils.show(String.format(mActivity.getString(R.string.toast_gym_court_order_confirm_disable_order), courtName, courtTime));
                return;
            }
        }

        // Reached only when every picked court passes the time check. The picks, project and gym
        // are packed and the confirm screen is opened for a result.
        ItemGymCourtOrderConfirm item = ItemGymCourtOrderConfirm.getItemGymCourtOrderConfirm(mSelectedCourts, mItemGymProject, mItemGym);
        ActivityGymCourtOrderConfirm.redirectToActivityForResult(mActivity, item, ActivityGymCourtOrder.REQUEST_CODE_SUBMIT_ORDER_SUCCESS);
    }

    /**
     * please executed before {@link #isUpdateCourtSelectedView(ItemGymCourtOrderOneCourt)}
     *
     * @param project                         场馆所在的项目
     * @param gym                             场馆详情
     * @param courtSelectedInBottomListener   下层所调用的上层回调
     */
    public void setConfirmCourtOrderParams(ItemGymProject project, ItemGym gym, OnCourtSelectedInBottomListener courtSelectedInBottomListener) {
        // Stores the project and gym for the confirm step and the removal callback. A chip tap
        // calls the callback, so it must be set before courts are added.
        mItemGymProject = project;
        mItemGym = gym;
        mOnCourtSelectedInBottomListener = courtSelectedInBottomListener;
    }

    /**
     * 更新已选中的场地列表
     *
     * @param item 某个场地的信息
     */
    public boolean isUpdateCourtSelectedView(ItemGymCourtOrderOneCourt item) {
        // Below four picks, any change is applied. At four, a new selection is refused with false
        // and nothing changes, while a deselection is still applied.
        if (mSelectedCourts.size() < 4) {
            refreshCourtSelectedView(item);
        } else if (item.isSelected) {
            return false;
        } else {
            refreshCourtSelectedView(item);
        }
        return true;
    }

    public List<ItemGymCourtOrderOneCourt> getHasSelectedCourts() {
        // Returns the live list, not a copy.
        return mSelectedCourts;
    }

    public interface OnCourtSelectedInBottomListener {
        /**
         * 删除某个已经订购的场地
         *
         * @param oneCourt 订单中的某个场地
         */
        void onRemoveCourt(ItemGymCourtOrderOneCourt oneCourt);
    }
}
