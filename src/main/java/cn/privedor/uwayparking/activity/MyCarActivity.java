/*
 * Lists the user's license plates in a swipeable list, and lets them add a car through
 * AddCarActivity or delete one from its row. requestMyCars fetches the plates, and onResponse
 * replaces the contents of myCars and refreshes the adapter. CarAdapter holds the same list
 * object, so row deletes and server reloads both edit one shared list. A successful return from
 * AddCarActivity triggers a fresh fetch.
 */
package cn.privedor.uwayparking.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.ui.MyListView;
import cn.privedor.uwayparking.ui.SlideView;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCarActivity extends BaseActivity {
    private static final int ADD_CAR_REQUEST_CODE = 0;
    private CarAdapter carAdapter;
    /**
     * Shared by reference with CarAdapter, which never copies it, so clearing or removing here or
     * in the adapter changes what the list shows.
     */
    private ArrayList<String> myCars = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_car);

        MyListView myListView = (MyListView) findViewById(R.id.list_view);
        carAdapter = new CarAdapter(this, myCars);
        myListView.setAdapter(carAdapter);
        requestMyCars();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the add screen reloads; a cancelled add leaves the list as
        // it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_CAR_REQUEST_CODE) {
                requestMyCars();
            }
        }
    }

    /**
     * 添加爱车
     */
    public void onAddCarClickListener(View view) {
        startActivityForResult(new Intent(this, AddCarActivity.class), ADD_CAR_REQUEST_CODE);
    }

    /**
     * 查询自己的爱车
     */
    public void requestMyCars() {
        // Sends no body; the reply is handled by the onResponse(response, code) override below,
        // which is the only place myCars is filled.
        doJsonObjectRequest(getString(R.string.get_car_url));
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        // On any code other than REQUEST_SUCCESS the previous list stays on screen; otherwise each
        // entry of "data" contributes its "licenseplate" string, in server order.
        if (code == REQUEST_SUCCESS) {
            myCars.clear();
            try {
                JSONArray carNumberArray = response.getJSONArray("data");
                for (int i = 0; i < carNumberArray.length(); i++) {
                    myCars.add(carNumberArray.getJSONObject(i).getString("licenseplate"));
                }
                carAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除爱车
     *
     * @param licenseplate 车牌号
     */
    private void deleteCar(String licenseplate) {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", getUserMobile());
            body.put("licenseplate", licenseplate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is not reloaded here; the click handler removes the row locally before this
        // reply arrives, and the reply only adds a toast on success.
        doJsonObjectRequest(getString(R.string.del_car_url), body.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                cancelLoadingDialog();
                try {
                    int code = response.getInt("code");
                    if (code == REQUEST_SUCCESS) {
                        MyToast.show(MyCarActivity.this, getString(R.string.delete_success));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    /**
     * Keeps one inflated row per position in contentViews instead of reusing convertView, and
     * rebinds the plate text and the delete listener on every getView call.
     */
    class CarAdapter extends BaseAdapter {
        private Context context;
        private ArrayList arrayList;
        private HashMap<Integer, View> contentViews;

        public CarAdapter(Context con, ArrayList<String> list) {
            context = con;
            arrayList = list;
            contentViews = new HashMap<>();
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return contentViews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = contentViews.get(position);
            if (convertView == null) {
                // The root of car_item must be a SlideView, since the row is cast to one before it
                // is returned.
                convertView = LayoutInflater.from(context).inflate(R.layout.car_item,parent,false);
                contentViews.put(position, convertView);
            }
            ((TextView) convertView.findViewById(R.id.car_license)).setText(arrayList.get(position).toString());
            convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the delete request first, then drops the cached view and the list
                    // entry at this position and redraws; position is the value captured when the
                    // row was bound.
                    deleteCar(arrayList.get(position).toString());
                    contentViews.remove(position);
                    arrayList.remove(position);
                    notifyDataSetChanged();
                }
            });
            ((SlideView) convertView).requestReset();
            return convertView;
        }
    }
}
