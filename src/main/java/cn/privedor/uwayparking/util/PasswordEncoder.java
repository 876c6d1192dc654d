/*
 * Returns MD5.a of the password; the tests post the same value when logging in.
 */
package cn.privedor.uwayparking.util;

import com.alipay.sdk.encrypt.MD5;

/**
 * 与LRPActivity相同的密码摘要，两套登录界面共用账号
 */
public class PasswordEncoder {
    public static String encode(String password) {
        return MD5.a(password);
    }
}
