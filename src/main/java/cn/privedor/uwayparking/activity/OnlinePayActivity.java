/*
 * Lets the user buy a monthly parking pass: one spinner lists monthly parking lots with their fee,
 * another lists the user's cars. On pay, it first asks the server for existing monthly records for
 * that lot and plate. If there are none, or the first one returned ends within seven days, it
 * opens PayActivity; otherwise it shows a dialog with the date seven days before that end. A
 * successful return from PayActivity closes this screen. Both lists load in parallel from
 * onCreate, and their replies may arrive in either order.
 */
package cn.privedor.uwayparking.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePayActivity extends BaseActivity {
    private static final int ONLINE_PAY_CODE = 1;
    private Spinner parkingSpinner;
    /**
     * parkings, pluuids and parkingPrice are parallel lists filled in one loop, so the same index
     * names the same lot in all three, and parkingSelectIndex indexes all of them.
     */
    private List<String> parkings = new ArrayList<>();
    private ArrayAdapter<String> parkingAdapter;
    private List<String> pluuids = new ArrayList<>();
    /**
     * Holds whole currency units: the server's monthlyfee is divided by 100 with integer division,
     * so 15050 becomes 150.
     */
    private List<Integer> parkingPrice = new ArrayList<>();
    private TextView monthlyCost;
    private ArrayAdapter<String> carAdapter;
    private Spinner carSpinner;
    private List<String> myCars = new ArrayList<>();
    /**
     * Spinner position of the chosen lot; it starts at 0 and only the spinner listener changes it,
     * so it can be past the end of the lists before they are loaded.
     */
    private int parkingSelectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_pay);

        monthlyCost = (TextView) findViewById(R.id.pay_cost_tv2);
        parkingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, parkings);
        parkingSpinner = (Spinner) findViewById(R.id.parking_area_sp);
        parkingSpinner.setAdapter(parkingAdapter);
        parkingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parkingSelectIndex = position;
                // Relies on the parallel lists: the price shown is the one at the same position as
                // the selected lot name.
                monthlyCost.setText(getString(R.string.monthly_cost, parkingPrice.get(parkingSelectIndex)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        carAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, myCars);
        carSpinner = (Spinner) findViewById(R.id.owner_car_sp);
        carSpinner.setAdapter(carAdapter);
        // Both requests are sent at once; onMonthlyPayClickListener refuses to go on until both
        // lists are non-empty.
        requestParking();
        requestMyCars();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Only the pay request code closes the screen, so a completed payment takes the user
            // back to the previous screen.
            if (requestCode == ONLINE_PAY_CODE) {
                finish();
            }
        }
    }

    private void requestParking() {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", getUserMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On success it clears and rebuilds all three parallel lists; on a non-success code they
        // keep their previous contents.
        doJsonObjectRequest(Request.Method.POST, getString(R.string.monthly_parking_url), body.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("parking", response.toString());
                try {
                    int code = response.getInt("code");
                    if (code == REQUEST_SUCCESS) {
                        parkings.clear();
                        parkingPrice.clear();
                        pluuids.clear();
                        try {
                            JSONArray parkingArray = response.getJSONArray("data");
                            for (int i = 0; i < parkingArray.length(); i++) {
                                pluuids.add(parkingArray.getJSONObject(i).getString("pluuid"));
                                parkings.add(parkingArray.getJSONObject(i).getString("name"));
                                parkingPrice.add(parkingArray.getJSONObject(i).getInt("monthlyfee") / 100);
                            }
                            // Covers the first load, when parkingSelectIndex is 0 but the list may
                            // be empty, and a reload that returns fewer lots.
                            if (parkingSelectIndex < parkingPrice.size()) {
                                monthlyCost.setText(getString(R.string.monthly_cost, parkingPrice.get(parkingSelectIndex)));
                            }
                            parkingAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showVolleyError(error);
            }
        });
    }

    /**
     * 查询自己的爱车
     */
    public void requestMyCars() {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", getUserMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Parses plates the same way as MyCarActivity, but with its own listeners and the user's
        // mobile in the body; a non-success code keeps the old list.
        doJsonObjectRequest(Request.Method.POST, getString(R.string.get_car_url), body.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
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
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showVolleyError(error);
            }
        });
    }

    public void onMonthlyPayClickListener(View view) {
        // Both lists must be non-empty before the index lookups below; the car index is read
        // straight from the car spinner rather than from a stored field.
        if (parkings.isEmpty()) {
            MyToast.show(this, getString(R.string.please_select_parking));
        } else if (myCars.isEmpty()) {
            MyToast.show(this, getString(R.string.please_select_car));
        } else {
            String pluuid = pluuids.get(parkingSelectIndex);
            String ownerCar = myCars.get(carSpinner.getSelectedItemPosition());
            getOnlinePayRecord(pluuid, ownerCar);
        }
    }


    private void getOnlinePayRecord(String pluuid, String licenseplate) {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", getUserMobile());
            body.put("pluuid", pluuid);
            body.put("licenseplate", licenseplate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Passes the activity itself as the error listener, unlike the two list loaders above.
        doJsonObjectRequest(getString(R.string.monthly_online_pay_record_url), body.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs before any parsing, so it happens whatever code comes back.
                cancelLoadingDialog();
                Log.d("rec", response.toString());
                try {
                    int code = response.getInt("code");
                    if (code == REQUEST_SUCCESS) {
                        JSONArray parkingArray = response.getJSONArray("data");
                        // No earlier monthly record for this lot and plate means payment can start
                        // at once.
                        if (parkingArray.length() == 0) {
                            gotoPay();
                        } else {
                            // Only the first returned record is checked; its end time must match
                            // the pattern below, or the ParseException branch ends the flow with
                            // nothing shown.
                            String dateEnd = parkingArray.getJSONObject(0).getString("dateend");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date deadline = simpleDateFormat.parse(dateEnd);
                                // 604,800,000 ms is seven days and still fits in an int. Example:
                                // a deadline three days away gives a smaller difference, so
                                // payment opens; a deadline ten days away shows the dialog with a
                                // date three days from now.
                                if (deadline.getTime() - System.currentTimeMillis() < 60 * 60 * 24 * 7 * 1000) {
                                    gotoPay();
                                } else {
                                    Calendar cal = Calendar.getInstance();
                                    // The date shown is the deadline minus seven days, read in
                                    // the zone the deadline was parsed in. MONTH is zero-based,
                                    // hence the +1, and month and day are not zero-padded.
                                    cal.setTimeZone(TimeZone.getDefault());
                                    cal.setTimeInMillis(deadline.getTime() - 60 * 60 * 24 * 7 * 1000);
                                    gotoDialog(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    /**
     * 弹出对话框，获取生效时间
     *
     * @param date 生效时间
     */
    private void gotoDialog(String date) {
        // The dialog is stretched to full width; its only button closes both the dialog and this
        // activity, so the user has to reopen the screen to pay later.
        final Dialog dialog = new Dialog(OnlinePayActivity.this, R.style.noTitleDialog);
        dialog.setContentView(R.layout.monthly_dialog);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
        ((TextView) dialog.findViewById(R.id.description)).setText(getString(R.string.pay_on_time, date));
        dialog.findViewById(R.id.get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Collects the selected lot, the typed owner name and address, the selected plate and the
     * monthly fee, and passes them to PayActivity under fixed extra keys; name and address are
     * sent as typed, even when empty.
     */
    private void gotoPay() {
        String pluuid = pluuids.get(parkingSelectIndex);
        String ownerName = ((EditText) findViewById(R.id.owner_name_et)).getText().toString();
        String ownerAddr = ((EditText) findViewById(R.id.owner_address_et)).getText().toString();
        String ownerCar = myCars.get(carSpinner.getSelectedItemPosition());
        // The whole-unit Integer fee is widened to float for the "parking_fee" extra, so 150 is
        // sent as 150.0.
        float cost = parkingPrice.get(parkingSelectIndex);
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("pluuid", pluuid);
        intent.putExtra("ownername", ownerName);
        intent.putExtra("owneraddress", ownerAddr);
        intent.putExtra("licenseplate", ownerCar);
        intent.putExtra("parking_fee", cost);
        // The result arrives in onActivityResult, which finishes this screen on RESULT_OK.
        startActivityForResult(intent, ONLINE_PAY_CODE);
    }

}
