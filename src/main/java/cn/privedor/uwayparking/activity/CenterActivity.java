/*
 * Hosts a web view inside a pull-to-refresh layout. Each pull posts a request with an empty body
 * to the company message URL, and its two listeners receive this activity. loadWebPage is the
 * package-visible entry that points the web view at a given address.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.SwipeRefreshHelper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

public class CenterActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

  ContentLoadingProgressBar progressBar;
  SwipeRefreshLayout swipeRefresh;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_center);

    progressBar = (ContentLoadingProgressBar) findViewById(R.id.toolbar_progress_bar);
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    swipeRefresh.setOnRefreshListener(this);
    SwipeRefreshHelper.init(CenterActivity.this, swipeRefresh);
  }

  void loadWebPage(String fileName) {
    WebView web = (WebView) findViewById(R.id.indexView);
    // A new CenterWebViewClient and the JavaScript setting are applied on every call before the
    // page loads, and fileName is passed to loadUrl as is.
    web.setWebViewClient(new CenterWebViewClient(this));
    web.getSettings().setJavaScriptEnabled(true);
    web.loadUrl(fileName);
  }


  /**
   * 下拉刷新时调用
   */
  @Override
  public void onRefresh() {
    // 刷新最新消息列表
    JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.company_message_url), "",
        new CenterRefreshListener(this), new CenterRefreshErrorListener(this));
    getRequestQueue().add(postRequest);
  }
}
