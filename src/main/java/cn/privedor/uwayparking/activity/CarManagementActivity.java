/*
 * Lists the signed-in user's cars. From this screen the user can add a car, delete one, upload its
 * binding state, or read the explanation for a car in status 3. Every server call builds a JSON
 * body with the saved mobile and token from SavedMobileStore, posts it on the shared request
 * queue, and hands the reply to a listener class built with this activity. carList is the shared
 * model: the adapter renders it, and deleteCar, uploadCarInfo and onItemClick index into it by
 * list position. loadCars runs on create and again when a started screen returns OK.
 */
package cn.privedor.uwayparking.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.DebugLogger;
import cn.privedor.uwayparking.util.SavedMobileStore;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆管理
 */
public class CarManagementActivity extends BaseActivity implements AdapterView.OnItemClickListener {

  ContentLoadingProgressBar progressBar;
  View emptyView;
  View loadingView;
  ListView listView;
  SimpleAdapter adapter;

  /**
   * Each row is a HashMap read by key (licenseplate, vin, cartype, status, explainmessage). A
   * row's index here is the position passed to the click and action methods.
   */
  ArrayList carList = new ArrayList();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_car_management);

    progressBar = (ContentLoadingProgressBar) findViewById(R.id.toolbar_progress_bar);

    initViews();
    loadCars();  // 加载车辆信息
  }

  private void initViews() {
    emptyView = findViewById(android.R.id.empty);
    listView = (ListView) findViewById(android.R.id.list);
    listView.setOnItemClickListener(this);

    // Keys map to views by index, so cartype feeds three views (type, type info and cart).
    // CarViewBinder decides what each of those views shows.
    adapter = new CarListAdapter(this, this, carList, R.layout.item_cars, new String[] {
        "licenseplate",
        "cartype",
        "cartype",
        "cartype",
        "status"
    }, new int[] {
        R.id.txtLicensePlate,
        R.id.txtCarType,
        R.id.txtCarTypeInfo,
        R.id.cart,
        R.id.txtCarStatus
    });
    adapter.setViewBinder(new CarViewBinder(this));
    listView.setAdapter(adapter);
  }


  /**
   * 删除车辆
   */
  final void deleteCar(PopupWindow window, int position) {
    JSONObject data = new JSONObject();
    try {
      data.put("mobile", SavedMobileStore.getMobile(CarManagementActivity.this));
      data.put("token", SavedMobileStore.getToken(CarManagementActivity.this));
      // Only the licence plate identifies the car to delete, besides the mobile and token that
      // identify the user.
      data.put("licenseplate", ((HashMap) carList.get(position)).get("licenseplate").toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The popup window goes to CarDeleteListener together with this activity, so the reply handler
    // can act on both.
    JsonObjectRequest postReq = new JsonObjectRequest(Request.Method.POST, getString(R.string.car_delete_url), data.toString(),
        new CarDeleteListener(CarManagementActivity.this, window),
        new CarDeleteErrorListener(CarManagementActivity.this));
    getRequestQueue().add(postReq);
  }

  /**
   * 上传车辆绑定状态
   */
  final void uploadCarInfo(PopupWindow window, int position) {
    final String licensePlate = ((HashMap) carList.get(position)).get("licenseplate").toString();
    String vin = ((HashMap) carList.get(position)).get("vin").toString();
    // The cast unboxes, so cartype must be stored as an Integer in the row map.
    int carType = (int) ((HashMap) carList.get(position)).get("cartype");

    JSONObject data = new JSONObject();
    try {
      data.put("mobile", SavedMobileStore.getMobile(CarManagementActivity.this));
      data.put("token", SavedMobileStore.getToken(CarManagementActivity.this));
      data.put("licenseplate", licensePlate);
      data.put("vin", vin);
      data.put("cartype", carType);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The plate, type, vin and window are passed to CarUploadListener, so the reply can be tied to
    // the car sent here.
    JsonObjectRequest postReq = new JsonObjectRequest(Request.Method.POST, getString(R.string.car_upload_url), data.toString(),
        new CarUploadListener(CarManagementActivity.this, licensePlate, carType, vin, window), CarManagementActivity.this);
    getRequestQueue().add(postReq);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Reloads only on RESULT_OK for request code 1, which openAddCar uses, or 2. A cancelled
    // screen leaves the list as it is.
    if (resultCode == RESULT_OK) {
      if (requestCode == 1 ||
          requestCode == 2) {
        loadCars();
      }
    }
  }

  final void loadCars() {
    // The toolbar progress bar is shown before the request is queued.
    progressBar.show();

    JSONObject data = new JSONObject();
    try {
      data.put("mobile", SavedMobileStore.getMobile(CarManagementActivity.this));
      data.put("token", SavedMobileStore.getToken(CarManagementActivity.this));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.find_cars_url), data.toString(),
        new CarListListener(this), new CarListErrorListener(this));
    getRequestQueue().add(postRequest);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    DebugLogger.log("onItemClick");

    // The row just after the last car is the add-car entry, and it opens only while the position
    // is below five. For example, with 3 cars, tapping position 3 opens AddCarActivity.
    if (position < 5 && position == carList.size()) {  // 添加车辆
      openAddCar();
    } else {  // 查看车辆审核信息
      // 状态为 3 时显示说明信息
      if ((int) ((HashMap) carList.get(position)).get("status") == 3) {
        // Only status 3 reacts to a tap, showing the car's explainmessage in a plain dialog; other
        // statuses do nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(CarManagementActivity.this);
        builder.setMessage((CharSequence) ((HashMap) carList.get(position)).get("explainmessage"));
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
  }

  public void onAddCarClickListener(View view) {
    openAddCar();  // 打开绑定车辆的界面
  }

  private void openAddCar() {
    Intent intent = new Intent(CarManagementActivity.this, AddCarActivity.class);
    // Request code 1 is the one onActivityResult checks to reload the list after a car is added.
    startActivityForResult(intent, 1);
  }
}
