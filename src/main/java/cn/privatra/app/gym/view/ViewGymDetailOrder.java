/*
 * Shows a gym's bookable projects as a horizontal row and, for the chosen project, a row of days
 * fetched from the server with each day's booking state. setData stores the gym and a copy of the
 * projects, then rebuilds the project row; building the chosen item clears the day row, shows its
 * description and starts a day request, whose success stores the days on that project and builds
 * the day row. Tapping a project moves the chosen position and redraws every project item, which
 * fetches days again; tapping a day opens the court order screen or shows a toast, depending on
 * its status. bindData must run before setData, because the day request uses the queue it stores.
 */
package cn.privatra.app.gym.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.OnTouchWithoutSwipeRefreshLayout;
import cn.privatra.app.gym.activity.ActivityGymCourtOrder;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.gym.model.ItemGymProject;
import cn.privatra.app.gym.model.ItemGymProjectDay;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ViewGymDetailOrder extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private LinearLayout layOrderProjects;
    private LinearLayout layOrderDay;
    private View layDes;
    private TextView tvDes;

    /**
     * Owned copy of the projects: setData clears it and adds the caller's items, so later changes
     * to the caller's list are not seen here.
     */
    private List<ItemGymProject> mItems;
    /**
     * Index into mItems of the project whose days are shown; reset to 0 each time the project row
     * is rebuilt.
     */
    private int mChosenPosition;
    private ItemGym mGym;
    private RequestQueue mQueue;

    public ViewGymDetailOrder(Context context) {
        this(context, null);
    }

    public ViewGymDetailOrder(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGymDetailOrder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
        initView();
    }

    private void initVariable() {
        mContext = getContext();
        mItems = new ArrayList<>();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.view_gym_detail_order, this);
        layOrderProjects = (LinearLayout) findViewById(R.id.lay_gym_detail_projects);
        layOrderDay = (LinearLayout) findViewById(R.id.lay_gym_detail_day);
        tvDes = (TextView) findViewById(R.id.tv_gym_detail_des);
        layDes = findViewById(R.id.lay_gym_detail_des);
        tvDes = (TextView) findViewById(R.id.tv_gym_detail_des);
    }

    public void bindData(RequestQueue queue, SwipeRefreshLayout swipeRefreshLayout) {
        this.mQueue = queue;
        OnTouchWithoutSwipeRefreshLayout onTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeRefreshLayout);
        findViewById(R.id.sv_gym_detail_project).setOnTouchListener(onTouchWithoutSwipeRefreshLayout);
        findViewById(R.id.sv_gym_detail_day).setOnTouchListener(onTouchWithoutSwipeRefreshLayout);
    }

    public void setData(ItemGym gym, boolean isHide, List<ItemGymProject> items) {
        mGym = gym;
        mItems.clear();
        mItems.addAll(items);
        // The whole view is hidden when there are no projects or the caller asks for it; items
        // must not be null, since addAll runs before this check.
        if (mItems.size() <= 0 || isHide) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            resetProjects();
            // resetProjects has already started a day request while building the chosen item; this
            // second call cancels that one through the shared tag, so only the latest request is
            // kept.
            getDayDateFromServer();
        }
    }

    private void resetProjects() {
        mChosenPosition = 0;
        layOrderProjects.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            View view = createOneProjectView(i);
            layOrderProjects.addView(view);
            // Layout params exist only after addView, because the item was inflated without a
            // parent. Each project is the screen width divided by 4.5, e.g. 1080 px gives 240 px,
            // so about four and a half items fit on screen.
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            params.width = (int) (ScreenUtils.getScreenWidth(mContext) / 4.5);
            params.height = LayoutParams.MATCH_PARENT;
        }
    }

    @SuppressLint("InflateParams")
    private View createOneProjectView(int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gym_detail_project, null);
        ProjectHolder holder = new ProjectHolder(view);
        view.setTag(holder);
        // A keyed tag is stored beside the plain holder tag and does not replace it, so getTag()
        // still returns the holder.
        view.setTag(R.id.id_view_position_tag, position);
        view.setOnClickListener(this);
        // The holder is passed in directly because the view is not yet a child of the row, so the
        // lookup by position in refreshProjectItemView could not find it.
        refreshProjectItemView(position, holder);
        return view;
    }

    private void refreshProjectItemView(int position, @Nullable ProjectHolder holder) {
        ItemGymProject item = mItems.get(position);
        // A null holder, as passed from onClick, is looked up from the row child at the same
        // index, so the row's children must stay in step with mItems.
        if (holder == null) holder = (ProjectHolder) layOrderProjects.getChildAt(position).getTag();
        holder.tvName.setText(item.name);
        ImageUtils.loadImage(mContext, item.img, holder.ivProject, 0);

        if (position == mChosenPosition) {
            // The chosen item's background is a gradient built from the project's two colour
            // strings; a bad colour string is caught and leaves the previous background in place.
            try {
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{Color.parseColor(item.colorStart), Color.parseColor(item.colorEnd)});
                gradientDrawable.setCornerRadius(ScreenUtils.dip2px(mContext, 15));
                holder.layImg.setBackgroundDrawable(gradientDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.viewChosenArrow.setVisibility(View.VISIBLE);
            holder.tvName.setTextColor(Color.parseColor("#373737"));
            // The day row is cleared here because resetDays only appends; the new days arrive
            // through the request below.
            layOrderDay.removeAllViews();

            if (TextUtils.isEmpty(item.des)) {
                layDes.setVisibility(GONE);
            } else {
                layDes.setVisibility(VISIBLE);
                tvDes.setText(item.des);
            }
            // Every redraw of the chosen item starts a new request, so a tap on a project, which
            // redraws all items, issues exactly one.
            getDayDateFromServer();
        } else {
            holder.layImg.setBackgroundResource(R.drawable.shape_gym_detail_project_not_chosen);
            holder.tvName.setTextColor(Color.parseColor("#767676"));
            holder.viewChosenArrow.setVisibility(View.GONE);
        }
    }

    private void getDayDateFromServer() {
        // Drops any request still pending under the tag passed to post below, so a late reply for
        // an earlier project does not add days to the row.
        mQueue.cancelAll("volley_tag_days");
        final ItemGymProject item = mItems.get(mChosenPosition);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // mGym is read here, so setData must have stored a gym before any day request.
        params.put("clubId", String.valueOf(mGym.id));
        params.put("courtProjectId", item.id);

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/subscribe/getWeekTime", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase bean = ItemResponseBase.parse(response);
                    // A cn of 0 counts as success; any other code shows the server's message and
                    // leaves the day row empty.
                    if (bean.cn == 0) {
                        // Days are saved on the project captured when the request was made, and
                        // the row is then built from the project that is currently chosen.
                        item.days = ItemGymProjectDay.parseList(mContext, bean.data);
                        resetDays();
                    } else {
                        ToastUtils.show(bean.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_data_load_get_data_fail);
            }
        }, "volley_tag_days");
    }

    private void resetDays() {
        if (mItems.size() > 0) {
            for (int i = 0; i < mItems.get(mChosenPosition).days.size(); i++) {
                View view = createOneDayView(i);
                layOrderDay.addView(view);
                LayoutParams params = (LayoutParams) view.getLayoutParams();
                // Each day is the screen width divided by 4.3, e.g. 1080 px gives 251 px after
                // truncation.
                params.width = (int) (ScreenUtils.getScreenWidth(mContext) / 4.3);
                params.height = LayoutParams.MATCH_PARENT;
            }
        }
    }

    @SuppressLint("InflateParams")
    private View createOneDayView(int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gym_detail_day, null);
        DayHolder holder = new DayHolder(view);
        view.setTag(holder);
        view.setTag(R.id.id_view_position_tag, position);
        view.setOnClickListener(this);
        refreshDayItemView(position, holder);
        return view;
    }

    private void refreshDayItemView(int position, DayHolder holder) {
        // Reads the chosen project's days, so position must fall within the list stored by the
        // latest reply.
        ItemGymProjectDay item = mItems.get(mChosenPosition).days.get(position);
        holder.tvWeek.setText(item.week);
        holder.tvDate.setText(item.date);

        // Normal shows the order label on the enabled background, Full shows the full label, and
        // Empty keeps the order label on the full background.
        if (item.status == ItemGymProjectDay.Status.Normal) {
            holder.tvOrder.setText(R.string.txt_gym_detail_order);
            holder.tvOrder.setBackgroundResource(R.drawable.shape_gym_detail_day_order_enable);
        } else if (item.status == ItemGymProjectDay.Status.Full) {
            holder.tvOrder.setText(R.string.txt_gym_detail_order_full);
            holder.tvOrder.setBackgroundResource(R.drawable.shape_gym_detail_day_order_full);
        } else if (item.status == ItemGymProjectDay.Status.Empty) {
            holder.tvOrder.setText(R.string.txt_gym_detail_order);
            holder.tvOrder.setBackgroundResource(R.drawable.shape_gym_detail_day_order_full);
        }
    }

    @Override
    public void onClick(View view) {
        // Project items are checked first; the tapped index becomes chosen and every item is
        // redrawn so that only one shows the chosen style, and return keeps the day loop from
        // running.
        for (int i = 0; i < layOrderProjects.getChildCount(); i++) {
            if (view == layOrderProjects.getChildAt(i)) {
                mChosenPosition = i;
                for (int j = 0; j < mItems.size(); j++) refreshProjectItemView(j, null);
                return;
            }
        }

        for (int i = 0; i < layOrderDay.getChildCount(); i++) {
            if (view == layOrderDay.getChildAt(i)) {
                ItemGymProjectDay item = mItems.get(mChosenPosition).days.get(i);
                // Only a Normal day opens the order screen, receiving the gym, the chosen project
                // and the day index; Full and every other status only show a toast.
                if (item.status == ItemGymProjectDay.Status.Normal) {
                    ActivityGymCourtOrder.redirectToActivity(mContext, mGym, mItems.get(mChosenPosition), i);
                } else if (item.status == ItemGymProjectDay.Status.Full) {
                    ToastUtils.show(R.string.toast_gym_detail_order_has_sell_out);
                } else {
                    ToastUtils.show(R.string.toast_gym_detail_order_full);
                }
                break;
            }
        }
    }

    /**
     * Caches a project item's subviews once, kept as the item's plain tag so later redraws skip
     * findViewById.
     */
    class ProjectHolder {
        View layImg;
        ImageView ivProject;
        TextView tvName;
        View viewChosenArrow;

        ProjectHolder(View itemView) {
            layImg = itemView.findViewById(R.id.lay_gym_detail_project_img);
            ivProject = (ImageView) itemView.findViewById(R.id.iv_gym_detail_project);
            tvName = (TextView) itemView.findViewById(R.id.tv_gym_detail_project_name);
            viewChosenArrow = itemView.findViewById(R.id.iv_gym_detail_project_chosen_arrow);
        }
    }

    /**
     * Caches a day item's three text views, kept as the item's plain tag.
     */
    class DayHolder {
        TextView tvWeek;
        TextView tvDate;
        TextView tvOrder;

        DayHolder(View itemView) {
            tvWeek = (TextView) itemView.findViewById(R.id.tv_gym_detail_day_week);
            tvDate = (TextView) itemView.findViewById(R.id.tv_gym_detail_day_date);
            tvOrder = (TextView) itemView.findViewById(R.id.tv_gym_detail_day_order);
        }
    }
}
