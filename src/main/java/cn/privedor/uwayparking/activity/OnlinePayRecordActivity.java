/*
 * Shows the user's past monthly pass payments in a list with pull-to-refresh. getOnlinePayRecord
 * sends the request, and the reply comes back through the onResponse and onErrorResponse
 * overrides, both of which stop the refresh spinner. On success each record becomes a map of
 * display strings that SimpleAdapter binds to row views. When there are no records, the empty view
 * is shown instead.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.privedor.uwayparking.R;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePayRecordActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private SimpleAdapter onlinePayRecordAdapter;
    private ArrayList<HashMap<String, Object>> onlinePayRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_pay_record);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));

        // from and to pair up by index: "title" fills R.id.title, "cost" fills R.id.pay_cost,
        // "pay_method" fills R.id.pay_method, and so on.
        String[] from = {"title", "valid_time", "cost", "pay_time", "pay_method"};
        int[] to = {R.id.title, R.id.valid_time, R.id.pay_cost, R.id.pay_time, R.id.pay_method};
        onlinePayRecordAdapter = new SimpleAdapter(this, onlinePayRecords, R.layout.item_online_pay_record, from, to);
        listView.setAdapter(onlinePayRecordAdapter);

        getOnlinePayRecord();
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared again in both reply handlers below.
        swipeRefreshLayout.setRefreshing(true);
        getOnlinePayRecord();
    }

    private void getOnlinePayRecord() {
        doJsonObjectRequest(getString(R.string.monthly_online_pay_record_url));
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        swipeRefreshLayout.setRefreshing(false);
        // A non-success code keeps the previous records on screen.
        if (code == REQUEST_SUCCESS) {
            onlinePayRecords.clear();
            try {
                JSONArray jsonArray = response.getJSONArray("data");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // A JSONException part way through leaves a map holding only the fields
                        // set so far, and that map is still added as a row.
                        hashMap.put("title", getString(R.string.month_title, jsonObject.getString("parkname"), jsonObject.getString("licenseplate")));
                        // substring(0, 10) keeps the first ten characters, the date part of a
                        // "yyyy-MM-dd ..." timestamp.
                        hashMap.put("valid_time", getString(R.string.month_valid_time, jsonObject.getString("datebegin").substring(0, 10), jsonObject.getString("dateend").substring(0, 10)));
                        // The server fee is in hundredths; integer division turns 30000 into 300
                        // and drops any remainder.
                        hashMap.put("cost", getString(R.string.basefee, jsonObject.getInt("monthlyfee") / 100));
                        hashMap.put("pay_time", jsonObject.getString("paidtime").substring(0, 10));
                        String method = jsonObject.getString("paymentmethod");
                        // Only "wx" and "alipay" are mapped; any other method leaves "pay_method"
                        // out of the map.
                        if (method.equals("wx")) {
                            hashMap.put("pay_method", getString(R.string.month_pay, getString(R.string.wechat)));
                        } else if (method.equals("alipay")) {
                            hashMap.put("pay_method", getString(R.string.month_pay, getString(R.string.alipay)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onlinePayRecords.add(hashMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also when "data" is missing: the records were cleared above, and the view is told.
            onlinePayRecordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        swipeRefreshLayout.setRefreshing(false);
    }
}
