/*
 * Holds the text, the optional icon resource and the unread-dot flag for one menu row, all set
 * once through the constructor.
 */
package cn.privatra.app.common.model;

/**
 * DialogMenu 的一行菜单
 */
public class ItemDialogMenu {
    /**
     * 菜单文字
     */
    public String text;
    /**
     * 菜单图标，0 表示不显示图标
     */
    public int imgRes;
    /**
     * 是否显示未读红点
     */
    public boolean showUnread;

    public ItemDialogMenu(String text, int imgRes, boolean showUnread) {
        this.text = text;
        this.imgRes = imgRes;
        this.showUnread = showUnread;
    }
}
