/*
 * Lists the user's coupons and lets one be given to a friend. The initial load and each
 * pull-to-refresh post the mobile number to the coupon URL; the response rows are mapped into
 * HashMaps bound by a SimpleAdapter, whose custom getView draws the amount with a background
 * chosen by coupon type. The give button is a two-step toggle: the first tap enters single-choice
 * mode, the second sends a share notification for the checked coupon and, only after that request
 * reports success, shares a coupon link through the chosen channel.
 */
package cn.privedor.uwayparking.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MySpannableString;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView couponList;
    /**
     * Backing list of the adapter; each map holds cuuid, description, time, basefee and
     * coupontype, plus mincount for type 1. It is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<HashMap<String, Object>> myCoupons;
    private SimpleAdapter myCouponsAdapter;
    private View give;
    private View giveLayout;
    private RadioGroup giveChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        give=findViewById(R.id.give);
        give.setOnClickListener(this);
        giveLayout=findViewById(R.id.give_layout);
        giveChannel=(RadioGroup)findViewById(R.id.give_channel);
        // WeChat is preselected so a channel is checked before the first share.
        giveChannel.check(R.id.wechat);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        couponList = (ListView) findViewById(R.id.list_view);
        couponList.setEmptyView(findViewById(R.id.empty_view));

        myCoupons = new ArrayList<>();
        // One builder is shared by all rows; it formats the amount at 32 dip in white using the
        // basefee string resource.
        final MySpannableString mySpannableString=new MySpannableString(this,R.string.basefee);
        mySpannableString.setDipSize(32);
        mySpannableString.setForegroundColor(getResources().getColor(android.R.color.white));
        myCouponsAdapter = new SimpleAdapter(this, myCoupons, R.layout.coupon_item,
                new String[]{"description", "time"},
                new int[]{R.id.description, R.id.time}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView basefee=(TextView)view.findViewById(R.id.basefee);
                // The stored value goes through parseInt, so basefee must hold an integer string.
                basefee.setText(mySpannableString.build(Integer.parseInt(myCoupons.get(position).get("basefee").toString())));
                int coupontype=Integer.parseInt(myCoupons.get(position).get("coupontype").toString());
                // Type 0 (basefee present) gets the orange pay background, type 2 (discount only)
                // the orange minus one, and type 1 (discount with mincount) falls through to
                // yellow.
                if(0==coupontype){
                    basefee.setBackgroundResource(R.drawable.coupon_orange_only_pay);
                }else if(2==coupontype){
                    basefee.setBackgroundResource(R.drawable.coupon_orange_minus);
                }else{
                    basefee.setBackgroundResource(R.drawable.coupon_yellow);
                }

                return view;
            }
        };
        couponList.setAdapter(myCouponsAdapter);
        couponList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh is enabled only while the first row is the topmost visible one, so a
                // downward pull further down the list scrolls instead of refreshing.
                if (firstVisibleItem == 0)
                    swipeRefreshLayout.setEnabled(true);
                else
                    swipeRefreshLayout.setEnabled(false);
            }
        });


        requestCouponData();
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.give){
            // The button's own label holds the toggle state: give_to_friend means selection has
            // not started yet.
            if(((TextView)view).getText().equals(getString(R.string.give_to_friend))){
                couponList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Row 0 is checked up front so a position is selected when the second tap reads
                // it.
                couponList.setItemChecked(0, true);
                ((TextView)view).setText(getString(R.string.give));
                giveLayout.setVisibility(View.VISIBLE);
            }else{
                int position=couponList.getCheckedItemPosition();
                final String selectCouponId=myCoupons.get(position).get("cuuid").toString();
                // Selection mode, the channel layout and the label are reset before the request,
                // returning the screen to its initial state whatever the reply.
                couponList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                giveLayout.setVisibility(View.INVISIBLE);
                ((TextView)view).setText(getString(R.string.give_to_friend));
                JSONObject requestData=new JSONObject();
                try {
                    requestData.put("mobile",getUserMobile());
                    requestData.put("cuuid",selectCouponId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This overload neither shows the loading dialog nor goes through the base
                // response handling; the inline listener reads the code itself, while errors still
                // go to this activity.
                doJsonObjectRequest(Request.Method.POST,getString(R.string.share_coupon_notification_url),requestData.toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code=response.getInt("code");
                            if(BaseActivity.REQUEST_SUCCESS==code){
                                // Sharing happens only after the server accepts the notification
                                // for this coupon.
                                giveCoupon(selectCouponId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },this);
            }
        }
    }

    private void giveCoupon(String cuuid) {
        int res=giveChannel.getCheckedRadioButtonId();
        // For example, a cuuid of abc yields the share_coupon_url value followed by ?cuuid=abc.
        String couponUrl=getString(R.string.share_coupon_url)+"?cuuid="+cuuid;
        switch (res){
            case R.id.wechat:
                Wechat.ShareParams param=new Wechat.ShareParams();
                param.setTitle(getString(R.string.give_title));
                param.setText(getString(R.string.give_text));
                param.setUrl(couponUrl);
                param.setImageData(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));
                param.setShareType(4);
                Platform wechat= ShareSDK.getPlatform(Wechat.NAME);
                wechat.share(param);
                break;
            case R.id.qq:
                QQ.ShareParams qparam=new QQ.ShareParams();
                qparam.setTitle(getString(R.string.give_title));
                qparam.setTitleUrl(couponUrl);
                qparam.setText(getString(R.string.give_text));
                qparam.setImageUrl("");
                Platform qq= ShareSDK.getPlatform(QQ.NAME);
                qq.share(qparam);
                break;
            case R.id.sms:
                ShortMessage.ShareParams sparam=new ShortMessage.ShareParams();
                sparam.setTitle(getString(R.string.give_title));
                // The SMS share carries the link by appending the URL to the message text.
                sparam.setText(getString(R.string.give_text)+couponUrl);
                sparam.setImageUrl("");
                Platform shortMessage= ShareSDK.getPlatform(ShortMessage.NAME);
                shortMessage.share(sparam);
                break;
        }
    }

    private void requestCouponData() {
        // Shows the swipe spinner even on the initial load; the one-argument request also shows
        // the loading dialog.
        swipeRefreshLayout.setRefreshing(true);
        doJsonObjectRequest(getString(R.string.coupon_url));
    }

    @Override
    public void onResponse(JSONObject response,int code) {
        super.onResponse(response, code);
        swipeRefreshLayout.setRefreshing(false);
        if(BaseActivity.REQUEST_SUCCESS==code){
            // Cleared only on success, so a refresh replaces the list rather than appending, and a
            // failed refresh keeps the old rows.
            myCoupons.clear();
            try {
                JSONArray couponArray=response.getJSONArray("data");
                for (int i=0;i<couponArray.length();i++){
                    JSONObject couponObject=couponArray.getJSONObject(i);
                    HashMap<String,Object> item=new HashMap<>();
                    item.put("cuuid",couponObject.get("cuuid"));
                    item.put("description", couponObject.getString("description"));
                    // Keeps the first ten characters of expirationdate as the displayed time.
                    item.put("time", couponObject.get("expirationdate").toString().substring(0, 10));
                    // basefee is checked before discount, so a coupon carrying both becomes type
                    // 0; discount values are stored under the basefee key so getView reads one key
                    // for every type.
                    if(couponObject.has("basefee")){
                        item.put("basefee",couponObject.get("basefee"));
                        item.put("coupontype",0);
                    }else if(couponObject.has("discount")){
                        if(couponObject.has("mincount")){
                            item.put("basefee",couponObject.get("discount"));
                            item.put("mincount",couponObject.get("mincount"));
                            item.put("coupontype",1);
                        }else{
                            item.put("basefee",couponObject.get("discount"));
                            item.put("coupontype",2);
                        }
                    }
                    myCoupons.add(item);
                }
                // The give button is shown only while at least one coupon exists, so the second
                // give tap has a row to read.
                if(!myCoupons.isEmpty()){
                    give.setVisibility(View.VISIBLE);
                }else{
                    give.setVisibility(View.INVISIBLE);
                }
                myCouponsAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Stops the spinner; the existing rows stay as they were.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        requestCouponData();
    }
}
