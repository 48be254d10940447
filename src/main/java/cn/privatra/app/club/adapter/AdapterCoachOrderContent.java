/*
 * Renders one day of a coach's booking timetable as a RecyclerView in which each row is a time
 * slot, and lets the student book a free slot, move a pending booking or cancel it. A row tap goes
 * through ItemClickListener, which stores the tapped position and item in shared fields. A pending
 * booking then opens a PopupWindow menu, whose listener either confirms a cancel or opens the
 * time-wheel dialog with mIsUpdate true. A free half-hour slot opens the same dialog directly with
 * mIsUpdate false. The dialog's confirm button uses mIsUpdate and mUpdateTime to choose between
 * the book and update requests. Each successful request asks the hosting ActivityOrderCoach to
 * reload the day, messages the coach over IM and saves the coach with isUserOrderedCoach set.
 */
package cn.privatra.app.club.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.im.utils.IMSendMsgUtils;
import cn.privatra.app.order.activity.ActivityOrderCoach;
import cn.privatra.app.order.model.ItemCoachOrderTimeSchedule;
import cn.privatra.app.order.model.ItemOrderCoach;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AdapterCoachOrderContent extends RecyclerView.Adapter<AdapterCoachOrderContent.CoachOrderViewContentHolder> {
    /**
     * View-type codes, stored in ItemOrderCoach.itemType and returned unchanged by
     * getItemViewType. Each code selects a layout in onCreateViewHolder, the view IDs looked up in
     * the holder, the binding in onBindViewHolder and the tap reaction in ItemClickListener.
     */
    public static final int TYPE_ITEM_VIEW_EMPTY_HALF = 0;
    public static final int TYPE_ITEM_VIEW_COACH_REST_HALF = 1;
    public static final int TYPE_ITEM_VIEW_COACH_REST = 2;
    public static final int TYPE_ITEM_VIEW_WAIT_CONFIRM = 3;
    public static final int TYPE_ITEM_VIEW_HAS_CONFIRM = 4;
    public static final int TYPE_ITEM_VIEW_HAS_FINISH = 5;

    private Context mContext;
    /**
     * Rows of the displayed day. The last row acts as a bottom trailer: only it shows the bottom
     * line, and ItemClickListener ignores taps on it.
     */
    private List<ItemOrderCoach> mItems;
    private RequestQueue mQueue;
    private ItemClickListener mItemClickListener;
    /**
     * Created on the first tap on a pending booking and reused afterwards. It is dismissed after a
     * successful update or cancel, and when the time dialog is cancelled during an update.
     */
    private PopupWindow mConfirmPopupWindow;
    private OnWindowUpdateOrCancelOrderTimeListener mUpdateOrCancelTimeListener;
    private OnDialogUpdateOrAddOrderTimeListener mDialogUpdateOrAddOrderTimeListener;
    /**
     * Written by every accepted row tap before any popup or dialog opens. The popup listener,
     * dialog listener and request methods read it later, so it always describes the last tapped
     * row.
     */
    private int mSelectedTimePosition;
    private ItemOrderCoach mSelectedItem;
    /**
     * Holds the most recently built time dialog; OnDialogUpdateOrAddOrderTimeListener dismisses
     * this instance.
     */
    private Dialog mUpdateTimeDialog;
    /**
     * Start time, in seconds, of the slot picked on the wheel. It is seeded with the default slot
     * when the dialog is built, replaced on every wheel selection, and sent as dayFromTime.
     */
    private long mUpdateTime;
    /**
     * True when the dialog was opened from the popup's change-time item, false when it was opened
     * from a free slot. It decides between an update and a new booking, and whether cancelling
     * also closes the popup.
     */
    private boolean mIsUpdate;
    /**
     * Passed back to ActivityOrderCoach.showFragment after a successful request, so the same day
     * is reloaded.
     */
    private int mCurrentDay;
    /**
     * Date of the displayed day in milliseconds, used by the past-time check and by parseTimeData.
     * It starts as the current time and changes only when notifyData receives a non-empty list.
     */
    private long mSelectDayDate;
    private ItemCoach mItemCoach;
    /**
     * Sent as coachId when booking; mCoachUserId is the recipient of the IM notices.
     */
    private String mCoachId;
    private String mCoachUserId;

    /**
     * Both click listeners are built once here, so every bound row and the popup share the same
     * instances. itemCoach must be non-null because its id and userId are read immediately.
     */
    public AdapterCoachOrderContent(Context context, RequestQueue queue, List<ItemOrderCoach> items,
                                    ItemCoach itemCoach, int currentDay) {
        mContext = context;
        mItems = items;
        mQueue = queue;
        mItemClickListener = new ItemClickListener();
        mItemCoach = new ItemCoach();
        mItemCoach = itemCoach;
        mCoachId = itemCoach.id + "";
        mCurrentDay = currentDay;
        mCoachUserId = itemCoach.userId + "";
        mUpdateOrCancelTimeListener = new OnWindowUpdateOrCancelOrderTimeListener();
        mDialogUpdateOrAddOrderTimeListener = new OnDialogUpdateOrAddOrderTimeListener();
        mSelectDayDate = System.currentTimeMillis(); // 默认为当前时间
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).itemType;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public CoachOrderViewContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {

            case TYPE_ITEM_VIEW_EMPTY_HALF:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_content_empty_half, null);
                break;
            case TYPE_ITEM_VIEW_COACH_REST:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_content_coach_rest, null);
                break;
            case TYPE_ITEM_VIEW_COACH_REST_HALF:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_content_coach_rest_half, null);
                break;
            case TYPE_ITEM_VIEW_WAIT_CONFIRM:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_content_normal, null);
                break;
            case TYPE_ITEM_VIEW_HAS_CONFIRM:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_content_has_confirm, null);
                break;
            case TYPE_ITEM_VIEW_HAS_FINISH:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_order_coach_content_other_status, null);
                break;
        }

        return new CoachOrderViewContentHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CoachOrderViewContentHolder holder, int position) {
        ItemOrderCoach item = mItems.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case AdapterCoachOrderContent.TYPE_ITEM_VIEW_EMPTY_HALF:
                // The adapter position at bind time; ItemClickListener reads it back from the tag
                // to find the row.
                holder.allView.setTag(position);
                holder.allView.setOnClickListener(mItemClickListener);
                break;
            case AdapterCoachOrderContent.TYPE_ITEM_VIEW_COACH_REST_HALF:
                holder.allView.setTag(position);
                holder.allView.setOnClickListener(mItemClickListener);
                break;
            case AdapterCoachOrderContent.TYPE_ITEM_VIEW_COACH_REST:
                holder.allView.setTag(position);
                holder.allView.setOnClickListener(mItemClickListener);
                holder.tvRest.setText(R.string.txt_order_coach_rest_ing);
                break;
            case AdapterCoachOrderContent.TYPE_ITEM_VIEW_WAIT_CONFIRM:
                holder.allView.setTag(position);
                holder.allView.setOnClickListener(mItemClickListener);
                ImageUtils.loadImage(mContext, item.user.avatar, holder.rvHead, R.drawable.default_student);
                holder.tvName.setText(item.user.name);
                holder.tvStatus.setText(R.string.txt_order_coach_wait_coach_confirm);
                // Pending and confirmed rows both set the vertical bar to the same fixed colour;
                // the status text is what tells them apart.
                holder.verticalLine.setBackgroundColor(Color.parseColor("#00d67a"));
                break;
            case AdapterCoachOrderContent.TYPE_ITEM_VIEW_HAS_CONFIRM:
                holder.allView.setTag(position);
                holder.allView.setOnClickListener(mItemClickListener);
                ImageUtils.loadImage(mContext, item.user.avatar, holder.rvHead, R.drawable.default_student);
                holder.tvName.setText(item.user.name);
                holder.tvStatus.setText(R.string.txt_order_coach_has_confirm);
                holder.verticalLine.setBackgroundColor(Color.parseColor("#00d67a"));
                break;
            case AdapterCoachOrderContent.TYPE_ITEM_VIEW_HAS_FINISH:
                holder.allView.setTag(position);
                holder.allView.setOnClickListener(mItemClickListener);
                ImageUtils.loadImage(mContext, item.user.avatar, holder.rvHead, R.drawable.default_student);
                holder.tvName.setText(item.user.name);
                break;
        }

        // Tints the top divider by the slot start time, which is in seconds and is multiplied by
        // 1000L to get milliseconds for formatting. A start formatted as 12:00 gets its own
        // colour. A start on a whole hour gets the darker hour colour: for example, 1501200000 %
        // 3600 == 0. A half-hour start such as 1501201800 gets the lighter one.
        holder.upLine.setVisibility(View.VISIBLE);
        if (DateUtils.formatDate(item.taskStartTime * 1000L, "HH:mm").equals("12:00")) {
            holder.upLine.setBackgroundColor(Color.parseColor("#ff3e3e"));
        } else if (item.taskStartTime % 3600 == 0){
            holder.upLine.setBackgroundColor(Color.parseColor("#d9d9d9"));
        } else {
            holder.upLine.setBackgroundColor(Color.parseColor("#ebebeb"));
        }

        // Only the final row shows a bottom divider, tinted by whether its end time falls on a
        // whole hour; every other row hides it, which also resets recycled holders.
        if (position == mItems.size() - 1) { // 底部留边
            holder.bottomLine.setVisibility(View.VISIBLE);
            if (item.taskEndTime % 3600 == 0){
                holder.bottomLine.setBackgroundColor(Color.parseColor("#d9d9d9"));
            } else {
                holder.bottomLine.setBackgroundColor(Color.parseColor("#ebebeb"));
            }
        } else {
            holder.bottomLine.setVisibility(View.GONE);
        }

        // Rest rows make both dividers fully transparent (alpha 00). This has to run after the
        // tinting above, or the tint would show through.
        if (viewType == TYPE_ITEM_VIEW_COACH_REST_HALF || viewType == TYPE_ITEM_VIEW_COACH_REST) {
            holder.bottomLine.setBackgroundColor(Color.parseColor("#00000000"));
            holder.upLine.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }

    /**
     * Fields a layout lacks stay null; for example, tvRest is set only for
     * TYPE_ITEM_VIEW_COACH_REST. onBindViewHolder touches only the fields that its view type fills
     * in.
     */
    public static class CoachOrderViewContentHolder extends RecyclerView.ViewHolder {
        private View upLine;
        private View allView;
        public TextView tvName;
        private TextView tvStatus;
        private View verticalLine;
        private RoundedImageView rvHead;
        private View bottomLine;
        private TextView tvRest;

        /**
         * Private, so holders are created only through onCreateViewHolder with a matching
         * viewType.
         */
        private CoachOrderViewContentHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_ITEM_VIEW_EMPTY_HALF:
                    allView = itemView.findViewById(R.id.all_item);
                    upLine = itemView.findViewById(R.id.empty_half_up);
                    bottomLine = itemView.findViewById(R.id.empty_half_bottom);
                    break;
                case TYPE_ITEM_VIEW_COACH_REST_HALF:
                    allView = itemView.findViewById(R.id.all_item);
                    upLine = itemView.findViewById(R.id.rest_half_view_up);
                    bottomLine = itemView.findViewById(R.id.rest_half_view_bottom);
                    break;
                case TYPE_ITEM_VIEW_COACH_REST:
                    allView = itemView.findViewById(R.id.all_item);
                    upLine = itemView.findViewById(R.id.rest_all_view_up);
                    bottomLine = itemView.findViewById(R.id.rest_all_view_bottom);
                    tvRest = itemView.findViewById(R.id.tv_resting);
                    break;
                case TYPE_ITEM_VIEW_WAIT_CONFIRM:
                    allView = itemView.findViewById(R.id.all_item);
                    rvHead = itemView.findViewById(R.id.rv_head); // 学员头像
                    tvName = itemView.findViewById(R.id.tv_name); // 学员名字
                    tvStatus = itemView.findViewById(R.id.tv_order_status); // 预约状态
                    upLine = itemView.findViewById(R.id.normal_up);
                    bottomLine = itemView.findViewById(R.id.normal_bottom);
                    verticalLine = itemView.findViewById(R.id.view_vertical_line);
                    break;
                case TYPE_ITEM_VIEW_HAS_CONFIRM:
                    allView = itemView.findViewById(R.id.all_item);
                    rvHead = itemView.findViewById(R.id.rv_head); // 学员头像
                    tvName = itemView.findViewById(R.id.tv_name); // 学员名字
                    tvStatus = itemView.findViewById(R.id.tv_order_status); // 预约状态
                    upLine = itemView.findViewById(R.id.has_confirm_up);
                    bottomLine = itemView.findViewById(R.id.has_confirm_bottom);
                    verticalLine = itemView.findViewById(R.id.view_vertical_line);
                    break;
                case TYPE_ITEM_VIEW_HAS_FINISH:
                    allView = itemView.findViewById(R.id.all_item);
                    rvHead = itemView.findViewById(R.id.rv_head); // 学员头像
                    tvName = itemView.findViewById(R.id.tv_name); // 学员名字
                    upLine = itemView.findViewById(R.id.other_status_up);
                    bottomLine = itemView.findViewById(R.id.other_status_bottom);
                    break;
            }
        }
    }

    private class ItemClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The position stored by onBindViewHolder.
            int position = (int) v.getTag();
            if (position == mItems.size() - 1) return; // 覆盖底部留白
            // The selection is stored before branching, so the popup and dialog callbacks later
            // act on this row. A TYPE_ITEM_VIEW_HAS_FINISH row has no case below, so tapping it
            // only updates the selection.
            mSelectedTimePosition = position;
            mSelectedItem = mItems.get(mSelectedTimePosition);
            switch (mSelectedItem.itemType) {
                case AdapterCoachOrderContent.TYPE_ITEM_VIEW_COACH_REST:
                    ToastUtils.show(R.string.toast_order_coach_please_order_work_time);
                    break;
                case AdapterCoachOrderContent.TYPE_ITEM_VIEW_WAIT_CONFIRM:
                    showUpdateOrCancelOrderPopupWindow(v);
                    break;
                case AdapterCoachOrderContent.TYPE_ITEM_VIEW_EMPTY_HALF:
                    // 预约之前判断是否已经超过了现在时间
                    boolean result = ItemCoachOrderTimeSchedule.isCurrentTimeMoreThanCourseStartTime(
                            mSelectedItem.taskStartTime, mSelectDayDate);
                    // A slot that has already started cannot be booked; the toast is shown and no
                    // dialog opens.
                    if (result) {
                        ToastUtils.show(R.string.txt_order_coach_this_time_not_support_order);
                        return;
                    }

                    // Marks the dialog as a new booking. parseTimeData builds the wheel entries
                    // around the tapped position for the selected day.
                    mIsUpdate = false;
                    createUpdateOrderTimeDialog(mContext,
                            ItemCoachOrderTimeSchedule.parseTimeData(mSelectedTimePosition, mItems, mSelectDayDate),
                            mContext.getString(R.string.txt_order_coach_dialog_title_order)).show();
                    break;
                case AdapterCoachOrderContent.TYPE_ITEM_VIEW_COACH_REST_HALF:
                    ToastUtils.show(R.string.toast_order_coach_please_order_work_time);
                    break;

                case AdapterCoachOrderContent.TYPE_ITEM_VIEW_HAS_CONFIRM:
                    ToastUtils.show(R.string.toast_order_coach_cancel_connect_coach_please);
                    break;
            }
        }
    }

    private class OnDialogUpdateOrAddOrderTimeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the cancel and confirm buttons are wired to this listener, so any other ID is
            // treated as confirm.
            int id = v.getId();
            if (id == R.id.tv_dialog_cancel) {
                // During an update the popup menu is still open under the dialog, so cancelling
                // closes both.
                if (mIsUpdate) mConfirmPopupWindow.dismiss();
                mUpdateTimeDialog.dismiss();
            } else { // 确认
                if (mIsUpdate) { // 如果是更新PopupWindow可见
                    // The dialog is passed into the request and dismissed from its callbacks, so
                    // it stays visible while the request is in flight.
                    updateCoachOrderTime(mSelectedItem.recordId, mUpdateTime, mUpdateTimeDialog);
                } else {
                    addCoachOrder(mCoachId, SPUtils.getInstance().getString("user_phone"), mUpdateTime, mUpdateTimeDialog);
                }
            }
        }
    }

    /**
     * 点击 PopupWindow 的Item事件
     */
    private class OnWindowUpdateOrCancelOrderTimeListener implements View.OnClickListener {
        /**
         * Only the cancel item and the change-time item are wired here, so the else branch means
         * change time.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.lay_order_coach_menu_cancel) { // 点击取消预约按钮
                DialogUtils.createConfirmDialogWithTitle(mContext,
                        mContext.getString(R.string.txt_order_coach_cancel_dialog_title),
                        mContext.getString(R.string.txt_order_coach_cancel_dialog_content),
                        mContext.getString(R.string.txt_order_coach_cancel_dialog_cancel),
                        mContext.getString(R.string.txt_order_coach_cancel_dialog_confirm), new DialogUtils.OnDialogButtonClickListener() {
                            @Override
                            public void onConfirm() {
                                // Reads mSelectedItem when the confirm button is pressed, so it
                                // uses the row that opened the popup.
                                cancelCoachOrderTime(mSelectedItem.recordId, mSelectedItem.taskStartTime, mConfirmPopupWindow);
                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();

            } else { // 点击变更时间按钮
                // Set before the dialog is built, so that its confirm button sends an update for
                // mSelectedItem.recordId.
                mIsUpdate = true;
                createUpdateOrderTimeDialog(mContext,
                        ItemCoachOrderTimeSchedule.parseTimeData(mSelectedTimePosition, mItems, mSelectDayDate),
                        mContext.getString(R.string.txt_order_coach_dialog_title_change_time)).show();
            }

        }
    }

    @SuppressLint("InflateParams")
    private void showUpdateOrCancelOrderPopupWindow(View v) {
        int[] position = new int[2];
        v.getLocationOnScreen(position);
        View contentView;
        if (mConfirmPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_order_coach_item_menu, null);
            mConfirmPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mConfirmPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            contentView = mConfirmPopupWindow.getContentView();
        }

        View confirmView = contentView.findViewById(R.id.lay_order_coach_menu_confirm);
        View confirmDivider = contentView.findViewById(R.id.lay_order_coach_menu_confirm_divide);
        View cancelView = contentView.findViewById(R.id.lay_order_coach_menu_cancel);
        View cancelDivider = contentView.findViewById(R.id.lay_order_coach_menu_cancel_divide);
        View phoneView = contentView.findViewById(R.id.lay_order_coach_menu_call);
        View phoneDivider = contentView.findViewById(R.id.lay_order_coach_menu_call_divide);
        View chatView = contentView.findViewById(R.id.lay_order_coach_menu_chat);
        View changeTimeView = contentView.findViewById(R.id.lay_order_coach_menu_change_time);
        View changeTimeDivider = contentView.findViewById(R.id.lay_order_coach_menu_change_time_divide);

        // The shared menu layout has more entries. Only cancel and change time stay visible here,
        // and the cancel divider is hidden.
        confirmView.setVisibility(View.GONE);
        confirmDivider.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        phoneDivider.setVisibility(View.GONE);
        chatView.setVisibility(View.GONE);
        cancelDivider.setVisibility(View.GONE);
        changeTimeView.setVisibility(View.VISIBLE);
        changeTimeDivider.setVisibility(View.VISIBLE);

        cancelView.setOnClickListener(mUpdateOrCancelTimeListener);
        changeTimeView.setOnClickListener(mUpdateOrCancelTimeListener);

        // 上方空间足够时在条目上方显示菜单，否则在下方显示
        if (position[1] - ScreenUtils.dip2px(mContext, 48) - ScreenUtils.getStatusBarHeight(mContext)
                > ScreenUtils.dip2px(mContext, 80)) {
            mConfirmPopupWindow.getContentView().findViewById(R.id.lay_order_popup).setBackgroundResource(R.drawable.bg_order_coach_menu_above);
            mConfirmPopupWindow.setAnimationStyle(R.style.order_coach_pw_anim_style_top);

            // Moves the window from below the anchor to above it by subtracting the row height and
            // 80.5dp. For example, if dip2px scales by 2, a row at y=400 with a 50px status bar
            // gives 400-96-50=254, which is more than 160, so the menu opens above.
            mConfirmPopupWindow.showAsDropDown(v, 0, 0 - ScreenUtils.dip2px(mContext, 80.5f) - v.getHeight());
        } else {
            mConfirmPopupWindow.getContentView().findViewById(R.id.lay_order_popup).setBackgroundResource(R.drawable.bg_order_coach_menu_below);
            mConfirmPopupWindow.setAnimationStyle(R.style.order_coach_pw_anim_style_bottom);

            // Not enough room above, so the menu drops below the row and overlaps its bottom edge
            // by 5dp.
            mConfirmPopupWindow.showAsDropDown(v, 0, 0 - ScreenUtils.dip2px(mContext, 5));
        }
    }

    /**
     * Builds a new Dialog on every call and replaces mUpdateTimeDialog. timeData supplies the
     * wheel labels, the matching slot items and the default index.
     */
    private Dialog createUpdateOrderTimeDialog(Context context, ItemCoachOrderTimeSchedule timeData, String title) {
        List<String> startTimeItems = timeData.enableOrderTimeStrList;
        List<ItemOrderCoach> orderInfoItems = timeData.orderInfoItems;
        int startTimeDefaultPosition = timeData.selectedPosition;

        mUpdateTimeDialog = new Dialog(context, R.style.CustomDialog);

        View contentView = View.inflate(context, R.layout.dialog_order_coach_update_time, null);
        TextView tvTitle = contentView.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title);
        final TextView tvEndTime = contentView.findViewById(R.id.tv_end_time);
        WheelView startTimeWheel = contentView.findViewById(R.id.wheel_start_time);
        // onSelected subtracts one from selectedIndex before indexing orderInfoItems, which
        // matches this offset of 1. If the offset changes, that subtraction must change with it.
        startTimeWheel.setOffset(1);
        startTimeWheel.setSeletion(startTimeDefaultPosition);
        // Seeds mUpdateTime with the default slot so that confirming without scrolling still sends
        // a time.
        mUpdateTime = orderInfoItems.get(startTimeDefaultPosition).taskStartTime;
        // Every booking lasts one hour: a 09:30 start shows 10:30. The sum is long arithmetic, so
        // the milliseconds do not overflow.
        tvEndTime.setText(DateUtils.formatDate((mUpdateTime + 3600) * 1000, "HH:mm"));
        startTimeWheel.setItems(startTimeItems);
        startTimeWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                mUpdateTime = orderInfoItems.get(selectedIndex - 1).taskStartTime;
                tvEndTime.setText(DateUtils.formatDate((mUpdateTime+ 3600) * 1000, "HH:mm"));
            }
        });

        TextView tvCancel = contentView.findViewById(R.id.tv_dialog_cancel);
        TextView tvConfirm = contentView.findViewById(R.id.tv_dialog_confirm);
        View layDialog = contentView.findViewById(R.id.lay_dialog);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        // The dialog is 80% of the screen width; for example, 1080px gives 864px.
        layoutParams.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
        layDialog.setLayoutParams(layoutParams);

        tvCancel.setOnClickListener(mDialogUpdateOrAddOrderTimeListener);
        tvConfirm.setOnClickListener(mDialogUpdateOrAddOrderTimeListener);

        mUpdateTimeDialog.setContentView(contentView);

        return mUpdateTimeDialog;
    }

    /**
     * 预约课程
     */
    private void addCoachOrder(String coachId, String phone, final long dayFromTime, final Dialog dialog) {
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        map.put("coachId", coachId);
        map.put("phone", phone);
        map.put("dayFromTime", dayFromTime + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/book", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                if (dialog != null) dialog.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        ((ActivityOrderCoach) mContext).showFragment(mCurrentDay);

                        // 给教练发送预约消息
                        String orderDate = DateUtils.formatDate(dayFromTime * 1000, "yyyy-MM-dd");
                        String startTime = DateUtils.formatDate(dayFromTime * 1000, "HH:mm");
                        String endTime = DateUtils.formatDate((dayFromTime + 3600) * 1000, "HH:mm");
                        String userPhone = SPUtils.getInstance().getString("user_phone");
                        IMSendMsgUtils.sendOrderMessage(mCoachUserId,
                                String.format(mContext.getString(R.string.txt_order_coach_success_push_msg), orderDate, startTime, endTime, userPhone));

                        // 是否已经是此教练的预约学员
                        mItemCoach.isUserOrderedCoach = true;
                        SPUtils.getInstance().saveCurrentCoach(mItemCoach);
                    }
                    ToastUtils.show(responseBase.message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * scheduleId is the selected row's recordId. On success both the dialog and the menu popup
     * close, and the coach is told the new date and time.
     */
    private void updateCoachOrderTime(int scheduleId, final long dayFromTime, final Dialog dialog) {
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        map.put("scheduleId", scheduleId + "");
        map.put("dayFromTime", dayFromTime + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/update-book", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        ((ActivityOrderCoach) mContext).showFragment(mCurrentDay);
                        mConfirmPopupWindow.dismiss();
                        String orderData = DateUtils.formatDate(dayFromTime * 1000, "yyyy-MM-dd HH:mm");
                        String userPhone = SPUtils.getInstance().getString("user_phone");
                        IMSendMsgUtils.sendOrderMessage(mCoachUserId,
                                String.format(mContext.getString(R.string.txt_order_coach_change_order_push_msg), orderData, userPhone));
                        // 是否已经是此教练的预约学员
                        mItemCoach.isUserOrderedCoach = true;
                        SPUtils.getInstance().saveCurrentCoach(mItemCoach);
                    }
                    ToastUtils.show(responseBase.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
            }
        });
    }

    /**
     * No dialog is involved; the popup closes only when the reply has cn == 0. courseStartTime is
     * used only to format the date in the coach message. On a network error nothing happens and
     * the popup stays open.
     */
    private void cancelCoachOrderTime(int scheduleId, final long courseStartTime, final PopupWindow confirmPopupWindow) {
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        map.put("scheduleId", scheduleId + "");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/canel-book", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        String orderData = DateUtils.formatDate(courseStartTime * 1000, "yyyy-MM-dd HH:mm");
                        ((ActivityOrderCoach) mContext).showFragment(mCurrentDay);
                        confirmPopupWindow.dismiss();
                        String userPhone = SPUtils.getInstance().getString("user_phone");
                        IMSendMsgUtils.sendOrderMessage(mCoachUserId,
                                String.format(mContext.getString(R.string.txt_order_coach_cancel_order_push_msg), orderData, userPhone));

                        // 是否已经是此教练的预约学员
                        mItemCoach.isUserOrderedCoach = true;
                        SPUtils.getInstance().saveCurrentCoach(mItemCoach);
                    }
                    ToastUtils.show(responseBase.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * A null or empty list keeps the old rows and the old day date but still triggers a refresh.
     * Otherwise mItems is cleared and refilled in place, and mSelectDayDate is updated with it.
     */
    public void notifyData(List<ItemOrderCoach> items, long selectDayDate) {
        if (items != null && items.size() > 0) {
            mSelectDayDate = selectDayDate;
            mItems.clear();
            mItems.addAll(items);
        }
        super.notifyDataSetChanged();
    }
}
