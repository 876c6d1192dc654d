/*
 * Ties the message center's progress bar to web page loading: the bar is shown when a page starts
 * loading in the WebView and hidden when that page finishes.
 */
package cn.privedor.uwayparking.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 消息页面加载时显示进度条，加载完成后隐藏
 */
public class CenterWebViewClient extends WebViewClient {
    private final CenterActivity activity;

    public CenterWebViewClient(CenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.hide();
    }
}
