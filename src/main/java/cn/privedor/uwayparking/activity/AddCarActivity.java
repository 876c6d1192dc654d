/*
 * Lets the user register a car: the plate is built from the area prefix chosen in the spinner plus
 * six typed characters, then POSTed with the stored mobile number through the inherited request
 * helper. The save button's listener is removed while a request is pending and restored in both
 * the success and error callbacks. A successful save shows a centered confirmation toast and
 * finishes with RESULT_OK.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends BaseActivity implements View.OnClickListener {
    private View save;
    private EditText carNumber;
    private Spinner spinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        save = findViewById(R.id.save);
        save.setOnClickListener(this);
        carNumber=(EditText)findViewById(R.id.car_license);
        spinner=(Spinner)findViewById(R.id.spinner);
        // The spinner choices come from the car_area string array resource.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.car_area, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                saveCar();
                break;
        }
    }

    private void saveCar() {
        String car=carNumber.getText().toString();
        // Only exactly six characters pass; any other length shows car_number_wrong and sends
        // nothing.
        if(car.length()==6){
            // Detaching the listener stops repeated taps from sending duplicate requests until a
            // callback re-attaches it.
            save.setOnClickListener(null);
            JSONObject requestData=new JSONObject();
            try {
                requestData.put("mobile",getUserMobile());
                // Example: with area P selected and ab1234 typed, the plate sent is PAB1234.
                requestData.put("licenseplate",spinner.getSelectedItem().toString()+car.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doJsonObjectRequest(getString(R.string.add_car_url),requestData.toString());
        }
        else{
            MyToast.show(this,getString(R.string.car_number_wrong));
        }
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        super.onResponse(response, code);
        // Re-attached for every response code so a failed save can be tried again.
        save.setOnClickListener(this);
        if(BaseActivity.REQUEST_SUCCESS==code){
            View layout=getLayoutInflater().inflate(R.layout.done,null);
            TextView description=(TextView)layout.findViewById(R.id.description);
            description.setText(getString(R.string.new_car_save));
            Toast toast=new Toast(this);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            // The launching activity receives RESULT_OK; the intent carries no extras.
            setResult(RESULT_OK,new Intent(this,MyCarActivity.class));
            finish();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // A network failure also re-enables saving, after the base class has dismissed the dialog
        // and reported the error.
        save.setOnClickListener(this);
    }
}
