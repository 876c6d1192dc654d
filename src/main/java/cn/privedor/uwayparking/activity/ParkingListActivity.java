/*
 * Asks the server for parking lots near the latitude and longitude passed in the intent, and lists
 * their names and addresses. The request is sent from onCreate through the base activity.
 * onResponse keeps the raw data array and builds display rows from it in the same order, so a
 * clicked row's position indexes the raw array. The full JSON of that entry is handed to the
 * detail screen together with the original coordinates.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.privedor.uwayparking.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经纬度附近的停车场列表，点击打开停车场详情
 */
public class ParkingListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Raw parking objects from the last successful reply, kept so the detail screen receives every
     * field and not only the two shown.
     */
    private JSONArray parkingInfos = new JSONArray();
    /**
     * Display rows, one for each entry of parkingInfos at the same index.
     */
    private ArrayList<HashMap<String, Object>> parkings = new ArrayList<>();
    private SimpleAdapter parkingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_list);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        parkingAdapter = new SimpleAdapter(this, parkings, R.layout.search_item,
                new String[]{"name", "address"}, new int[]{R.id.name, R.id.address});
        listView.setAdapter(parkingAdapter);
        listView.setOnItemClickListener(this);

        JSONObject body = new JSONObject();
        try {
            // A missing extra becomes 0, and the distance sent is always a fixed 10.
            body.put("lat", getIntent().getDoubleExtra("latitude", 0));
            body.put("lng", getIntent().getDoubleExtra("longitude", 0));
            body.put("distance", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(getString(R.string.parking_url), body.toString());
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        // The base handling runs first for every reply; only a success code replaces the list.
        super.onResponse(response, code);
        if (code == REQUEST_SUCCESS) {
            // Cleared before parsing so that a reply replaces the rows instead of appending to
            // them. Because rows follow the array order, tapping the third row (position 2) later
            // reads parkingInfos.getJSONObject(2).
            parkings.clear();
            try {
                parkingInfos = response.getJSONArray("data");
                for (int i = 0; i < parkingInfos.length(); i++) {
                    HashMap<String, Object> parking = new HashMap<>();
                    parking.put("name", parkingInfos.getJSONObject(i).getString("name"));
                    parking.put("address", parkingInfos.getJSONObject(i).getString("address"));
                    parkings.add(parking);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Notified even when parsing stopped early, so the list shows the rows built up to
            // that point.
            parkingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(this, ParkingDetailActivity.class);
            // The intent's own coordinates are forwarded, so the detail screen receives the same
            // search point.
            intent.putExtra("latitude", getIntent().getDoubleExtra("latitude", 0));
            intent.putExtra("longitude", getIntent().getDoubleExtra("longitude", 0));
            intent.putExtra("parking_data", parkingInfos.getJSONObject(position).toString());
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
