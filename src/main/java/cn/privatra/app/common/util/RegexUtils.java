/*
 * Accepts a phone value only when it is non-null and made entirely of six or more digits.
 */
package cn.privatra.app.common.util;

import java.util.regex.Pattern;

/**
 * 匹配工具类
 */
public class RegexUtils {

    /**
     * 手机号码
     */
    public static boolean checkPhone(CharSequence phone) {
        return phone != null && phone.length() > 0 && Pattern.matches("^\\d{6,}$", phone);
    }

}
