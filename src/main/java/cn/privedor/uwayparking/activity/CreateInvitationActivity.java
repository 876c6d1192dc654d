/*
 * Builds a visitor invitation from a form (name, phone, address, visit date and, when the switch
 * is on, one of the user's cars), posts it, and on success opens ShareActivity. onCreate wires the
 * views and a date dialog, then getCars fills the spinner's backing list from the server. The
 * create button's click listener is removed while a submission is pending. It is put back on a
 * validation failure, a response or an error, so only one invitation request runs at a time. The
 * fields year, month and day hold the chosen date and feed both the request body and the share
 * intent.
 */
package cn.privedor.uwayparking.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;
import cn.privedor.uwayparking.util.PhoneNumberUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateInvitationActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private DatePicker datePicker;
    private DatePickerDialog datePickerDialog;
    private EditText visitorName;
    private EditText visitorPhone;

    private EditText visitAddress;
    private SwitchCompat switchCompat;
    private View createInvitation;

    private TextView visitTime;
    /**
     * Month is kept one-based (1 to 12) for display and sending, and is converted back to
     * zero-based only when handed to the dialog.
     */
    int year;
    int month;
    int day;

    private Spinner licenses;
    /**
     * Each entry holds a single "car_number" key. The adapter reads this same list, so it must be
     * changed in place, never replaced.
     */
    private ArrayList<HashMap<String, Object>> myCars = new ArrayList<>();
    private SimpleAdapter myCarsAdapter;

    /**
     * Index into myCars set by the spinner. It starts at 0, which matches the first car once the
     * list is filled.
     */
    private int selectLicense = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_invitation);

        createInvitation = findViewById(R.id.createInvitation);
        createInvitation.setOnClickListener(this);

        visitorName = ((EditText) findViewById(R.id.visitor_name));
        visitorPhone = ((EditText) findViewById(R.id.visitor_phone));
        visitTime = (TextView) findViewById(R.id.visit_time);
        visitAddress = ((EditText) findViewById(R.id.visit_address));
        switchCompat = (SwitchCompat) findViewById(R.id.if_drive);
        // This picker is never shown. It only supplies today's date as the initial value.
        datePicker = new DatePicker(this);

        year = datePicker.getYear();
        month = datePicker.getMonth() + 1;
        day = datePicker.getDayOfMonth();
        visitTime.setText(getString(R.string.year_month_day, year, month, day));

        // DatePickerDialog expects a zero-based month
        datePickerDialog = new DatePickerDialog(this,
                null,
                year, month - 1, day);

        // The dialog has no date-set listener, so the chosen date is read here when the positive
        // button is pressed. Dismissing the dialog any other way keeps the previous date.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                datePicker = datePickerDialog.getDatePicker();
                year = datePicker.getYear();
                month = datePicker.getMonth() + 1;
                day = datePicker.getDayOfMonth();

                visitTime.setText(getString(R.string.year_month_day, year, month, day));
            }
        });

        visitTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        // licenses is only assigned below. This works because the listener runs on a later change
        // of the switch, not when it is registered.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    licenses.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the spinner but keeps its layout space, so the form does not
                    // shift.
                    licenses.setVisibility(View.INVISIBLE);
                }
            }
        });

        licenses = ((Spinner) findViewById(R.id.spinner));
        myCarsAdapter = new SimpleAdapter(CreateInvitationActivity.this, myCars, R.layout.car_item, new String[]{"car_number"}, new int[]{R.id.car_license});
        myCarsAdapter.setDropDownViewResource(R.layout.car_item);
        licenses.setAdapter(myCarsAdapter);

        licenses.setOnItemSelectedListener(this);

        getCars();
    }

    /**
     * Sends the user's mobile number and, on a success code, rebuilds myCars from the
     * "licenseplate" of each "data" element. Any other code leaves the list as it was. Passing
     * this as the error listener routes failures to onErrorResponse below.
     */
    private void getCars() {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", getUserMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(Request.Method.POST, getString(R.string.get_car_url), body.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == REQUEST_SUCCESS) {
                        // Clearing first keeps repeated loads from duplicating cars.
                        myCars.clear();
                        JSONArray carNumberArray = response.getJSONArray("data");
                        for (int i = 0; i < carNumberArray.length(); i++) {
                            HashMap<String, Object> hashMap = new HashMap<String, Object>();
                            hashMap.put("car_number", carNumberArray.getJSONObject(i).getString("licenseplate"));
                            myCars.add(hashMap);
                        }
                        myCarsAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.createInvitation:
                // Detaching the listener blocks double submission. Each outcome below re-attaches
                // it.
                createInvitation.setOnClickListener(null);
                createInvitation();
                break;
        }
    }

    private void createInvitation() {
        String name = visitorName.getText().toString();
        String phone = visitorPhone.getText().toString();
        String address = visitAddress.getText().toString();

        String licenseplate = "";
        // With driving on but no cars loaded, the plate stays empty, which the last validation
        // branch catches.
        if (switchCompat.isChecked() && !myCars.isEmpty()) {
            licenseplate = myCars.get(selectLicense).get("car_number").toString();
        }
        boolean isCheckOk = true;

        // The checks run in order, and only the first failing one shows a toast.
        if (name.isEmpty()) {
            isCheckOk = false;
            MyToast.show(this, getString(R.string.user_name_can_not_empty));
        } else if (phone.isEmpty() || !PhoneNumberUtil.isMobileNumber(phone)) {
            isCheckOk = false;
            MyToast.show(this, getString(R.string.wrong_telephone_number));
        } else if (address.isEmpty()) {
            isCheckOk = false;
            MyToast.show(this, getString(R.string.address_can_not_empty));
        } else if (switchCompat.isChecked() && licenseplate.isEmpty()) {
            // Driving needs a car, and none is listed yet.
            isCheckOk = false;
            MyToast.show(this, getString(R.string.please_select_car));
        }
        if (isCheckOk) {
            JSONObject body = new JSONObject();
            try {
                body.put("mobile", getUserMobile());
                body.put("name", name);
                body.put("visitormobile", phone);
                body.put("gender", "");
                body.put("licenseplate", licenseplate);
                // yyyy-MM-dd with zero-padded month and day
                body.put("visittime", year + "-" + month / 10 + month % 10 + "-" + day / 10 + day % 10);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The overrides below re-attach the button listener when a reply or error arrives.
            doJsonObjectRequest(getString(R.string.invite_url), body.toString());
        } else {
            // No request was sent, so the button is enabled again right away.
            createInvitation.setOnClickListener(this);
        }

    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        // The button is re-enabled for any code, so the user can retry after a failed reply.
        createInvitation.setOnClickListener(this);
        if (code == REQUEST_SUCCESS) {
            Intent intent = new Intent(this, ShareActivity.class);
            try {
                // If "data" or "id" is missing, the exception is printed and ShareActivity still
                // starts, but without an invitation_id.
                intent.putExtra("invitation_id", response.getJSONObject("data").getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            intent.putExtra("visitor_name", visitorName.getText().toString());
            intent.putExtra("visit_address", visitAddress.getText().toString());
            // The month passed here is one-based, the same as shown in visitTime.
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);

            startActivity(intent);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        createInvitation.setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly into myCars because the adapter is built on that list.
        selectLicense = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
