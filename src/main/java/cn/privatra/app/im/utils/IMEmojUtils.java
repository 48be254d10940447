/*
 * Holds a fixed, ordered table of emoji code points for the input panel and turns an index into
 * the matching string for insertion. getSmiledText only wraps text in a SpannableString, since
 * emoji characters render without any substitution.
 */
package cn.privatra.app.im.utils;

import android.text.SpannableString;

/**
 * IM 及圈子评论共用的表情
 * <p>
 * 表情是 Unicode emoji 字符，点击后直接插入输入框，随文字一起发送，所以显示时不需要替换。
 */
public class IMEmojUtils {

    /**
     * 输入面板中的 35 个表情，顺序即面板中的顺序（第一页 0–17，第二页 18–34）
     */
    private static final int[] EMOJ_CODE_POINTS = {
            0x1F604, 0x1F60A, 0x1F603, 0x1F609, 0x1F60D,
            0x1F618, 0x1F61A, 0x1F633, 0x1F601, 0x1F60C,
            0x1F61C, 0x1F61D, 0x1F612, 0x1F60F, 0x1F613,
            0x1F614, 0x1F61E, 0x1F616, 0x1F625, 0x1F630,
            0x1F628, 0x1F623, 0x1F622, 0x1F62D, 0x1F602,
            0x1F632, 0x1F631, 0x1F620, 0x1F621, 0x1F62A,
            0x1F637, 0x1F44D, 0x1F44F, 0x1F4AA, 0x2764
    };

    /**
     * 第 index 个表情的字符串；index 超出范围时返回空字符串
     */
    public static String getItemString(int index) {
        // Out-of-range indices, such as an empty slot on the last page, give "" instead of
        // throwing.
        if (index < 0 || index >= EMOJ_CODE_POINTS.length) {
            return "";
        }
        // Character.toChars yields two chars (a surrogate pair) for code points above 0xFFFF and
        // one char otherwise, so string lengths differ between entries.
        return new String(Character.toChars(EMOJ_CODE_POINTS[index]));
    }

    public static int getCount() {
        return EMOJ_CODE_POINTS.length;
    }

    /**
     * 带表情的文字用于显示；null 显示为空字符串
     */
    public static CharSequence getSmiledText(String text) {
        // The spannable carries no spans; it only gives callers a CharSequence, with null turned
        // into "".
        return new SpannableString(text == null ? "" : text);
    }
}
