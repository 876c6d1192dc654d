/*
 * Posts the user's mobile number and the typed feedback to the feedback endpoint. The screen
 * closes on a success code and stays open with an error toast otherwise.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
    private TextView content;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        content = ((TextView) findViewById(R.id.content));
    }

    /**
     * No empty-text check is made, so blank feedback is sent as well.
     */
    public void onSubmitClickListener(View view){
        JSONObject body = new JSONObject();
        try {
            body.put("mobile",getUserMobile());
            body.put("message",content.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(getString(R.string.feed_back_url),body.toString());
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        if (code == REQUEST_SUCCESS){
            MyToast.show(this,getString(R.string.feed_back_success));
            // The screen closes only on success, so after a failure the typed text remains for
            // another try.
            finish();
        }else {
            MyToast.show(this,getString(R.string.feed_back_failed));
        }
    }


}
