/*
 * Tracks one parking order given by the "id" extra: it fetches the order, shows its fee and times,
 * switches the paid and unpaid views, and runs a live clock of the elapsed time. A background
 * thread sends an empty message every second, and the main-thread handler adds one second to the
 * shared field last, redraws the digits and re-fetches the order at set points. Only after the
 * first successful reply does it start that thread and ask for the lot's details to enable the
 * call button. Paying goes through a dialog that opens PayActivity for a result, and an OK result
 * triggers a fresh order request.
 */
package cn.privedor.uwayparking.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.PhoneNumberUtil;

import com.android.volley.Request;
import com.android.volley.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingNowActivity extends BaseActivity{

    /**
     * Ensures the ticker thread is started and the lot details are requested only once, since a
     * Thread cannot be started twice.
     */
    private boolean isFirstRequest = true;
    private static final int PAY_REQUEST_CODE=1;
    /**
     * Elapsed milliseconds, set from server times in onResponse and then advanced on the main
     * thread at each tick of the ticker thread.
     */
    private long last;
    private String orderId;
    private float parkingFee;
    /**
     * Volatile so the ticker thread sees the flag that onDestroy or onResponse sets on the main
     * thread.
     */
    private volatile boolean isStopThread = false;

    /**
     * Runs on the thread that builds the activity, so the view updates here happen on the UI
     * thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            last += 1000;
            // Refresh payment info 15 minutes past every full hour of parking
            int hour = (int) (last / 1000 / 60 / 60);
            // last/1000 rises by exactly one per tick, so each point matches once. For example, at
            // last = 4,500,000 ms hour is 1 and 3600 + 900 = 4500, so a request is sent; at 900 s
            // hour is 0 and it also fires.
            if (last / 1000 == hour * 60 * 60 + 900) {
                getPaymentinfo(orderId);
            }
            setTime(last);
            return false;
        }
    });

    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!isStopThread) {
                try {
                    handler.sendEmptyMessage(0);
                    // Sends first and then sleeps, so the first tick arrives as soon as the thread
                    // starts; after the stop flag is set, the loop ends within about a second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_now);
        orderId = getIntent().getStringExtra("id");
        getPaymentinfo(orderId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStopThread = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK&&requestCode==PAY_REQUEST_CODE){
            getPaymentinfo(orderId);
        }
    }

    /**
     * Posts the user's mobile and the order id to the order URL; the reply is processed in
     * onResponse with a result code.
     */
    private void getPaymentinfo(String orderId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("mobile", getUserMobile());
            postData.put("id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(getString(R.string.order_url), postData.toString());
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        try {
            if (code == REQUEST_SUCCESS) {
                JSONObject data = response.getJSONObject("data");
                // The server sends the fee in hundredths, so 250 is shown as 2.5.
                parkingFee = data.getInt("parkingfee") / 100f;
                ((TextView) findViewById(R.id.parking_fee)).setText("" + parkingFee);
                TextView parkingTime = (TextView) findViewById(R.id.parking_time);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The server sends times as "yyyy-MM-dd HH:mm:ss"; if entertime does not parse,
                // the whole update is abandoned in the outer catch.
                Date startDate = simpleDateFormat.parse(data.getString("entertime"));
                // Without "lefttime", or with one that does not parse, the timer runs up to now.
                long last = System.currentTimeMillis();
                parkingTime.setText(data.getString("entertime"));
                try {
                    Date endDate = simpleDateFormat.parse(data.getString("lefttime"));
                    last = endDate.getTime();
                    // A stay that has ended no longer counts up.
                    isStopThread = true;
                    // substring(0,16) keeps each time through the minutes, "yyyy-MM-dd HH:mm".
                    parkingTime.setText(getString(R.string.parking_time, data.getString("entertime").substring(0,16), data.getString("lefttime").substring(0,16)));
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
                int has_paid = data.getInt("haspaid");
                int order_status = data.getInt("status");
                if (has_paid == 1) {

                    // Once paid, the clock counts from paidtime instead of entertime.
                    startDate = simpleDateFormat.parse(data.getString("paidtime"));

                    findViewById(R.id.pay).setVisibility(View.GONE);
                    findViewById(R.id.entering).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.parking_state)).setImageResource(R.drawable.leave_in);
                    TextView hint = (TextView) findViewById(R.id.hint);
                    hint.setVisibility(View.VISIBLE);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.red));
                    if (parkingFee == 0) {
                        SpannableString spannableString = new SpannableString(getString(R.string.left_hint_a));
                        // The red span covers fixed character offsets in left_hint_a; rewording
                        // that string means changing these numbers. The same holds for left_hint_b
                        // below.
                        spannableString.setSpan(foregroundColorSpan, 2, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hint.setText(spannableString);
                        findViewById(R.id.parking_cost).setVisibility(View.GONE);
                    } else {
                        SpannableString spannableString = new SpannableString(getString(R.string.left_hint_b));
                        spannableString.setSpan(foregroundColorSpan, 17, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hint.setText(spannableString);
                        findViewById(R.id.parking_cost).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.parking_fee)).setTextColor(getResources().getColor(R.color.red));
                    }
                } else {

                    // Statuses 2 and 4 leave the entering view and state image unchanged.
                    if (order_status != 2 && order_status != 4) {
                        findViewById(R.id.entering).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.parking_state)).setImageResource(R.drawable.docked_in);
                    }
                    findViewById(R.id.pay).setVisibility(View.VISIBLE);

                }
                // Elapsed time is the end (lefttime or now) minus the start; entering at 10:00:00
                // with now at 11:30:00 gives 5,400,000 ms. Later replies only reset this value and
                // leave the running thread alone.
                this.last = last - startDate.getTime();
                setTime(this.last);
                if (isFirstRequest) {
                    isFirstRequest = false;
                    thread.start();
                    getParkingDetail(data.getString("pluuid"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits milliseconds into two-digit hour, minute and second fields; 3,725,000 ms gives 1 h,
     * 62 − 60 = 2 min and 3725 − 3600 − 120 = 5 s, shown as 01:02:05. Beyond 99 hours, hour/10
     * shows more than one digit.
     */
    private void setTime(long last) {
        long hour = last / 3600000;
        long minutes = last / 60000 - hour * 60;
        long second = last / 1000 - hour * 60 * 60 - minutes * 60;
        ((TextView) findViewById(R.id.hours_ten)).setText("" + hour / 10);
        ((TextView) findViewById(R.id.hours)).setText("" + hour % 10);
        ((TextView) findViewById(R.id.minutes_ten)).setText("" + minutes / 10);
        ((TextView) findViewById(R.id.minutes)).setText("" + minutes % 10);
        ((TextView) findViewById(R.id.second_ten)).setText("" + second / 10);
        ((TextView) findViewById(R.id.second)).setText("" + second % 10);
    }

    /**
     * Posts the mobile and the lot's pluuid with its own listener, so this reply does not go
     * through onResponse above.
     */
    private void getParkingDetail(String id) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("mobile", getUserMobile());
            postData.put("pluuid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(Request.Method.POST, getString(R.string.parking_info), postData.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("onResponse", response.toString());

                try {
                    int code = response.getInt("code");
                    if (code == REQUEST_SUCCESS) {
                        final String phoneNumber = response.getJSONObject("data").getString("adminmobile");
                        // The phone view appears only when adminmobile passes the mobile-number
                        // check.
                        if (phoneNumber != null && PhoneNumberUtil.isMobileNumber(phoneNumber)) {
                            View phone = findViewById(R.id.phone);
                            phone.setVisibility(View.VISIBLE);
                            phone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, this);
    }

    public void onPayClickListener(View view) {
        payDialog();
    }

    private void payDialog() {
        // A dialog that fills the window's width and wraps its height, offering order-now and
        // cancel.
        final Dialog dialog = new Dialog(this, R.style.noTitleDialog);
        dialog.setContentView(R.layout.pay_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(param);
        dialog.findViewById(R.id.order_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //生成订单
                Intent intent=getIntent();
                intent.setClass(ParkingNowActivity.this,PayActivity.class);
                intent.putExtra("parking_fee",parkingFee);
                startActivityForResult(intent,PAY_REQUEST_CODE);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
