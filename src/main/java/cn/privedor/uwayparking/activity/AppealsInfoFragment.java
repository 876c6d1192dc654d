/*
 * Fills the first appeal page with the vehicle's plate, type name, VIN and the phone numbers
 * already bound to that plate. It reads each value from the hosting appeals activity's fields when
 * the view is created.
 */
package cn.privedor.uwayparking.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privedor.uwayparking.R;

/**
 * 申诉第一页：车辆信息和已绑定该车牌的手机号
 */
@SuppressLint("ValidFragment")
public class AppealsInfoFragment extends Fragment {
    private final LicensingAppealsActivity activity;

    public AppealsInfoFragment(LicensingAppealsActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The car type is used as an index into the car_types string array, so it must lie within
        // that array's range when the view is built.
        View view = inflater.inflate(R.layout.fragment_appeals_info, container, false);
        ((TextView) view.findViewById(R.id.txtLicensePlate)).setText(activity.licensePlate);
        ((TextView) view.findViewById(R.id.txtCarType)).setText(getResources().getStringArray(R.array.car_types)[activity.carType]);
        ((TextView) view.findViewById(R.id.txtVin)).setText(activity.vin);
        StringBuilder mobiles = new StringBuilder();
        // A null list skips the loop and leaves the text empty. Otherwise every number, including
        // the last, is followed by a newline, so two numbers become "first\nsecond\n".
        for (int i = 0; activity.mobiles != null && i < activity.mobiles.length(); i++) {
            mobiles.append(activity.mobiles.optString(i)).append('\n');
        }
        ((TextView) view.findViewById(R.id.txtMobiles)).setText(mobiles);
        return view;
    }
}
