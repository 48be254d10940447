/*
 * Draws a bar of four order-list tabs and tracks which one is selected, switching each tab's icon
 * between a selected and an unselected drawable. A tap on a tab goes through setCurrentIndex,
 * which repaints every icon and then notifies the listener, so setting the index from code fires
 * the callback too.
 */
package cn.privatra.app.gym.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.privatra.app.R;

public class ViewGymOrderListTab extends LinearLayout implements View.OnClickListener {

    /**
     * Both icon arrays are indexed by tab position and must keep the same order as the four tabs
     * in the layout.
     */
    private final int[] TAB_IMAGE_RES_SELECTED = {
            R.drawable.tab_gym_order_all_selected,
            R.drawable.tab_gym_order_paying_selected,
            R.drawable.tab_gym_order_paid_selected,
            R.drawable.tab_gym_order_started_selected
    };

    private final int[] TAB_IMAGE_RES_NOT_SELECTED = {
            R.drawable.tab_gym_order_all_not_selected,
            R.drawable.tab_gym_order_paying_not_selected,
            R.drawable.tab_gym_order_paid_not_selected,
            R.drawable.tab_gym_order_started_not_selected
    };

    private Context mContext;

    private LinearLayout[] layTabs;
    private ImageView[] ivTabs;

    /**
     * Starts at 0, but no icon is switched until setCurrentIndex is first called.
     */
    private int mCurrentIndex;
    private OnTabClickListener mListener;

    public ViewGymOrderListTab(Context context) {
        super(context);
        init();
    }

    public ViewGymOrderListTab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewGymOrderListTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        initVariable();
        initView();
    }

    private void initVariable() {
        mContext = getContext();
    }

    public interface OnTabClickListener {
        void onTabClick(int index);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }

    /**
     * An index outside 0 to 3 leaves every tab unselected and is still passed to the listener.
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
        for (int i = 0; i < layTabs.length; i++) {
            if (i == mCurrentIndex) {
                ivTabs[i].setImageResource(TAB_IMAGE_RES_SELECTED[i]);
            } else {
                ivTabs[i].setImageResource(TAB_IMAGE_RES_NOT_SELECTED[i]);
            }
        }
        // With no listener set, only the icons change.
        if (mListener != null) {
            mListener.onTabClick(mCurrentIndex);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.view_gym_order_list_tab, this);

        LinearLayout layContainer = (LinearLayout) findViewById(R.id.lay_gym_order_tab_container);
        // Fixed at four, matching the length of the two icon arrays.
        layTabs = new LinearLayout[4];
        ivTabs = new ImageView[4];

        for (int i = 0; i < 4; i++) {
            // Tabs are read from the container's even positions 0, 2, 4 and 6, skipping the
            // children between them; each tab's first child must be its ImageView.
            layTabs[i] = (LinearLayout) layContainer.getChildAt(i * 2);
            ivTabs[i] = (ImageView) layTabs[i].getChildAt(0);
            layTabs[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < layTabs.length; i++) {
            // The loop keeps running after a match, but only one tab can equal the tapped view.
            if (view == layTabs[i]) setCurrentIndex(i);
        }
    }
}
