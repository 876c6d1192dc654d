/*
 * Runs the payment step for either a parking order (an "id" extra is present) or a monthly pass
 * (no "id"). A null order id hides the coupon entry and sends a pass request built from the intent
 * extras, while an order sends its id and an optional coupon id. Tapping the pay button detaches
 * its own listener and posts the request. onResponse re-attaches the listener and, on success,
 * starts the payment activity with the returned charge JSON. onActivityResult turns the payment
 * outcome into a toast and a feedback post, and on success finishes with RESULT_OK.
 */
package cn.privedor.uwayparking.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MySpannableString;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Pairs the startActivityForResult call in onResponse with the check in onActivityResult.
	 */
	private final static int REQUEST_CODE_PAYMENT = 8;

	private View payCheck;
	private ListView payChannelList;
	private SimpleAdapter payChannelAdapter;
	private ArrayList<HashMap<String, Object>> payChannelData;
	/**
	 * Filled only in the monthly flow from the charge's "id"; payFeedBack sends it back to the
	 * server.
	 */
	private String chargeId;
	/**
	 * Shared by the coupon adapter, the dialog's item click handler and getCoupons; rows hold
	 * cuuid, description, time, basefee and coupontype, plus mincount for type 1.
	 */
	private ArrayList<HashMap<String, Object>> myCoupons = new ArrayList<>();
	private SimpleAdapter myCouponsAdapter;
	/**
	 * Null means no coupon; payCheck adds "cuuid" only when set, either by picking a listed coupon
	 * or by a verified typed code.
	 */
	private String couponId = null;
	/**
	 * couponLimit is only assigned for type 1 picks, so other types keep whatever value it already
	 * had.
	 */
	private int couponType, couponValue, couponLimit;
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		Intent intent = getIntent();
		orderId = intent.getStringExtra("id");
		// Falls back to 0 when the extra is absent, and the amount is shown as a plain float
		// string.
		float parkingFee = intent.getFloatExtra("parking_fee", 0);

		payCheck = findViewById(R.id.pay_check);
		payCheck.setOnClickListener(this);
		((TextView) findViewById(R.id.pay_amount)).setText("" + parkingFee);
		payChannelList = (ListView) findViewById(R.id.list_view);
		payChannelData = new ArrayList<>();
		HashMap<String, Object> payChannel = new HashMap<>();
		payChannel.put("icon", R.drawable.pay_zhifubao_icon);
		payChannel.put("text", getString(R.string.alipay));
		payChannel.put("description", getString(R.string.alipay_des));
		payChannel.put("channel", "alipay");
		payChannelData.add(payChannel);
		payChannel = new HashMap<>();
		payChannel.put("icon", R.drawable.pay_wechat_icon);
		payChannel.put("text", getString(R.string.wechat));
		payChannel.put("description", getString(R.string.wechat_des));
		payChannel.put("channel", "wx");
		payChannelData.add(payChannel);
		// The "channel" key is not bound to any view; payMonthly and payCheck read it through the
		// list's checked position.
		payChannelAdapter = new SimpleAdapter(this, payChannelData, R.layout.pay_item,
				new String[] {"icon", "text", "description"}, new int[] {R.id.icon, R.id.text, R.id.description});
		payChannelList.setAdapter(payChannelAdapter);
		// Pre-checks the first channel so a checked position exists before the user taps anything.
		payChannelList.setItemChecked(0, true);

		// The monthly flow never builds the coupon adapter or fetches coupons.
		if (orderId == null) {
			findViewById(R.id.use_coupon).setVisibility(View.INVISIBLE);
		} else {
			// One spannable is reused for every row and rebuilt per row in getView.
			final MySpannableString mySpannableString = new MySpannableString(this, R.string.basefee);
			mySpannableString.setDipSize(32);
			mySpannableString.setForegroundColor(getResources().getColor(android.R.color.white));
			myCouponsAdapter = new SimpleAdapter(PayActivity.this, myCoupons, R.layout.coupon_item,
					new String[] {"description", "time"}, new int[] {R.id.description, R.id.time}) {
				// Fills the "basefee" view, which is not in the from/to mapping, and picks its
				// background from coupontype: 0 and 2 get their own drawables, and anything else,
				// in practice type 1, gets the yellow one.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView basefee = (TextView) view.findViewById(R.id.basefee);
					basefee.setText(mySpannableString.
							build(Integer.parseInt(myCoupons.get(position).get("basefee").toString())));
					int coupontype = Integer.parseInt(myCoupons.get(position).get("coupontype").toString());
					if (coupontype == 0) {
						basefee.setBackgroundResource(R.drawable.coupon_orange_only_pay);
					} else if (coupontype == 2) {
						basefee.setBackgroundResource(R.drawable.coupon_orange_minus);
					} else {
						basefee.setBackgroundResource(R.drawable.coupon_yellow);
					}
					return view;
				}
			};
			// The fetch is asynchronous; rows appear when the response calls notifyDataSetChanged.
			getCoupons();
		}
	}

	private void getCoupons() {
		JSONObject body = new JSONObject();
		try {
			body.put("mobile", getUserMobile());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		doJsonObjectRequest(Request.Method.POST, getString(R.string.coupon_url), body.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("onResonse", response.toString());
						// Starts at -1 so a reply without "code" fails the success check and
						// leaves the list untouched.
						int code = -1;
						try {
							code = response.getInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (code == REQUEST_SUCCESS) {
							// Cleared only on success, so a failed reply keeps the previous
							// coupons.
							myCoupons.clear();
							try {
								JSONArray jsonArray = response.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									int status = jsonObject.getInt("status");
									// Only coupons with status 0 are listed.
									if (status == 0) {
										HashMap<String, Object> coupon = new HashMap<>();
										coupon.put("cuuid", jsonObject.getString("cuuid"));
										coupon.put("description", jsonObject.getString("description"));
										// Keeps only the first 10 characters of the expiration
										// value for display.
										coupon.put("time", jsonObject.get("expirationdate").toString().substring(0, 10));
										// basefee gives type 0; discount with mincount gives type
										// 1; discount alone gives type 2. In every case the amount
										// is stored under "basefee".
										if (jsonObject.has("basefee")) {
											coupon.put("basefee", jsonObject.get("basefee"));
											coupon.put("coupontype", 0);
										} else if (jsonObject.has("discount")) {
											if (jsonObject.has("mincount")) {
												coupon.put("basefee", jsonObject.get("discount"));
												coupon.put("mincount", jsonObject.get("mincount"));
												coupon.put("coupontype", 1);
											} else {
												coupon.put("basefee", jsonObject.get("discount"));
												coupon.put("coupontype", 2);
											}
										}
										myCoupons.add(coupon);
									}
								}
								myCouponsAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String result;
		// Only the payment request code is handled; RESULT_OK carries a "pay_result" extra.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// On "success" the method posts feedback 1, shows a toast, sets RESULT_OK and
				// finishes. Every other outcome posts feedback 0 and stays on this screen.
				String payResult = data.getExtras().getString("pay_result");
				if (payResult.equals("success")) {
					result = getString(R.string.pay_success);
					payFeedBack(1);
					MyToast.show(PayActivity.this, result);
					if (orderId == null) {
						// The result intent names a different activity per flow.
						setResult(Activity.RESULT_OK, new Intent(this, OnlinePayActivity.class));
					} else {
						setResult(Activity.RESULT_OK, new Intent(this, ParkingNowActivity.class));
					}
					finish();
				} else {
					switch (payResult) {
						case "fail":
							result = getString(R.string.pay_fail);
							break;
						case "cancel":
							result = getString(R.string.pay_cancel);
							break;
						case "invalid":
							result = getString(R.string.pay_exceptions);
							break;
						default:
							// Unrecognised outcomes show the "error_msg" extra as-is.
							result = data.getExtras().getString("error_msg");
					}
					payFeedBack(0);
					MyToast.show(PayActivity.this, result);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancelled and code-2 results only show a toast; no feedback is posted.
				MyToast.show(PayActivity.this, getString(R.string.pay_cancel));
			} else if (resultCode == 2) {
				MyToast.show(PayActivity.this, getString(R.string.pay_invalid));
			}
		}
	}

	/**
	 * result is 1 for a successful payment and 0 otherwise. The monthly body adds pluuid and the
	 * chargeId kept from onResponse, while the order body adds the order id. The reply is only
	 * logged.
	 */
	public void payFeedBack(int result) {
		String feed_back_url = "";
		JSONObject body = new JSONObject();
		try {
			if (orderId == null) {
				feed_back_url = getString(R.string.monthly_pay_feed_back_url);
				body.put("mobile", getUserMobile());
				body.put("pluuid", getIntent().getStringExtra("pluuid"));
				body.put("chargeid", chargeId);
				body.put("result", result);
			} else {
				feed_back_url = getString(R.string.pay_feed_back_url);
				body.put("mobile", getUserMobile());
				body.put("id", orderId);
				body.put("result", result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		doJsonObjectRequest(Request.Method.POST, feed_back_url, body.toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("pay_feed_back", response.toString());
			}
		}, this);
	}

	public void onUseCouponClickListener(View view) {
		final Dialog dialog = new Dialog(this);
		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The dialog spans the full width and 4/5 of the display height, e.g. 1600 px on a 2000 px
		// tall display, anchored to the bottom.
		layoutParams.height = getWindowManager().getDefaultDisplay().getHeight() * 4 / 5;
		layoutParams.gravity = Gravity.BOTTOM;
		window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		window.setAttributes(layoutParams);

		final View rootView = LayoutInflater.from(this).inflate(R.layout.coupon_select, null);
		dialog.setContentView(rootView);

		final View couponContainer = rootView.findViewById(R.id.coupon_container);
		final View couponCodeContainer = rootView.findViewById(R.id.coupon_code_container);
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.coupon_group);
		// Starts on the coupon list tab; the listener shows one container and hides the other.
		radioGroup.check(R.id.coupon);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.coupon) {
					couponCodeContainer.setVisibility(View.INVISIBLE);
					couponContainer.setVisibility(View.VISIBLE);
				} else {
					couponCodeContainer.setVisibility(View.VISIBLE);
					couponContainer.setVisibility(View.INVISIBLE);
				}
			}
		});

		ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		listView.setEmptyView(rootView.findViewById(R.id.empty_view));
		// Reuses the activity's coupon adapter, so coupons that arrive later still show up; the
		// empty view covers the no-coupon case.
		listView.setAdapter(myCouponsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Copies the picked row into the fields that payCheck and selectCoupon read.
				couponId = myCoupons.get(position).get("cuuid").toString();
				couponType = Integer.parseInt(myCoupons.get(position).get("coupontype").toString());
				couponValue = Integer.parseInt(myCoupons.get(position).get("basefee").toString());
				if (couponType == 1)
					couponLimit = Integer.parseInt(myCoupons.get(position).get("mincount").toString());
				selectCoupon(couponType, couponValue, couponLimit);
				dialog.cancel();
			}
		});

		// Verifies a typed code with the server; network errors are ignored and a non-success code
		// shows a toast.
		rootView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText couponCodeET = (EditText) rootView.findViewById(R.id.coupon_code_et);
				JSONObject body = new JSONObject();
				final String couponCode = couponCodeET.getText().toString();
				try {
					body.put("mobile", getUserMobile());
					body.put("cuuid", couponCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				doJsonObjectRequest(Request.Method.POST, getString(R.string.verify_coupon_url), body.toString(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									int code = response.getInt("code");
									if (code == REQUEST_SUCCESS) {
										int discount = response.getJSONObject("data").getInt("discount");
										// A verified code is shown as type 2 with integer division
										// by 100, e.g. a discount of 550 is shown as 5.
										selectCoupon(2, discount / 100, 0);
										// The typed code itself becomes the coupon id sent by
										// payCheck.
										couponId = couponCode;
										dialog.cancel();
									} else {
										MyToast.show(PayActivity.this, getString(R.string.coupon_code_verify_failed));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
			}
		});

		dialog.show();
	}

	/**
	 * Rewrites the coupon entry: type 0 uses the only-pay template, type 1 a formatted string with
	 * limit then value, and type 2 the directly-pay template. Other types leave the text
	 * unchanged.
	 */
	private void selectCoupon(int couponType, int couponValue, int couponLimit) {
		TextView selected = (TextView) findViewById(R.id.use_coupon);
		MySpannableString mySpannableString = new MySpannableString(this, R.string.only_pay);
		mySpannableString.setForegroundColor(getResources().getColor(R.color.theme_color));
		if (couponType == 0) {
			selected.setText(mySpannableString.build(couponValue));
		} else if (couponType == 1) {
			selected.setText(getString(R.string.mincount_pay, couponLimit, couponValue));
		} else if (couponType == 2) {
			// Switches the template before build, so type 2 keeps the theme colour set above.
			mySpannableString.setResID(R.string.directly_pay);
			selected.setText(mySpannableString.build(couponValue));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pay_check:
				// Detaching blocks repeat taps while the request is pending; onResponse and
				// onErrorResponse re-attach it.
				payCheck.setOnClickListener(null);
				if (orderId == null)
					payMonthly();
				else
					payCheck();
				break;
			default:
		}
	}

	private void payMonthly() {
		Intent intent = getIntent();
		// Reads the channel key of the checked row, "alipay" or "wx".
		String channel = payChannelData.get(payChannelList.getCheckedItemPosition()).get("channel").toString();
		JSONObject body = new JSONObject();
		try {
			body.put("mobile", getUserMobile());
			body.put("pluuid", intent.getStringExtra("pluuid"));
			body.put("licenseplate", intent.getStringExtra("licenseplate"));
			body.put("paymentmethod", channel);
			body.put("ownername", intent.getStringExtra("ownername"));
			body.put("owneraddress", intent.getStringExtra("owneraddress"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("body", body.toString());
		// This two-argument request passes no listener of its own, unlike getCoupons and
		// payFeedBack.
		doJsonObjectRequest(getString(R.string.monthly_pay_url), body.toString());
	}

	private void payCheck() {
		String channel = payChannelData.get(payChannelList.getCheckedItemPosition()).get("channel").toString();
		JSONObject body = new JSONObject();
		try {
			body.put("id", orderId);
			body.put("mobile", getUserMobile());
			body.put("paymentmethod", channel);
			// The coupon id is sent only if one was picked or verified.
			if (couponId != null)
				body.put("cuuid", couponId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		doJsonObjectRequest(getString(R.string.pay_url), body.toString());
	}

	@Override
	public void onResponse(JSONObject response, int code) {
		super.onResponse(response, code);
		// Re-enabled for every reply code so the user can retry.
		payCheck.setOnClickListener(this);
		if (code == REQUEST_SUCCESS) {
			try {
				JSONObject charge = response.getJSONObject("data");
				// Monthly replies nest the charge one level deeper, and its id is kept for
				// payFeedBack.
				if (orderId == null) {
					charge = charge.getJSONObject("charge");
					chargeId = charge.getString("id");
				}
				Intent intent = new Intent();
				String packageName = getPackageName();
				// The payment activity is resolved inside this app's own package.
				ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
				intent.setComponent(componentName);
				intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge.toString());
				startActivityForResult(intent, REQUEST_CODE_PAYMENT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (code == 201) {
			MyToast.show(this, getString(R.string.coupon_using_wrong));
		} else if (code == 203) {
			MyToast.show(this, getString(R.string.invalid_coupon));
		} else if (code == 503) {
			setResult(Activity.RESULT_OK, new Intent(this, ParkingNowActivity.class));
			finish();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		payCheck.setOnClickListener(this);
	}

}
