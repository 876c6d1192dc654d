/*
 * Shows one parking lot from the JSON string passed in the "parking_data" extra: name, address,
 * price, distance from the caller's position and free spaces, plus a swipeable image gallery. The
 * distance is measured from the "latitude"/"longitude" extras to the lot's "coordinates" object.
 * The gallery is a ViewPager whose adapter builds one fragment per image, with a RadioGroup of
 * indicators kept in step through the page-change listener. Click handlers phone the lot's admin
 * number or start navigation from the same two points.
 */
package cn.privedor.uwayparking.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MySpannableString;

import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.BNaviPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingDetailActivity extends NavigationActivity implements ViewPager.OnPageChangeListener {

    /**
     * Kept so the navigation handler can read the coordinates again; stays null if the extra fails
     * to parse.
     */
    private JSONObject parkingJSONObject;
    private RadioGroup indicatorGroup;
    private ViewPager viewPager;
    /**
     * Taken from "adminmobile" and dialled by the phone button; null if parsing failed before it
     * was read.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_detail);

        TextView name = (TextView) findViewById(R.id.name);
        TextView address = (TextView) findViewById(R.id.address);
        TextView prices = (TextView) findViewById(R.id.prices);
        TextView distance = (TextView) findViewById(R.id.distance);
        TextView capacity = (TextView) findViewById(R.id.availablespace);
        indicatorGroup = (RadioGroup) findViewById(R.id.indicator_group);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        Intent intent = getIntent();
        String parkingData = intent.getStringExtra("parking_data");
        try {
            // Any missing key throws JSONException, which skips every later step, including the
            // gallery setup.
            parkingJSONObject = new JSONObject(parkingData);
            phoneNumber = parkingJSONObject.getString("adminmobile");
            name.setText(parkingJSONObject.getString("name"));
            address.setText(parkingJSONObject.getString("address"));

            // The one instance is reused for price, distance and capacity, with only its string
            // resource changed before each build.
            MySpannableString mySpannableString = new MySpannableString(this, R.string.parking_price);
            mySpannableString.setDipSize(getResources().getInteger(R.integer.highlight_text_size));
            mySpannableString.setForegroundColor(getResources().getColor(R.color.second_color));
            prices.setText(mySpannableString.build(parkingJSONObject.getInt("prices")));

            //泊位距离
            int dis = (int) DistanceUtil.getDistance(new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)), new LatLng(parkingJSONObject.getJSONObject("coordinates").getDouble("lat"), parkingJSONObject.getJSONObject("coordinates").getDouble("lng")));
            mySpannableString.setResID(R.string.parking_distance);
            distance.setText(mySpannableString.build(dis));
            //泊位空闲状态
            mySpannableString.setResID(R.string.parking_capacity);
            capacity.setText(mySpannableString.build(parkingJSONObject.getInt("availablespace")));

            String parkingId = parkingJSONObject.getString("pluuid");
            String imagesUrl = parkingJSONObject.getString("images_url");
            int imagesSize = parkingJSONObject.getInt("images");


            initViews(parkingId, imagesUrl, imagesSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per activity creation; the loop adds indicators to the group without clearing it
     * first.
     */
    private void initViews(String parkingId, String imagesUrl, int imagesNumber) {
        for (int i = 0; i < imagesNumber; i++) {
            RadioButton indicator = (RadioButton) getLayoutInflater().inflate(R.layout.radiobutton_indicator, null);
            // Indicator ids equal page indexes 0..n-1, so check(position) in onPageSelected
            // selects the matching button.
            indicator.setId(i);
            indicatorGroup.addView(indicator);
        }
        // With zero images no button has id 0 and the adapter reports no pages.
        indicatorGroup.check(0);

        viewPager.setAdapter(new ParkingImagesAdapter(getSupportFragmentManager(), parkingId, imagesUrl, imagesNumber));
    }

    public void onPhoneCallClickListener(View view) {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * Unused callbacks required by OnPageChangeListener.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        indicatorGroup.check(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pages are keyed only by position; each URL is rebuilt from the base URL, lot id and index.
     */
    class ParkingImagesAdapter extends FragmentStatePagerAdapter {

        private final String parkingId;
        private final String imagesUrl;
        private final int imagesNumber;

        public ParkingImagesAdapter(FragmentManager fm, String parkingId, String imagesUrl, int imagesNumber) {
            super(fm);
            this.parkingId = parkingId;
            this.imagesUrl = imagesUrl;
            this.imagesNumber = imagesNumber;
        }

        @Override
        public Fragment getItem(int position) {
            // Files are numbered from 1, so position 0 with id "abc" yields imagesUrl +
            // "/abc/1.png".
            String imageUrl = imagesUrl + '/' + parkingId + '/' + (position + 1) + ".png";
            ParkingImageFragment parkingImageFragment = new ParkingImageFragment();
            Bundle args = new Bundle();
            args.putString("image_url", imageUrl);
            parkingImageFragment.setArguments(args);
            return parkingImageFragment;
        }

        @Override
        public int getCount() {
            return imagesNumber;
        }
    }

    @SuppressLint("ValidFragment")
    public static class ParkingImageFragment extends Fragment {
        private String imageUrl;

        public ParkingImageFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires the "image_url" argument set by the adapter; a fragment created without
            // arguments fails here.
            imageUrl = getArguments().getString("image_url");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            NetworkImageView networkImageView = new NetworkImageView(getContext());
            networkImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The host activity must be a BaseActivity, which supplies the shared Volley
            // ImageLoader.
            networkImageView.setImageUrl(imageUrl, ((BaseActivity) getActivity()).getImageLoader());
            return networkImageView;
        }

    }


    /**
     * The start is the position passed in the intent extras and the end is the lot's stored
     * coordinates.
     */
    public void onNavigationClickListener(View view) {
        // naviPoint takes longitude first and latitude second, the reverse of LatLng.
        BNaviPoint start = naviPoint(getIntent().getDoubleExtra("longitude", 0), getIntent().getDoubleExtra("latitude", 0));
        try {
            BNaviPoint end = naviPoint(parkingJSONObject.getJSONObject("coordinates").getDouble("lng"), parkingJSONObject.getJSONObject("coordinates").getDouble("lat"));
            startNavigation(start, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
