/*
 * Supplies shared behaviour for the app's screens: portrait orientation, lifecycle reporting to
 * the analytics and push libraries, access to the stored mobile number and cookie, and Volley JSON
 * requests. The request overloads chain from the simplest form down to the one that builds a
 * JsonObjectRequest carrying the stored cookie and queues it on the application's shared queue. By
 * default responses return here, where the loading dialog is dismissed, the integer code field is
 * read and passed to onResponse(JSONObject, int), the hook subclasses override; errors dismiss the
 * dialog and are reported by error type.
 */
package cn.privedor.uwayparking.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;
import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.application.BaseApplication;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements Response.Listener<JSONObject>, Response.ErrorListener {
    private Dialog loadingDialog;
    /**
     * Value of the response code field for a successful request.
     */
    public static final int REQUEST_SUCCESS = 0;
    /**
     * When a response carries this code, the user is prompted to log in and the stored user data
     * is cleared.
     */
    public static final int USER_NOT_LOGIN=143;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPortrait();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded here so every subclass reports resume and pause to both libraries without code
        // of its own.
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    private void requestPortrait(){
        // Skips the call when portrait is already the requested orientation.
        if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 顶部back按钮  设置点击事件为返回
     * @param view
     */
    public void onBackClickListener(View view){
        onBackPressed();
    }

    public RequestQueue getRequestQueue(){
        return ((BaseApplication)getApplication()).getRequestQueue();
    }

    public ImageLoader getImageLoader(){
        return ((BaseApplication)getApplication()).getImageLoader();
    }

    public String getUserMobile(){
        SharedPreferences sharePreferences = getSharedPreferences("user", MODE_PRIVATE);
        // Returns an empty string when no mobile number is stored, as after clearUserInfo.
        String mobile=sharePreferences.getString("mobile","");
        return mobile;
    }

    public String getCookie(){
        SharedPreferences sharePreferences = getSharedPreferences("user", MODE_PRIVATE);
        String cookie=sharePreferences.getString("cookie","");
        return cookie;
    }
    public void clearUserInfo(){
        SharedPreferences sharePreferences = getSharedPreferences("user", MODE_PRIVATE);
        // Removes every key in the user file, mobile and cookie alike, so later requests send an
        // empty mobile value and an empty Cookie header.
        sharePreferences.edit().clear().apply();
    }

    /**
     * Sends a body holding only the mobile field, the form list requests use.
     */
    public void doJsonObjectRequest(String url){
        JSONObject requestData=new JSONObject();
        try {
            requestData.put("mobile",getUserMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(url, requestData.toString());
    }

    public void doJsonObjectRequest(String url,String requestData){
        doJsonObjectRequest(url, requestData, this, this);
    }

    public void doJsonObjectRequest(String url,String requestData,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        // Only this overload and those that call it show the loading dialog; calling the
        // five-argument form directly skips it.
        showLoadingDialog();
        doJsonObjectRequest(Request.Method.POST,url, requestData, listener, errorListener);
    }

    public void doJsonObjectRequest(int method ,String url,String requestData,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener){
        JsonObjectRequest request=new JsonObjectRequest(method,url,requestData,listener,errorListener){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> headers=new HashMap<>();
                // The cookie is read when Volley asks for the headers, not when the request object
                // is built.
                headers.put("Cookie",getCookie());
                return headers;
            }
        };
        getRequestQueue().add(request);
    }

    @Override
    public void onResponse(JSONObject response) {
        cancelLoadingDialog();
        Log.d("onResponse",response.toString());
        try {
            // If the code field is missing or not an integer, the exception skips the hook, so
            // subclass handlers do not run for that response.
            int code=response.getInt("code");
            // The hook still runs afterwards, so subclasses receive this code as an ordinary
            // non-success value.
            if (BaseActivity.USER_NOT_LOGIN==code){
                MyToast.show(this,getString(R.string.please_login));
                clearUserInfo();
            }
            onResponse(response,code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Empty by default; subclasses override it and receive the already-parsed code.
     */
    public void onResponse(JSONObject response, int code) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        cancelLoadingDialog();
        showVolleyError(error);
    }

    public void showVolleyError(VolleyError error){
        // Only network, server and timeout errors produce a toast; auth, parse and other errors
        // are only logged. The empty-string prefix turns a null message into the text null.
        if(error instanceof AuthFailureError)
        {
            Log.d("AuthFailureError", "" + error.getMessage());
        }
        else if(error instanceof NetworkError)
        {
            Log.d("NetworkError",""+error.getMessage());
            MyToast.show(this,getString(R.string.network_error));
        }
        else if(error instanceof ParseError)
        {
            Log.d("ParseError",""+error.getMessage());
        }
        else if(error instanceof ServerError)
        {
            Log.d("ServerError",""+error.getMessage());
            MyToast.show(this,getString(R.string.server_error));
        }
        else if(error instanceof TimeoutError)
        {
            Log.d("TimeoutError",""+error.getMessage());
            MyToast.show(this,getString(R.string.timeout_error));
        }
        else
        {
            Log.d("UnKnowError",""+error.getMessage());
        }
    }

    public void createLoadingDialog(){
        // The transparent background and zero padding leave only the loading layout visible, sized
        // to its content.
        loadingDialog=new Dialog(this,R.style.noTitleDialog);
        Window dialogWindow = loadingDialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        //此处可以设置dialog显示的位置为居中   默认为居中  所以可以省略
        loadingDialog.setContentView(R.layout.loading);
    }

    public void showLoadingDialog(){
        // Created on first use and reused for every later request.
        if(loadingDialog==null){
            createLoadingDialog();
        }
        loadingDialog.show();
    }

    public void cancelLoadingDialog(){
        // Does nothing if no dialog has been created, as when only the five-argument request
        // overload was used.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }
}
