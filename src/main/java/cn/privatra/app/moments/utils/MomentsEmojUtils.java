/*
 * Passes each index straight to IMEmojUtils.getItemString and returns its string unchanged.
 */
package cn.privatra.app.moments.utils;

import cn.privatra.app.im.utils.IMEmojUtils;

/**
 * 圈子评论输入框的表情
 * <p>
 * 评论在列表中由 IMEmojUtils.getSmiledText 显示，所以表情与 IM 输入面板使用同一组。
 */
public class MomentsEmojUtils {

    public static String getItemString(int index) {
        return IMEmojUtils.getItemString(index);
    }
}
