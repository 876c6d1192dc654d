/*
 * Shows a pull-to-refresh list of parking orders that are fetched as JSON, and opens a detail
 * screen for some of them. onCreate wires up the refresh layout, the list and a SimpleAdapter over
 * the shared parkingRecords list, then sends the first request; onRefresh sends the same request
 * again. onResponse clears parkingRecords and rebuilds it from the "data" array, turning each
 * order into display strings, and stops the spinner. onErrorResponse only stops the spinner. Each
 * row keeps its raw order JSON under "order", so onItemClick can read the order id back from it.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MySpannableString;

import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingRecordActivity extends BaseActivity
        implements ListView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Row maps shared by the adapter, onResponse and onItemClick. The keys are parking_name,
     * parking_time, parking_status, pay_status, parking_last and order. The adapter reads rows by
     * position, so every change here must be followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> parkingRecords = new ArrayList<>();
    private SimpleAdapter parkingRecordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_record);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

        ListView listView = findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        // Created once and reused for every row in getView, so the 18 dip size and second_color
        // are set here only once.
        final MySpannableString mySpannableString = new MySpannableString(this, R.string.parking_last);
        mySpannableString.setDipSize(18);
        mySpannableString.setForegroundColor(getResources().getColor(R.color.second_color));
        // SimpleAdapter binds these four keys to their views itself. parking_last is not in this
        // list, so getView sets it by hand.
        parkingRecordAdapter = new SimpleAdapter(this, parkingRecords, R.layout.parking_record_item,
                new String[] {"parking_name", "parking_time", "parking_status", "pay_status"},
                new int[] {R.id.name, R.id.parking_time, R.id.parking_status, R.id.pay_status}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = view.findViewById(R.id.parking_last);
                        textView.setText(mySpannableString.build(parkingRecords.get(position).get("parking_last").toString()));
                        // The pay_status text picks the badge background. The pay text gets
                        // arc_angle, the look or left_now text gets parking_now, and any other
                        // text, such as a payment summary or an empty string, gets no background.
                        if (parkingRecords.get(position).get("pay_status").equals(getString(R.string.look)) ||
                                parkingRecords.get(position).get("pay_status").equals(getString(R.string.pay)) ||
                                parkingRecords.get(position).get("pay_status").equals(getString(R.string.left_now))) {

                            if (parkingRecords.get(position).get("pay_status").equals(getString(R.string.pay))) {
                                view.findViewById(R.id.pay_status).setBackgroundResource(R.drawable.arc_angle);
                            } else {
                                view.findViewById(R.id.pay_status).setBackgroundResource(R.drawable.parking_now);
                            }
                        } else {
                            // Resource 0 clears a background that a recycled row view may still
                            // carry from an earlier position.
                            view.findViewById(R.id.pay_status).setBackgroundResource(0);
                        }
                        return view;
                    }
        };
        listView.setAdapter(parkingRecordAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only while the list is scrolled to the top
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        requestParkingRecord();
    }

    /**
     * The spinner is switched on here for both the first load and manual pulls. Only onResponse or
     * onErrorResponse switches it off again.
     */
    private void requestParkingRecord() {
        swipeRefreshLayout.setRefreshing(true);
        doJsonObjectRequest(getString(R.string.order_record_url));

    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        swipeRefreshLayout.setRefreshing(false);
        try {
            // Only response code 0 carries the record list; other codes are ignored here.
            if (code == REQUEST_SUCCESS) {
                // Clearing before parsing means each successful response replaces the list rather
                // than appending to it.
                parkingRecords.clear();

                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // Keeps at most one decimal place and drops a trailing zero, so 3.0 hours
                    // shows as "3" and 0.5 hours as ".5".
                    DecimalFormat decimalFormat = new DecimalFormat("##.#");
                    // Both entertime and lefttime use this pattern. An entertime that does not
                    // parse throws ParseException out of the loop. The finally block still
                    // refreshes the view with the rows built so far, then the outer catch ends the
                    // method.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        HashMap<String, Object> parkingRecord = new HashMap<>();
                        JSONObject order = jsonArray.getJSONObject(i);
                        parkingRecord.put("order", order.toString());

                        parkingRecord.put("parking_name", order.getString("parkingname") + "(" + order.getString("licenseplate") + ")");
                        // Keeps only the first ten characters, the yyyy-MM-dd part of entertime.
                        parkingRecord.put("parking_time", order.getString("entertime").substring(0, 10));

                        Date enter = simpleDateFormat.parse(order.getString("entertime"));
                        // Still parked: measure up to now
                        long leftTimeStamp = System.currentTimeMillis();
                        try {
                            // A lefttime that is present but does not parse (such as null) also
                            // counts as still parked.
                            leftTimeStamp = simpleDateFormat.parse(order.getString("lefttime")).getTime();
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }

                        String status = "";

                        int haspaid = order.getInt("haspaid");
                        int statusCode = order.getInt("status");

                        // status starts empty and is set from the status code. Code 4 gives the
                        // left text, plus the pay badge only when haspaid is 0. Code 2 gives
                        // left_now with no badge text. Any other code gives parking_now with the
                        // look badge. The payment block below may overwrite this badge text.
                        if (statusCode == 4) {
                            parkingRecord.put("parking_status", getString(R.string.left));
                            if (haspaid == 0) {
                                status = getString(R.string.pay);
                            }

                        } else {

                            if (statusCode == 2) {
                                parkingRecord.put("parking_status", getString(R.string.left_now));
                            } else {

                                parkingRecord.put("parking_status", getString(R.string.parking_now));
                                status = getString(R.string.look);
                            }
                        }

                        // When haspaid is 1, what_pay replaces the badge text, showing the method
                        // name and the fee in whole units. A method other than alipay or wx leaves
                        // the name empty. If cashpayment is present, its text is appended.
                        // Otherwise, a present cashpayment replaces the badge text, and a missing
                        // one keeps the text chosen above.
                        if (haspaid == 1) {
                            String paymentMethod = "";
                            try {
                                if (order.getString("paymentmethod").equals("alipay")) {
                                    paymentMethod = getString(R.string.alipay);
                                } else if (order.getString("paymentmethod").equals("wx")){
                                    paymentMethod = getString(R.string.wechat);
                                }

                                // parkingfee is divided as an int, so 1550 becomes 15 and any
                                // remainder is dropped.
                                status = getString(R.string.what_pay, paymentMethod, order.getInt("parkingfee") / 100);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                int cashPayment = order.getInt("cashpayment");
                                // The same integer division applies here: 250 becomes 2.
                                status += getString(R.string.cash_payment, cashPayment / 100);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                int cashPayment = order.getInt("cashpayment");
                                status = getString(R.string.cash_payment, cashPayment / 100);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        parkingRecord.put("pay_status", status);

                        // If lefttime was missing or unparsable, leftTimeStamp is still the
                        // current time, so an ongoing stay keeps growing on each refresh.
                        long last = leftTimeStamp - enter.getTime();
                        // Hours with their fraction, so 5,400,000 ms (1.5 h) is shown as "1.5".
                        double h = last / (1000 * 60 * 60.0);
                        parkingRecord.put("parking_last", decimalFormat.format(h));

                        parkingRecords.add(parkingRecord);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Also after a record that does not parse: the list has been cleared or partly
                    // refilled, and the view is told.
                    parkingRecordAdapter.notifyDataSetChanged();
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The current list is left as it was; only the spinner is stopped.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Rebuilds the order from the JSON string stored in the row. A row whose status is the left
     * text and whose badge is anything but pay does nothing. Every other row opens
     * ParkingNowActivity with the order's id as a string extra. A missing id is caught and the
     * click is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            JSONObject order = new JSONObject(parkingRecords.get(position).get("order").toString());
            if (parkingRecords.get(position).get("parking_status").toString().equals(getString(R.string.left)) && !parkingRecords.get(position).get("pay_status").toString().equals(getString(R.string.pay))) {

            } else {
                Intent intent = new Intent(ParkingRecordActivity.this, ParkingNowActivity.class);
                intent.putExtra("id", order.getString("id"));
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fired by the swipe gesture, which the scroll listener allows only while the first item is
     * visible.
     */
    @Override
    public void onRefresh() {
        requestParkingRecord();
    }
}
