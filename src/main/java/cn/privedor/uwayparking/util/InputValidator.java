/*
 * Each check returns true, or shows one toast through fail and returns false; the || form runs
 * fail only when the test is false, and callers can chain checks with && so only the first failure
 * is shown.
 */
package cn.privedor.uwayparking.util;

import android.content.Context;

import cn.privedor.uwayparking.R;

/**
 * 输入校验：不通过时提示原因并返回false
 */
public class InputValidator {

    public static boolean validateMobile(Context context, String mobile) {
        return PhoneNumberUtil.isMobileNumber(mobile) || fail(context, context.getString(R.string.wrong_telephone_number));
    }

    public static boolean validatePassword(Context context, String password) {
        int passwordMin = context.getResources().getInteger(R.integer.password_min);
        int passwordMax = context.getResources().getInteger(R.integer.password_max);
        // Empty is reported before the length limits, which come from integer resources; e.g. with
        // a minimum of 6, "12345" gets password_length_min formatted with 6.
        if (password.isEmpty()) {
            return fail(context, context.getString(R.string.password_can_not_empty));
        } else if (password.length() < passwordMin) {
            return fail(context, context.getString(R.string.password_length_min, passwordMin));
        } else if (password.length() > passwordMax) {
            return fail(context, context.getString(R.string.password_length_max, passwordMax));
        }
        return true;
    }

    public static boolean validatePasswordConfirm(Context context, String password, String confirmPassword) {
        // Equality is tested only after the first password passes its rules, so a mismatch toast
        // never hides a length error.
        return validatePassword(context, password)
                && (password.equals(confirmPassword) || fail(context, context.getString(R.string.password_diff)));
    }

    public static boolean validateIdentifyCode(Context context, String identifyCode) {
        // matches needs the whole string to be exactly six digits, so "12345 " or "1234567" fail.
        return identifyCode.matches("\\d{6}") || fail(context, context.getString(R.string.identify_code_format));
    }

    private static boolean fail(Context context, String message) {
        MyToast.show(context, message);
        return false;
    }
}
