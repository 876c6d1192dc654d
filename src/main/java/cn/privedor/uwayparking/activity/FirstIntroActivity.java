/*
 * Runs the first-launch intro: a pager of four inflated pages, a row of dot indicators, and a
 * pointer image that slides over the dots as pages scroll. Tapping a dot moves both the pager and
 * the dot state. Reaching the last page, by scrolling or by a tap on the pager once it is there,
 * starts MainActivity. currentPage holds the dot state, and the disabled dot marks the current
 * page. The pointer can only be placed after layout, so positionPointer runs on the first window
 * focus, and onPageScrolled then moves it by the step it computed.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class FirstIntroActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
    View.OnClickListener {

  private ViewPager viewPager;//页卡内容
  List pages; // Tab页面列表
  private ImageView[] dots; // 图片组
  private WindowManager.LayoutParams windowParams;  // the window attribution
  private float pointStartX;  // point start positionX
  private float pointEndX;  // point end positionX
  private float pointY;  // point position
  /**
   * Horizontal distance between neighbouring dots. positionPointer sets it, and onPageScrolled
   * multiplies it by the fractional page position.
   */
  private float pointStep;  // point move step each time
  private ImageView pointer;  // pointer
  private int currentPage;  // the current page index
  private String pointName = "Point";
  private boolean once = false;  // whether the pointer has been positioned

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_first_intro);
    LayoutInflater layoutInflater = LayoutInflater.from(this);

    viewPager = (ViewPager) findViewById(R.id.viewpager);

    windowParams = new WindowManager.LayoutParams();

    // Inflation order is pages 1, 3, 4, 2, so the layout names do not match their pager positions.
    View view1 = layoutInflater.inflate(R.layout.content_first_intro_pager_1, null);
    View view2 = layoutInflater.inflate(R.layout.content_first_intro_pager_3, null);
    View view3 = layoutInflater.inflate(R.layout.content_first_intro_pager_4, null);
    View view4 = layoutInflater.inflate(R.layout.content_first_intro_pager_2, null);
    pages = new ArrayList<>();
    pages.add(view1);
    pages.add(view2);
    pages.add(view3);
    pages.add(view4);

    IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(this);
    viewPager.setAdapter(introPagerAdapter);
    viewPager.addOnPageChangeListener(this);

    initDots();
  }

  public void initDots() {
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dots);
    // The dots layout needs at least one ImageView child per page, in page order. Each dot's tag
    // is set to its page index for onClick.
    dots = new ImageView[pages.size()];

    for (int i = 0; i < pages.size(); i++) {
      dots[i] = (ImageView) linearLayout.getChildAt(i);
      dots[i].setEnabled(true);
      dots[i].setOnClickListener(this);
      dots[i].setTag(i);
      DebugLogger.log("x: " + dots[i].getX() + ", y: " + dots[i].getY());

      // 获取特定控件的位置
      int[] location = new int[2];
      dots[i].getLocationInWindow(location);  // 获取在当前窗口内的绝对坐标
      DebugLogger.log("x-location : " + location[0] + ", y-location: " + location[1]);
    }

    currentPage = 0;
    // A disabled dot marks the current page, starting at page 0.
    dots[currentPage].setEnabled(false);

    RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.content);
    // The pointer is added empty here; positionPointer sets its image, size and position later.
    pointer = new ImageView(this);
    relativeLayout.addView(pointer);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    DebugLogger.log("once: " + once);
    // Screen locations are only meaningful after layout, so the pointer is placed on the first
    // focus change only.
    if (!once) {
      positionPointer();
      once = true;
    }
  }

  public void positionPointer() {
    int[] point1 = new int[2];
    int[] point2 = new int[2];
    dots[0].getLocationOnScreen(point1);
    dots[pages.size() - 1].getLocationOnScreen(point2);
    // Fixed pixel offsets shift the pointer from each dot's top-left corner.
    pointStartX = point1[0] + 5;
    pointEndX = point2[0] + 5;
    pointY = point1[1] + 8;
    // Divides the span between the first and last dot by the number of gaps. For example, dots at
    // 100 and 400 give a start of 105 and an end of 405; with 4 pages the step is 100, so a scroll
    // at position 1 with offset 0.5 puts the pointer at 105 + 100 × 1.5 = 255.
    pointStep = (pointEndX - pointStartX) / (pages.size() - 1);

    pointer.setLayoutParams(new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
    pointer.setImageResource(R.drawable.demo_dots);
    DebugLogger.log("pointStartX: " + pointStartX + "pointY: " + pointY);
    pointer.setX(pointStartX);
    pointer.setY(pointY);
    pointer.refreshDrawableState();
  }

  @Override
  public void onClick(View v) {
    DebugLogger.log("id: " + v.getId());

    // The pager only gets this listener once scrollToPage reaches the last page, so a tap on the
    // pager then opens the main screen.
    if (v.getId() == R.id.viewpager) {

      startActivity(new Intent(FirstIntroActivity.this, MainActivity.class));
      DebugLogger.log("click!!");
      // The pager has no page tag to scroll to.
      return;
    }

    DebugLogger.log("tag: " + v.getTag());
    // Dot views carry their page index as an Integer tag, set in initDots.
    int i = (int)v.getTag();

    scrollToPage(i);
    selectDot(i);
  }

  private void scrollToPage(int page) {
    // An out-of-range page starts MainActivity instead of scrolling.
    if (page < 0 || page >= pages.size()) {
      startActivity(new Intent(FirstIntroActivity.this, MainActivity.class));
    } else {
      DebugLogger.log("this.views.size()->" + pages.size() + ", position->" + page);

      if (page == pages.size() - 1) {
        DebugLogger.log("a!!!!");
        viewPager.setOnClickListener(this);
      }

      viewPager.setCurrentItem(page);
    }
  }

  private void selectDot(int position) {

    // Ignores out-of-range positions and the page that is already current, so the enable/disable
    // swap only runs on a real change.
    if (position < 0 || position > pages.size() - 1 || currentPage == position) {
      return;
    }

    dots[position].setEnabled(false);
    dots[currentPage].setEnabled(true);
    currentPage = position;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // 滑动到最后一页自动显示主界面
    // The callback repeats on the last page; once finishing, the main screen has been started.
    if (position == pages.size() - 1 && !isFinishing()) {
      startActivity(new Intent(FirstIntroActivity.this, MainActivity.class));
      finish();
    }

    // adjust the pointer move
    pointer.setX(pointStartX + pointStep * (position + positionOffset));
    pointer.refreshDrawableState();
  }

  @Override
  public void onPageSelected(int position) {
    // Keeps the dots in step when the user swipes instead of tapping a dot.
    selectDot(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }
}
