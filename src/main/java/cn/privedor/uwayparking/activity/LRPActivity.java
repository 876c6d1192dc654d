/*
 * Runs the phone-number sign-in flow in one activity that swaps three fragments into the content
 * view: login, verification code, and new password. onCreate adds the login screen. Its register
 * and forgot-password buttons open the verify screen with type 0 or 1. When a typed code passes
 * the check against the server reply, the verify screen is replaced by the password screen, which
 * registers or resets. Every fragment casts getActivity() to LRPActivity for its request queue,
 * loading dialog, error display and navigation, and both a successful login and a successful
 * registration end in loginSuccess, which stores the session and finishes with RESULT_OK.
 */
package cn.privedor.uwayparking.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;
import cn.privedor.uwayparking.util.PhoneNumberUtil;
import cn.privedor.uwayparking.util.SavedMobileStore;

import com.alipay.sdk.encrypt.MD5;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆，注册，密码找回Activity
 */
public class LRPActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a rotation or a restore the fragment manager brings back the shown fragment.
        if (savedInstanceState == null) {
            loadLoginFragment();
        }
    }

    /**
     * The login screen is added without a back-stack entry, so it stays at the bottom and Back
     * from it leaves the activity.
     */
    public void loadLoginFragment() {
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LoginFragment()).commit();
    }

    /**
     * The type travels in the arguments: 0 comes from the register button and 1 from the
     * forgot-password button. The transaction is put on the back stack so Back restores the login
     * screen.
     */
    public void loadVerifyFragment(int type) {
        VerifyFragment verifyFragment = new VerifyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        verifyFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, verifyFragment).commit();
    }

    /**
     * The verified number and code go to the password screen, which sends the code to the server
     * as "identifycode"; the type picks register or reset there.
     */
    public void loadPasswordFragment(int type, String tel, String verifyCode) {
        PasswordFragment passwordFragment = new PasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("tel", tel);
        bundle.putString("code", verifyCode);
        passwordFragment.setArguments(bundle);
        // The verify screen's entry is popped first, so Back (or a finished reset) returns to the
        // login screen alone.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, passwordFragment).commit();
    }

    /**
     * Stores the number and token through SavedMobileStore, then writes the number and the
     * captured cookie to the private "user" preferences; apply() writes in the background, so
     * finish() does not wait for the disk.
     */
    public void loginSuccess(String tel, String cookie, String token) {
        SavedMobileStore.save(this, tel, token);
        SharedPreferences sharePreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putString("mobile", tel);
        editor.putString("cookie", cookie);
        editor.apply();

        // The caller receives RESULT_OK; the intent only names MainActivity and is not started
        // here.
        setResult(RESULT_OK, new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 登录Fragment
     */
    @SuppressLint("ValidFragment")
    public static class LoginFragment extends Fragment {

        private EditText telephone;
        private EditText password;
        /**
         * Set by parseNetworkResponse, which Volley runs before it delivers onResponse, so the
         * listener reads this reply's header value; it is null when the header is absent.
         */
        private String cookie;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login, container, false);
            password = (EditText) rootView.findViewById(R.id.password);
            telephone = (EditText) rootView.findViewById(R.id.telephone);
            // A stored number is shown without its first three characters, and the cursor is
            // placed after the last digit.
            if (!PhoneNumberUtil.getPhoneNumber(getActivity()).isEmpty()) {
                telephone.setText(PhoneNumberUtil.getPhoneNumber(getActivity()).substring(3));
                telephone.setSelection(telephone.getText().length());
            }
            rootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            rootView.findViewById(R.id.password_forget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("onclick", "password");
                    ((LRPActivity) getActivity()).loadVerifyFragment(1);
                }
            });
            rootView.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("onclick", "register");
                    ((LRPActivity) getActivity()).loadVerifyFragment(0);
                }
            });
            return rootView;
        }

        /**
         * Checks run in a fixed order and only the first failure is toasted: number format, empty
         * password, then length. For example, with a minimum of 6, a 4-character password gets
         * only the minimum-length message, and no request is sent.
         */
        private void login() {
            final String tel = telephone.getText().toString();
            String pwd = password.getText().toString();
            int pwMin = getResources().getInteger(R.integer.password_min);
            int pwMax = getResources().getInteger(R.integer.password_max);
            if (!PhoneNumberUtil.isMobileNumber(tel)) {
                MyToast.show(getActivity(), getString(R.string.wrong_telephone_number));
            } else if (pwd.isEmpty()) {
                MyToast.show(getActivity(), getString(R.string.password_can_not_empty));
            } else if (pwd.length() < pwMin) {
                MyToast.show(getActivity(), getString(R.string.password_length_min, pwMin));
            } else if (pwd.length() > pwMax) {
                MyToast.show(getActivity(), getString(R.string.password_length_max, pwMax));
            } else {
                ((LRPActivity) getActivity()).showLoadingDialog();
                JSONObject params = new JSONObject();
                try {
                    params.put("mobile", tel);
                    // Only the result of MD5.a is sent, never the typed text.
                    params.put("password", MD5.a(pwd));
                    // The push registration ID identifies the device; when it is empty, the ID
                    // from PhoneNumberUtil is sent instead.
                    String registrationID = JPushInterface.getRegistrationID(getActivity());
                    if (registrationID.isEmpty()) {
                        registrationID = PhoneNumberUtil.getDeviceID(getActivity());
                    }
                    params.put("device", registrationID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String loginUrl = getString(R.string.login_url);
                // The JSON body is posted as a string; success and error both go through the
                // hosting activity.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                        loginUrl,
                        params.toString(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                ((LRPActivity) getActivity()).cancelLoadingDialog();
                                try {
                                    // Only three codes are handled. For any other code the dialog
                                    // is closed and nothing is shown. On success the number saved
                                    // is read from the field at reply time, and the token comes
                                    // from data.token.
                                    int code = response.getInt("code");
                                    if (code == BaseActivity.REQUEST_SUCCESS) {
                                        ((LRPActivity) getActivity()).loginSuccess(telephone.getText().toString(), cookie, response.getJSONObject("data").getString("token"));
                                    } else if (code == 102) {
                                        MyToast.show(getActivity(), getString(R.string.account_not_exist));
                                    } else if (code == 142) {
                                        MyToast.show(getActivity(), getString(R.string.account_password_error));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ((LRPActivity) getActivity()).cancelLoadingDialog();
                                ((LRPActivity) getActivity()).showVolleyError(error);
                            }
                        }) {
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // The session cookie is taken from the raw response headers here, because
                        // the parsed JSON listener cannot see headers.
                        cookie = response.headers.get("set-cookie");
                        return super.parseNetworkResponse(response);
                    }
                };
                ((LRPActivity) getActivity()).getRequestQueue().add(request);
            }
        }
    }

    /**
     * 验证码Fragment
     */
    @SuppressLint("ValidFragment")
    public static class VerifyFragment extends Fragment implements TextWatcher {

        /**
         * The watcher compares codes only when the field holds exactly this many characters, so
         * partial input never triggers the check.
         */
        private final static int VERIFY_CODE_LENGTH = 6;// 验证码长度
        private final static int TIME_SPAN = 1000;// 倒计时时间间隔
        private final static int VERIFY_CODE_VALID_TIME = 60000;// 60s

        private TextView getVerifyCodeTV;// 获取验证码
        private EditText verifyCodeET;// 验证码输入框
        private EditText telephone;
        /**
         * The value the server returns in "data"; typed codes are passed through MD5.a and
         * compared with it, so the plain code is never received.
         */
        private String responseMD5;// 服务器返回md5
        private MyCountDownTimer myCountDownTimer;// 计时器
        /**
         * 0 for registration, 1 for password reset; it is sent to the server and passed on to the
         * password screen.
         */
        private int type;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            type = getArguments().getInt("type");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_verify, container, false);

            verifyCodeET = (EditText) rootView.findViewById(R.id.verify_code);
            getVerifyCodeTV = (TextView) rootView.findViewById(R.id.get_verify_code);
            telephone = (EditText) rootView.findViewById(R.id.telephone);
            // Pre-fills the number the same way as the login screen.
            if (!PhoneNumberUtil.getPhoneNumber(getActivity()).isEmpty()) {
                telephone.setText(PhoneNumberUtil.getPhoneNumber(getActivity()).substring(3));
                telephone.setSelection(telephone.getText().length());
            }
            getVerifyCodeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is validated before any timer or request starts, so a bad number
                    // only produces a toast.
                    if (PhoneNumberUtil.isMobileNumber(telephone.getText().toString())) {
                        getVerifyCode(telephone.getText().toString());
                    } else {
                        MyToast.show(getActivity(), getString(R.string.wrong_telephone_number));
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Cancelling stops further ticks, which would otherwise write to a label whose view is
            // gone.
            if (myCountDownTimer != null) {
                myCountDownTimer.cancel();
            }
            // A code reply that comes after the screen is left has no views or strings to use.
            ((LRPActivity) getActivity()).getRequestQueue().cancelAll(this);
        }

        /**
         * The timer starts before the request, so the button is disabled at once and cannot be
         * pressed twice. Every failure path below ends the timer to re-enable it, while success
         * lets the full 60 seconds run.
         */
        private void getVerifyCode(String desAddress) {
            // 启动计时器
            myCountDownTimer = new MyCountDownTimer(VERIFY_CODE_VALID_TIME, TIME_SPAN);
            myCountDownTimer.start();

            String verifyUrl = getString(R.string.verify_url);
            JSONObject params = new JSONObject();
            try {
                params.put("mobile", desAddress);// 请求参数中设置手机号码
                params.put("type", type);// 请求参数中设置请求类型
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, verifyUrl, params.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        if (code == BaseActivity.REQUEST_SUCCESS) {
                            // A new request overwrites this value, so only the code from the
                            // latest successful request can pass.
                            responseMD5 = response.getString("data");
                            // Locking the field keeps the number sent to the password screen equal
                            // to the one the code was issued for.
                            telephone.setFocusable(false);// 验证码发送成功电话号码栏不能编辑了
                            // Removing before adding keeps exactly one watcher attached, however
                            // many codes are requested.
                            verifyCodeET.removeTextChangedListener(VerifyFragment.this);// 再次获取验证码时不重复监听
                            verifyCodeET.addTextChangedListener(VerifyFragment.this);// 验证码栏添加监听
                        } else if (code == 101) {
                            MyToast.show(getActivity(), getString(R.string.phone_has_registered));
                            exitCountDownTimer();// 退出计时器
                        } else if (code == 103) {
                            MyToast.show(getActivity(), getString(R.string.get_verify_code_frequently));
                            exitCountDownTimer();// 退出计时器
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ((LRPActivity) getActivity()).showVolleyError(error);
                    // Network and server errors also re-enable the button so the user can retry at
                    // once.
                    exitCountDownTimer();
                }
            });
            // The tag lets onDestroyView cancel this request with cancelAll(this).
            request.setTag(this);
            ((LRPActivity) getActivity()).getRequestQueue().add(request);
        }

        /**
         * onFinish is called directly to restore the button's text and enabled state, then cancel
         * stops the remaining ticks; with cancel alone, the button would stay disabled and still
         * show the last count. The timer is always created in getVerifyCode before any path
         * reaches this.
         */
        private void exitCountDownTimer() {
            myCountDownTimer.onFinish();
            myCountDownTimer.cancel();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both the length and the MD5.a match must hold; a correct code therefore advances the
            // flow as soon as its last digit is typed, with no button press.
            if (s.length() == VERIFY_CODE_LENGTH
                    && MD5.a(s.toString()).equals(responseMD5)) {
                // 验证码正确，跳转到密码设置页面
                settingPassword(type, telephone.getText().toString(), s.toString());
            }
        }

        /**
         * 跳转到密码设置页面
         *
         * @param tel  电话号码
         * @param code 验证码
         */
        private void settingPassword(int type, String tel, String code) {
            ((LRPActivity) getActivity()).loadPasswordFragment(type, tel, code);
        }

        /**
         * Inner (non-static) so it can reach the label and getString of the fragment that owns it.
         */
        class MyCountDownTimer extends CountDownTimer {
            public MyCountDownTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onFinish() {
                // Runs both at the natural end after 60 seconds and when exitCountDownTimer forces
                // it.
                getVerifyCodeTV.setEnabled(true);
                getVerifyCodeTV.setText(getString(R.string.get_verify_code));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                getVerifyCodeTV.setEnabled(false);
                // Shows whole seconds left using integer division; for example, 42300 ms left
                // shows the label text followed by " 42".
                getVerifyCodeTV.setText(getString(R.string.get_verify_code) + " " + millisUntilFinished / 1000);
            }
        }

    }

    @SuppressLint("ValidFragment")
    public static class PasswordFragment extends Fragment {

        private String phoneNumber;
        private String verifyCode;
        private int type;
        /**
         * Holds the localized title text; submit later compares it with the same resources to
         * choose the endpoint.
         */
        private String request;

        private EditText password;
        private EditText passwordCheck;

        private String cookie;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            phoneNumber = getArguments().getString("tel");
            verifyCode = getArguments().getString("code");
            type = getArguments().getInt("type");
            // Any type other than 0 is treated as reset.
            if (type == 0) {
                request = getString(R.string.register);
            } else {
                request = getString(R.string.reset);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_password, container, false);
            password = (EditText) rootView.findViewById(R.id.password);
            passwordCheck = (EditText) rootView.findViewById(R.id.password_check);
            ((TextView) rootView.findViewById(R.id.title)).setText(request);
            rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
            return rootView;
        }

        /**
         * Nothing is sent unless both fields pass isPasswordCheckOk, which toasts the reason
         * itself.
         */
        private void submit() {
            if (isPasswordCheckOk(password.getText().toString(), passwordCheck.getText().toString())) {
                if (request.equals(getString(R.string.register))) {
                    register();
                } else if (request.equals(getString(R.string.reset))) {
                    reset();
                }
            }
        }

        private void register() {
            String registerUrl = getString(R.string.register_url);
            doRequest(registerUrl, getRequestBody());
        }

        private void reset() {
            String resetUrl = getString(R.string.password_reset_url);
            doRequest(resetUrl, getRequestBody());
        }

        /**
         * Both endpoints receive the same body: number, MD5.a of the new password, the verified
         * code and the device ID, with the same empty-ID fallback as login.
         */
        private String getRequestBody() {
            JSONObject params = new JSONObject();
            try {
                params.put("mobile", phoneNumber);
                params.put("password", MD5.a(password.getText().toString()));
                params.put("identifycode", verifyCode);
                String registrationID = JPushInterface.getRegistrationID(getActivity());
                if (registrationID.isEmpty()) {
                    registrationID = PhoneNumberUtil.getDeviceID(getActivity());
                }
                params.put("device", registrationID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return params.toString();
        }

        private void doRequest(String url, String params) {
            // Errors go to the activity as the error listener. No loading dialog is shown here,
            // and reply codes other than success are ignored silently.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        if (code == BaseActivity.REQUEST_SUCCESS) {
                            // A new registration is logged in directly with the returned token and
                            // captured cookie. A reset instead pops back to the login screen,
                            // since loadPasswordFragment already removed the verify entry.
                            if (type == 0) {
                                ((LRPActivity) getActivity()).loginSuccess(phoneNumber, cookie, response.getJSONObject("data").getString("token"));
                            } else {
                                MyToast.show(getActivity(), getString(R.string.login_again));
                                ((LRPActivity) getActivity()).onBackPressed();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, (LRPActivity) getActivity()) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Captured as on the login screen, before onResponse runs, so registration can
                    // store the new session's cookie.
                    cookie = response.headers.get("set-cookie");
                    return super.parseNetworkResponse(response);
                }
            };
            ((LRPActivity) getActivity()).getRequestQueue().add(request);
        }

        /**
         * 密码校验
         *
         * @param pw1 第一次密码输入
         * @param pw2 确认密码输入
         * @return true - 密码校验通过
         */
        private boolean isPasswordCheckOk(String pw1, String pw2) {
            // Only the first failing rule is reported, in this order: first field empty, second
            // empty, mismatch, too short, too long. For example, "abc" and "abd" report the
            // mismatch even if both are too short.
            boolean pwCheckResult = true;
            int pwMin = getResources().getInteger(R.integer.password_min);
            int pwMax = getResources().getInteger(R.integer.password_max);
            if (pw1.isEmpty()) {
                MyToast.show(getActivity(), getString(R.string.password_can_not_empty));
                pwCheckResult = false;
            } else if (pw2.isEmpty()) {
                MyToast.show(getActivity(), getString(R.string.password_can_not_empty));
                pwCheckResult = false;
            } else if (!pw1.equals(pw2)) {
                MyToast.show(getActivity(), getString(R.string.password_diff));
                pwCheckResult = false;
            } else if (pw1.length() < pwMin) {
                MyToast.show(getActivity(), getString(R.string.password_length_min, pwMin));
                pwCheckResult = false;
            } else if (pw1.length() > pwMax) {
                MyToast.show(getActivity(), getString(R.string.password_length_max, pwMax));
                pwCheckResult = false;
            }
            return pwCheckResult;
        }
    }

}
