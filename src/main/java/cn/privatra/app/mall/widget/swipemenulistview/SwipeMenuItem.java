/*
 * Describes one menu button as plain values: a background resource id, an icon resource id and a
 * width in pixels. SwipeMenuListView reads them when it builds a row's button strip, treats an id
 * of 0 as no background or no icon, and adds each width into the menu's total width.
 */
package cn.privatra.app.mall.widget.swipemenulistview;

import android.content.Context;

/**
 * 左滑菜单里的一个按钮: 背景 + 居中的图标, 宽度固定, 高度和列表项一样
 */
public class SwipeMenuItem {
    private Context mContext;
    private int mBackgroundResId;
    private int mIconResId;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @param resId 背景(drawable或selector)
     */
    public void setBackground(int resId) {
        mBackgroundResId = resId;
    }

    public int getBackground() {
        return mBackgroundResId;
    }

    /**
     * @param resId 居中显示的图标
     */
    public void setIcon(int resId) {
        mIconResId = resId;
    }

    public int getIcon() {
        return mIconResId;
    }

    /**
     * @param width 按钮宽度(px)
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
