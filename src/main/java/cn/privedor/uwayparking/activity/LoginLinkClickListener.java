/*
 * Closes the given activity when clicked, returning to whichever screen lies beneath it in the
 * back stack.
 */
package cn.privedor.uwayparking.activity;

import android.app.Activity;
import android.view.View;

/**
 * 注册界面的“已有账号，登录”：回到登录界面
 */
public class LoginLinkClickListener implements View.OnClickListener {
    private final Activity activity;

    public LoginLinkClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
