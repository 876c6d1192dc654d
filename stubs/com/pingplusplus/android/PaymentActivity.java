// Stand-in for the Ping++ payment SDK's PaymentActivity (billing): takes the charge and answers unpaid.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PaymentActivity extends Activity {
    private static String nextResult = "fail";

    // 测试用：下一次支付的结果（如 "success"），之后恢复为 "fail"
    public static void answerForTests(String result) {
        nextResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String charge = getIntent().getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE");
        Log.d("PaymentActivity", "charge: " + charge);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", nextResult));
        nextResult = "fail";
        finish();
    }
}
