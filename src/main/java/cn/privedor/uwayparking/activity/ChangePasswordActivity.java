/*
 * Changes the user's password: three fields are validated locally, then the mobile number and both
 * passwords, each passed through MD5.a, are POSTed to the password change URL. The save button's
 * listener is removed as soon as it is tapped and restored when validation fails or when either
 * request callback arrives. Success shows a centered confirmation toast and closes the screen,
 * while code 142 shows old_password_wrong.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.alipay.sdk.encrypt.MD5;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText oldPassword;
    private EditText newPassword;
    private EditText newPasswordCheck;
    private View save;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        newPasswordCheck = (EditText) findViewById(R.id.new_password_check);
        save = findViewById(R.id.save);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // Detached before validation so repeated taps cannot send duplicate requests; each
                // exit path re-attaches it.
                save.setOnClickListener(null);
                savePassword();
                break;
            default:
                break;
        }
    }

    private void savePassword() {
        String oldPwd=oldPassword.getText().toString();
        String newPwd=newPassword.getText().toString();
        String newCheck=newPasswordCheck.getText().toString();
        if(isPasswordCheckOk(oldPwd,newPwd,newCheck)){
            JSONObject requestData=new JSONObject();
            try {
                requestData.put("mobile",getUserMobile());
                requestData.put("oldpassword", MD5.a(oldPwd));
                requestData.put("newpassword",MD5.a(newPwd));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doJsonObjectRequest(getString(R.string.password_change_url),requestData.toString());
        }else{
            // Validation has already shown its toast; saving is re-enabled so the user can correct
            // the fields.
            save.setOnClickListener(this);
        }
    }

    /**
     * Checks run in order and only the first failure is toasted. Length limits come from integer
     * resources and apply to the new password only; for example, if password_min were 6, a
     * matching five-character new password fails with password_length_min formatted with 6.
     */
    private boolean isPasswordCheckOk(String oldPassword,String newPassword,String newPasswordCheck){
        boolean result=false;
        int passwordMin=getResources().getInteger(R.integer.password_min);
        int passwordMax=getResources().getInteger(R.integer.password_max);
        if(oldPassword.isEmpty()){
            MyToast.show(this,getString(R.string.old_password_can_not_empty));
        }else if(newPassword.isEmpty()){
            MyToast.show(this,getString(R.string.password_can_not_empty));
        }else if(newPasswordCheck.isEmpty()){
            MyToast.show(this,getString(R.string.password_can_not_empty));
        }else if(!newPassword.equals(newPasswordCheck)){
            MyToast.show(this,getString(R.string.password_diff));
        }else if(newPassword.length()<passwordMin){
            MyToast.show(this,getString(R.string.password_length_min,passwordMin));
        }else if(newPassword.length()>passwordMax){
            MyToast.show(this,getString(R.string.password_length_max,passwordMax));
        }else{
            result=true;
        }
        return result;
    }

    @Override
    public void onResponse(JSONObject response,  int code) {
            super.onResponse(response, code);
            // Re-attached for every code, so a rejected change leaves the form usable.
            save.setOnClickListener(this);
            if(BaseActivity.REQUEST_SUCCESS==code){
                View layout=getLayoutInflater().inflate(R.layout.done,null);
                TextView description=(TextView)layout.findViewById(R.id.description);
                description.setText(getString(R.string.new_password_save));
                Toast toast=new Toast(this);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                finish();
            }else if(142==code) {
                MyToast.show(this,getString(R.string.old_password_wrong));
            }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Network failures also re-enable saving, after the base class has dismissed the dialog
        // and reported the error.
        save.setOnClickListener(this);
    }
}
