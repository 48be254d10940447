/*
 * A dialog that shows a vertical list of menu rows, each with an optional icon, a label and an
 * unread badge. It is created through build. setData inflates one row per ItemDialogMenu into
 * layMenu, tags each row with its index, and on a tap dismisses and reports that index to the
 * listener. mExtraPadding is shared by setData and setItemExtraLeftRightPadding, so row padding
 * ends up the same whichever is called first. setLayoutAttributes positions the window and changes
 * the menu container's margins.
 */
package cn.privatra.app.common.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.util.ScreenUtils;

import java.util.List;

@SuppressWarnings("unused")
public class DialogMenu extends Dialog {
    private Context mContext;
    private OnMenuItemClickListener mOnItemClickListener;

    /**
     * Extra side padding in dp, added to a base of 15 dp per row.
     */
    private int mExtraPadding = 0;

    /**
     * Captured once from layMenu, then changed in place by setLayoutAttributes.
     */
    private LinearLayout.LayoutParams mMenuLayoutParams;

    private LinearLayout layMenu;

    private DialogMenu(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);

        init();
    }

    private void init() {
        mContext = getContext();

        View dialogView = View.inflate(mContext, R.layout.dialog_menu, null);
        layMenu = (LinearLayout) dialogView.findViewById(R.id.lay_dialog_menu);
        mMenuLayoutParams = (LinearLayout.LayoutParams) layMenu.getLayoutParams();

        setContentView(dialogView);
    }


    public DialogMenu setOnItemClickListener(OnMenuItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public static DialogMenu build(Context context) {
        return new DialogMenu(context, R.style.CustomDialog);
    }

    @SuppressLint("InflateParams")
    private View addItemToLayout(ItemDialogMenu item) {
        // Inflated without a parent, so the row's root layout_* attributes are dropped; addView
        // gives it the container's default layout params.
        View menuItem = LayoutInflater.from(mContext).inflate(R.layout.item_menu, null);
        layMenu.addView(menuItem);

        // An imgRes of 0 means no icon.
        if (item.imgRes == 0) {
            menuItem.findViewById(R.id.iv_menu).setVisibility(View.GONE);
        } else {
            menuItem.findViewById(R.id.iv_menu).setVisibility(View.VISIBLE);
            ((ImageView) menuItem.findViewById(R.id.iv_menu)).setImageResource(item.imgRes);
        }

        ((TextView) menuItem.findViewById(R.id.tv_menu)).setText(item.text);

        BadgeView badgeViewMenuUnread = (BadgeView) menuItem.findViewById(R.id.tv_menu_unread);
        // The row is hidden with INVISIBLE rather than GONE. With BadgeView's own setVisibility
        // this only stops the badge painting, and the badge keeps its space.
        badgeViewMenuUnread.setVisibility(item.showUnread ? View.VISIBLE : View.INVISIBLE);

        setExtraPadding(menuItem);
        return menuItem;
    }

    /**
     * 设置菜单按钮
     */
    public DialogMenu setData(List<ItemDialogMenu> data) {
        // Existing rows are removed first, so each call replaces the whole menu instead of
        // appending.
        layMenu.removeAllViews();

        for (int i = 0; i < data.size(); i++) {
            View item = addItemToLayout(data.get(i));
            // The tag carries the row's position, which the click handler reads back.
            item.setTag(i);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so a listener set after setData
                    // still works. With no listener, a tap neither dismisses nor reports.
                    if (mOnItemClickListener != null) {
                        dismiss();
                        mOnItemClickListener.onMenuItemClick((Integer) v.getTag());
                    }
                }
            });
        }

        return this;
    }

    /**
     * 每个 Item 的左右额外增加 padding（dp）
     */
    public DialogMenu setItemExtraLeftRightPadding(int padding) {
        mExtraPadding = padding;
        // Updates the rows already added; rows added later pick up mExtraPadding in
        // addItemToLayout.
        for (int i = 0; i < layMenu.getChildCount(); i++) {
            setExtraPadding(layMenu.getChildAt(i));
        }
        return this;
    }

    private void setExtraPadding(View item) {
        RelativeLayout layMenuItem = (RelativeLayout) item.findViewById(R.id.lay_dialog_menu_item);
        // For example, an extra of 5 gives dip2px(20) on both the left and right.
        int padding = ScreenUtils.dip2px(mContext, 15 + mExtraPadding);
        layMenuItem.setPadding(padding, 0, padding, 0);
    }

    /**
     * ================== 当前窗口 属性调整 ==================
     */
    public DialogMenu setLayoutAttributes(int gravity, int x, int y, int leftMargin, int rightMargin) {
        // Passes -1 for the top and bottom margins so they stay unchanged.
        return setLayoutAttributes(gravity, x, y, leftMargin, rightMargin, -1, -1);
    }

    public DialogMenu setLayoutAttributes(int gravity, int x, int y, int leftMargin, int rightMargin, int topMargin, int bottomMargin) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        // 位置
        params.gravity = gravity;
        // x,y表示相对于原始位置的偏移。
        if (x != -1) params.x = x;
        if (y != -1) params.y = y;
        dialogWindow.setAttributes(params);

        // 布局
        if (leftMargin != -1) mMenuLayoutParams.leftMargin = leftMargin;
        if (rightMargin != -1) mMenuLayoutParams.rightMargin = rightMargin;
        if (topMargin != -1) mMenuLayoutParams.topMargin = topMargin;
        if (bottomMargin != -1) mMenuLayoutParams.bottomMargin = bottomMargin;

        return this;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

}
