/*
 * Shows the settings layout and opens one screen per row; each handler starts its activity with a
 * plain Intent and leaves this screen on the back stack.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.privedor.uwayparking.R;

/**
 * 设置：修改密码、意见反馈、用户协议
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    /**
     * Public with a single View parameter, the form an android:onClick layout attribute requires
     * of its handler.
     */
    public void onChangePasswordClickListener(View view) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    public void onFeedBackClickListener(View view) {
        startActivity(new Intent(this, FeedBackActivity.class));
    }

    public void onAgreementClickListener(View view) {
        startActivity(new Intent(this, AgreementActivity.class));
    }
}
