/*
 * Settings screen for the course reminder: an on/off switch and a choice of 1 to 5 hours of
 * advance notice. Both values are stored through SPUtils under the two public keys, where other
 * code can read them. bindData reads the switch (default on) and hides the hour panel when it is
 * off. refreshUi rebuilds the five hour rows whenever the selection changes. Toggling the switch
 * saves the new state and animates the panel's scale in or out.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.view.TitleView;

public class ActivityGroupCourseRemindSetting extends BaseActivity implements View.OnClickListener {
    /**
     * Public keys. Readers should use the same defaults as this screen: true for the switch and 1
     * for the hours.
     */
    public static final String SCHEDULE_TABLE_REMIND_SWITCH = "schedule_table_remind_switch";
    public static final String SCHEDULE_TABLE_REMIND_ADVANCE_HOUR = "schedule_table_remind_advance_hour";

    public static void redirectToActivity(Context from) {
        Intent intent = new Intent(from, ActivityGroupCourseRemindSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    private Activity mActivity;

    private View ivBack;

    private ImageView ivScheduleRemind;
    private LinearLayout lyAdvanceTimeContent;
    private LinearLayout lyRemindTime;

    private OnTimeClickListener mOnTimeClickListener;

    /**
     * Holds the hour value itself, from 1 to 5, not a zero-based index. It defaults to 1 when
     * nothing is stored.
     */
    private int mCurrentAdvanceHourPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_course_remind_setting);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mOnTimeClickListener = new OnTimeClickListener();
        mCurrentAdvanceHourPosition = SPUtils.getInstance().getInt(SCHEDULE_TABLE_REMIND_ADVANCE_HOUR, 1);
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();

        ivScheduleRemind = (ImageView) findViewById(R.id.iv_group_course_remind_setting_switch);
        lyAdvanceTimeContent = (LinearLayout) findViewById(R.id.lay_group_course_remind_setting_time_list);
        lyRemindTime = (LinearLayout) findViewById(R.id.lay_group_course_remind_setting_switch_on_content);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivScheduleRemind.setOnClickListener(this);
    }

    private void bindData() {
        ivScheduleRemind.setSelected(SPUtils.getInstance().getBoolean(SCHEDULE_TABLE_REMIND_SWITCH, true));
        // INVISIBLE keeps the panel's space in the layout. Its scale is still 1, so switching on
        // from this state shows it at full size straight away.
        if (!ivScheduleRemind.isSelected()) {
            lyRemindTime.setVisibility(View.INVISIBLE);
        }
        refreshUi();
    }

    private void refreshUi() {
        lyAdvanceTimeContent.removeAllViews();
        // Builds five rows for 1 to 5 hours. Each row's tag holds its hour value, so tapping the
        // third row stores 3.
        for (int i = 1; i < 6; i++) {
            View itemView = View.inflate(mActivity, R.layout.item_group_course_remain_hours, null);
            LinearLayout layItem = (LinearLayout) itemView.findViewById(R.id.lay_group_course_remain_item);
            TextView tvHours = (TextView) itemView.findViewById(R.id.tv_group_course_remain_item_hours);
            ImageView ivSelected = (ImageView) itemView.findViewById(R.id.iv_group_course_remain_item_selected);

            tvHours.setText(String.format(getString(R.string.txt_group_course_remind_setting_begin_remind_hour), String.valueOf(i)));
            // Only the row whose value matches the stored hours shows the check mark.
            ivSelected.setVisibility(i == mCurrentAdvanceHourPosition ? View.VISIBLE : View.INVISIBLE);

            layItem.setTag(i);
            layItem.setOnClickListener(mOnTimeClickListener);
            lyAdvanceTimeContent.addView(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == ivScheduleRemind) {
            ivScheduleRemind.setSelected(!ivScheduleRemind.isSelected());
            // The panel is made visible first so the scale animation can be seen. When switching
            // off it stays VISIBLE but is scaled to zero, and the top-left pivot makes it shrink
            // toward that corner.
            lyRemindTime.setVisibility(View.VISIBLE);
            lyRemindTime.setPivotX(0);
            lyRemindTime.setPivotY(0);
            lyRemindTime.animate().setDuration(500)
                    .scaleX(ivScheduleRemind.isSelected() ? 1 : 0)
                    .scaleY(ivScheduleRemind.isSelected() ? 1 : 0)
                    .setInterpolator(new AnticipateOvershootInterpolator())
                    .start();
            // The switch state is saved right away, with no separate confirm step.
            SPUtils.getInstance().putBoolean(SCHEDULE_TABLE_REMIND_SWITCH, ivScheduleRemind.isSelected());
        }
    }

    private class OnTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag was set as an Integer in refreshUi and is unboxed here.
            mCurrentAdvanceHourPosition = (int) v.getTag();
            SPUtils.getInstance().putInt(SCHEDULE_TABLE_REMIND_ADVANCE_HOUR, mCurrentAdvanceHourPosition);
            // The rows are rebuilt so the check mark moves to the row just tapped.
            refreshUi();
        }
    }
}
