/*
 * Shows a two-page appeal form for a car, an info page and a photo page. The user switches between
 * them by swiping or by a pair of radio buttons. The car's plate, type, vin and mobile list come
 * from the launching intent and are kept in package-visible fields, and both fragments are built
 * with this activity. The intent's type extra picks the starting radio button and page.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import cn.privedor.uwayparking.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LicensingAppealsActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
    RadioGroup.OnCheckedChangeListener {

  private RadioGroup typeGroup;

  ViewPager pager;

  String licensePlate;
  int carType;
  String vin;
  JSONArray mobiles;

  Bitmap bitmap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_licensing_appeals);

    Intent intent = getIntent();
    int type = intent.getIntExtra("type", 0);

    licensePlate = intent.getStringExtra("licenseplate");
    carType = intent.getIntExtra("cartype", 0);
    vin = intent.getStringExtra("vin");
    String mobileStr = intent.getStringExtra("mobiles");

    try {
      // mobiles stays null when the mobiles extra cannot be parsed as a JSON array; the error is
      // only printed.
      mobiles = new JSONArray(mobileStr);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    pager = (ViewPager) findViewById(R.id.pager);

    List fragments = new ArrayList();
    fragments.add(new AppealsInfoFragment(this));
    fragments.add(new AppealsPhotoFragment(this));

    AppealsPagerAdapter adapter = new AppealsPagerAdapter(this, getSupportFragmentManager(), fragments);
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(this);

    typeGroup = (RadioGroup) findViewById(R.id.licensingType);
    typeGroup.setOnCheckedChangeListener(this);
    // Type 2 checks the image option and stays on page 0. Type 3 checks the upload option and
    // shows page 1. Any other value changes nothing here.
    if (type == 2) {
      typeGroup.check(R.id.licensingImgType);
    } else if (type == 3) {
      typeGroup.check(R.id.licensingUploadImgType);
      pager.setCurrentItem(1);
    }
  }

  /**
   * 選択されたラジオ項目に応じてページを切り替える
   *
   * @param group RadioGroup
   * @param checkedId 選択されたラジオ項目のID
   */
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Radio checks and page selection drive each other: checking a button moves the pager here,
    // and onPageSelected checks the matching button.
    if (checkedId == R.id.licensingImgType) {
      pager.setCurrentItem(0);
    } else if (checkedId == R.id.licensingUploadImgType) {
      pager.setCurrentItem(1);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // Mirrors onCheckedChanged in reverse, so a swipe keeps the radio selection matching the
    // visible page.
    if (position == 0) {
      typeGroup.check(R.id.licensingImgType);
    } else if (1 == position) {
      typeGroup.check(R.id.licensingUploadImgType);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }
}
