/*
 * Shows the user's cars in a SimpleAdapter-backed list and appends an add-car row while there are
 * fewer than five cars. Car rows are view type 0 and are bound by SimpleAdapter; the extra row is
 * view type 1 and sits at index cars.size(). Each car row's menu button opens a popup whose delete
 * and upload actions call into the management activity with the row's position and the popup, so
 * the result listeners can close it.
 */
package cn.privedor.uwayparking.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import cn.privedor.uwayparking.R;

import java.util.List;

/**
 * 车辆列表：不足5辆时末尾多一行“添加车辆”；每行的菜单按钮弹出删除和上传
 */
public class CarListAdapter extends SimpleAdapter {
    private static final int MAX_CARS = 5;
    private final CarManagementActivity activity;
    private final List cars;

    public CarListAdapter(Context context, CarManagementActivity activity, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.activity = activity;
        cars = data;
    }

    @Override
    public int getCount() {
        // With 3 cars the count is 4, three cars plus the add row at index 3. With 5 cars the
        // count is 5 and no add row appears.
        return cars.size() < MAX_CARS ? cars.size() + 1 : cars.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled views apart, so an add-car view is never handed to
        // SimpleAdapter for binding and a car row is never reused as the add row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Index cars.size() is reachable only while the add row is shown, because at five cars the
        // count stops at cars.size().
        return position == cars.size() ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position == cars.size()) {
            // The add row has no data to bind, so a recycled view of the same type is returned
            // unchanged.
            return convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.item_add_car, parent, false);
        }
        View view = super.getView(position, convertView, parent);
        // The listener is set again on every bind because a recycled view still carries the
        // listener for the position it showed before.
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v, position);
            }
        });
        return view;
    }

    private void showMenu(View anchor, final int position) {
        View menu = LayoutInflater.from(activity).inflate(R.layout.popup_car_menu, null);
        final PopupWindow window = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is passed along so the request's listener can dismiss it once the
                // server answers.
                activity.deleteCar(window, position);
            }
        });
        menu.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.uploadCarInfo(window, position);
            }
        });
        window.showAsDropDown(anchor);
    }
}
