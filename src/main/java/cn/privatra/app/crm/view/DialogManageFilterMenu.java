/*
 * Shows a dropdown-style list of filter options in a dialog whose position and margins the caller
 * sets. Callers chain build, setData, setOnItemClickListener and setLayoutAttributes, then call
 * show. setData must come before any selection call, because selection indexes the row views it
 * creates. A tap dismisses the dialog, moves the selected state to the tapped row, and reports the
 * tab index given to build along with the row index.
 */
package cn.privatra.app.crm.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemManageFilterMenu;

import java.util.List;

public class DialogManageFilterMenu extends Dialog implements View.OnClickListener{

    private Context mContext;
    private List<ItemManageFilterMenu> mItems;
    private LinearLayout layMenu;
    private ScrollView svMenu;

    /**
     * -1 means no row is selected; otherwise it is an index into the child views of layMenu.
     */
    private int mSelectedPosition = -1;

    /**
     * Layout params of the inflated root, kept so setLayoutAttributes can change its margins after
     * inflation.
     */
    private LinearLayout.LayoutParams mRootLayoutParams;

    /**
     * Passed back unchanged in every click callback, so one listener can serve the menus of
     * several tabs.
     */
    private int mTabPosition;

    /**
     * Number of rows shown before the list has to scroll.
     */
    private int MAX_SHOW_COUNT = 9;

    private OnMenuItemClickListener mOnItemClickListener;

    private DialogManageFilterMenu(@NonNull Context context, int tabPosition) {
        super(context, R.style.CustomDialog);
        mTabPosition = tabPosition;
        init();
    }

    private void init() {
        mContext = getContext();
        View inflate = View.inflate(mContext, R.layout.dialog_manage_filter_menu, null);
        layMenu = (LinearLayout) inflate.findViewById(R.id.lay_dialog_manage_filter_menu_items);
        mRootLayoutParams = (LinearLayout.LayoutParams) inflate.findViewById(R.id.lay_dialog_manage_filter_root).getLayoutParams();

        svMenu = (ScrollView) inflate.findViewById(R.id.sv_dialog_manage_filter_menu);
        setContentView(inflate);
    }

    public DialogManageFilterMenu setOnItemClickListener(OnMenuItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public static DialogManageFilterMenu build(Context context, int tabPosition) {
        return new DialogManageFilterMenu(context, tabPosition);
    }

    @SuppressLint("InflateParams")
    private View addItemToLayout(ItemManageFilterMenu item) {
        // Inflated without a parent and then added, so the row takes its layout params from
        // layMenu.
        View itemView =  LayoutInflater.from(mContext).inflate(R.layout.item_manage_filter_menu, null);
        layMenu.addView(itemView);
        TextView tvMenuTitle = (TextView) itemView.findViewById(R.id.tv_manage_filter_menu);
        tvMenuTitle.setText(item.content);
        return itemView;
    }

    /**
     * The height counts 36 dp per row plus 10 dp. Above MAX_SHOW_COUNT rows it stops at 8.5 rows,
     * so half a row shows. Example: 5 items give 36*5+10 = 190 dp, and 12 items give 36*8.5+10 =
     * 316 dp. Each row is tagged with its index for onClick.
     */
    public DialogManageFilterMenu setData(List<ItemManageFilterMenu> items) {

        // show half an item at the bottom when the list scrolls
        int menuHeight;
        if (items.size() > MAX_SHOW_COUNT) {
            menuHeight = ScreenUtils.dip2px(mContext, (float) (36 * (MAX_SHOW_COUNT - 0.5) + 10));
        } else {
            menuHeight = ScreenUtils.dip2px(mContext, 36 * items.size() + 10);
        }
        svMenu.getLayoutParams().height = menuHeight;

        mItems = items;
        // Earlier rows are removed, so calling setData again replaces the list instead of
        // appending to it.
        layMenu.removeAllViews();
        for (int i = 0; i<mItems.size();i++) {
            View view = addItemToLayout(mItems.get(i));
            view.setTag(i);
            view.setOnClickListener(this);
        }

        return this;
    }

    public DialogManageFilterMenu setLayoutAttributes(int gavity, int windowX, int windowY, int marginLeft, int marginRight) {
        return setLayoutAttributes(gavity, windowX, windowY, marginLeft, marginRight, -1, -1);
    }

    /**
     * A value of -1 leaves that window coordinate or margin as it was, so -1 itself can never be
     * set. The shorter overload passes -1 for the top and bottom margins.
     */
    public DialogManageFilterMenu setLayoutAttributes(int gravity, int windowX, int windowY, int marginLeft, int marginRight, int marginTop, int marginBottom) {

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = gravity;

        if (-1 != windowX) {
            layoutParams.x = windowX;
        }
        if (-1 != windowY) {
            layoutParams.y = windowY;
        }
        window.setAttributes(layoutParams);

        if (-1 != marginLeft) {
            mRootLayoutParams.leftMargin = marginLeft;
        }
        if (-1 != marginRight) {
            mRootLayoutParams.rightMargin = marginRight;
        }

        if (-1 != marginTop) {
            mRootLayoutParams.topMargin = marginTop;
        }
        if (-1 != marginBottom) {
            mRootLayoutParams.bottomMargin = marginBottom;
        }

        return this;
    }

    /**
     * Clears the selected state of the old row before marking the new one, and -1 only clears.
     * position must be a valid row index from the last setData call.
     */
    public void setSelectedPosition(int position) {
        if (mSelectedPosition != -1) {
            layMenu.getChildAt(mSelectedPosition).setSelected(false);
        }
        if (position != -1) {
            layMenu.getChildAt(position).setSelected(true);
        }
        mSelectedPosition = position;
    }

    @Override
    public void show() {
        super.show();
        // Posted so the scroll runs after the list has been laid out. Example: with row 10
        // selected and MAX_SHOW_COUNT 9, the list scrolls by (10+2-9)*36 = 108 dp.
        svMenu.post(new Runnable() {
            @Override
            public void run() {
                svMenu.scrollTo(0, ScreenUtils.dip2px(mContext, (mSelectedPosition + 2 - MAX_SHOW_COUNT) * 36));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Without a listener a tap does nothing, not even dismiss the dialog or change the
        // selection.
        if (null != mOnItemClickListener) {
            dismiss();
            if (mSelectedPosition != -1) {
                layMenu.getChildAt(mSelectedPosition).setSelected(false);
            }
            int position = (Integer) v.getTag();
            mSelectedPosition = position;
            layMenu.getChildAt(position).setSelected(true);
            mOnItemClickListener.onFilterItemClick(mTabPosition, mSelectedPosition);
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public interface OnMenuItemClickListener {
        void onFilterItemClick(int tabPosition, int menuPosition);
    }
}
