/*
 * Custom binding for car rows. Numeric car type and review status values become text taken from
 * string arrays, and the car image's drawable level follows the type. Returning true tells
 * SimpleAdapter the view is already bound; returning false leaves it to the adapter's default
 * binding.
 */
package cn.privedor.uwayparking.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.privedor.uwayparking.R;

/**
 * 把车型和审核状态的数字显示为文字，车型图标按车型切换车牌颜色
 */
public class CarViewBinder implements SimpleAdapter.ViewBinder {
    private final Context context;

    public CarViewBinder(Context context) {
        this.context = context;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        // Each case unboxes data as an Integer, so the row map must store these fields as Integer
        // values; for example, a status of 2 shows car_statuses[2].
        switch (view.getId()) {
            case R.id.txtCarType:
                ((TextView) view).setText(context.getResources().getStringArray(R.array.car_types)[(int) data]);
                return true;
            case R.id.txtCarTypeInfo:
                ((TextView) view).setText(context.getResources().getStringArray(R.array.car_type_infos)[(int) data]);
                return true;
            // The image level is set equal to the car type number, so the drawable can show a
            // different picture for each type.
            case R.id.cart:
                ((ImageView) view).setImageLevel((int) data);
                return true;
            case R.id.txtCarStatus:
                ((TextView) view).setText(context.getResources().getStringArray(R.array.car_statuses)[(int) data]);
                return true;
            default:
                return false;
        }
    }
}
