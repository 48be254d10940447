/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, hashing the bytes of the
 * platform default charset.
 */
package cn.privatra.app.common.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    public static String md5(String str) {
        byte[] d;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            d = md.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("no md5 algorightm");
        }
        BigInteger bi = new BigInteger(1, d);
        // toString(16) drops leading zero digits, so the loop pads back to 32; a 31-character
        // result gets one "0".
        String md5 = bi.toString(16);
        int len = md5.length();
        for (int i = 0; i < 32 - len; i++) {
            md5 = "0" + md5;
        }
        return md5;
    }
}
