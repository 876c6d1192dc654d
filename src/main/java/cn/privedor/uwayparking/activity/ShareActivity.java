/*
 * Builds an invitation text from the intent's extras, shows it, and shares it through the channel
 * picked in a radio group. The text is built once in onCreate and kept in a field, so the shared
 * message is the same string as the one displayed.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.privedor.uwayparking.R;

/**
 * 把创建好的访客邀请分享给访客
 */
public class ShareActivity extends BaseActivity {
    private String invitation;
    private RadioGroup giveChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        // Missing year, month or day extras become 0, and a missing string extra is formatted as
        // the word null.
        invitation = getString(R.string.invitation_text, intent.getStringExtra("visitor_name"),
                intent.getIntExtra("year", 0), intent.getIntExtra("month", 0), intent.getIntExtra("day", 0),
                intent.getStringExtra("visit_address"), intent.getStringExtra("invitation_id"));
        ((TextView) findViewById(R.id.description)).setText(invitation);
        giveChannel = (RadioGroup) findViewById(R.id.give_channel);
        // R.id.wechat is preselected, and the switch's default branch also sends any id other than
        // qq or sms to that platform.
        giveChannel.check(R.id.wechat);
    }

    public void onShareClickListener(View view) {
        Platform.ShareParams param;
        String platform;
        switch (giveChannel.getCheckedRadioButtonId()) {
            case R.id.qq:
                param = new QQ.ShareParams();
                platform = QQ.NAME;
                break;
            case R.id.sms:
                param = new ShortMessage.ShareParams();
                platform = ShortMessage.NAME;
                break;
            default:
                param = new Wechat.ShareParams();
                platform = Wechat.NAME;
        }
        param.setTitle(getString(R.string.invitation_title));
        param.setText(invitation);
        // Each platform gets its own ShareParams subclass, but title and text are set the same way
        // for all three.
        ShareSDK.getPlatform(platform).share(param);
    }
}
