/*
 * Shows a web page in a WebView under a title bar and lets the page's own script decide what
 * "back" does. ininWeb loads the page from the url extra, reads the title extra and an optional
 * map position, and sets up the WebView through initWebView. The title-bar back icon and the
 * hardware back key both close the screen at once unless the title is in needBacks. In that case
 * they run a script in the page, then either close the screen or load a page built from sourceUrl
 * plus the script's result. Page script can also call JsHistory, exposed as "android", to close
 * the screen or open the bug and illegal-parking report screens with the stored position.
 */
package com.obroro.baolun.controller.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.callcenter.BugSubmitActivity_;
import com.obroro.baolun.controller.callcenter.IllegallyParkActivity_;
import com.obroro.baolun.util.StatusUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_webview)
public class UserGuideActivity extends BaseBackActivity {
    /**
     * Intent extra key under which a caller may pass a LatLng parcelable, which is read into
     * myPosition.
     */
    public static String keyPosition = "keyPosition";
    @ViewById(R.id.tv_web_title)
    TextView mTvTitle;
    @ViewById(R.id.webView)
    WebView webview;
    private String title;
    private String sourceUrl;
    private Stack<String> urlStack;
    private String methodBack;
    /**
     * Titles whose back action is handed to page script; it holds only the user service title, so
     * every other title closes on back.
     */
    List<String> needBacks;
    private LatLng myPosition;

    @AfterViews
    void ininWeb() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        urlStack = new Stack<>();
        initWebView();
        // The page is loaded before sourceUrl, title and needBacks are set, so those values must
        // not be needed while the load starts.
        webview.loadUrl(getIntent().getStringExtra("url"));
        // Base URL that a script result is appended to when the page asks to move instead of
        // close.
        sourceUrl = "http://app.example/index.php?s=/home/Notice/index.html&file=";
        title = getIntent().getStringExtra("title");
        mTvTitle.setText(title);
        String[] backs = {getString(R.string.user_service_title)};
        needBacks = Arrays.asList(backs);
        methodBack = getString(R.string.h5_back_method);


        // 获取我的坐标
        Intent intent = getIntent();
        // The position is optional; without it, myPosition stays null and the bug and ill calls
        // from the page do nothing.
        if (intent.hasExtra(keyPosition)) {
            myPosition = intent.getParcelableExtra(keyPosition);
        }
    }

    @Click(R.id.iv_back)
    void Click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                Log.i("mTag", "Click: can go back ? " + webview.canGoBack());
                Log.i("mTag", "Click: " + webview.getUrl() + " back " + methodBack);
                // The title comparison is exact, so a title that differs only in spacing or
                // wording closes the screen instead of asking the page.
                if (!needBacks.contains(title)) {
                    finish();
                } else
                    webview.evaluateJavascript(methodBack, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String url) {
                            Log.i("mTag", "onReceiveValue: " + url);
                            // evaluateJavascript returns its result JSON-encoded, so a string
                            // result arrives quoted; stripping the quotes turns "\"help.html\""
                            // into help.html.
                            url = url.replaceAll("\"", "");
                            // A script that returns nothing yields the text null, and a returned 1
                            // means the page has nowhere to go back to; both close the screen.
                            if ("null".equals(url) || "1".equals(url)) {
                                finish();
                            } else {
                                Log.i("mTag", "onReceiveValue: " + url);
                                webview.loadUrl(sourceUrl + url);
                            }
                        }
                    });
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        // Newer platforms set plugin state directly; older ones reach setPluginsEnabled by
        // reflection, and any failure there is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        } else {
            Class<? extends WebSettings> wss = webSettings.getClass();
            try {
                Method method = wss.getMethod(
                        "setPluginsEnabled", boolean.class);
                method.invoke(webSettings, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Page script reaches the JsHistory methods as window.android.back(), bug() and ill().
        webview.addJavascriptInterface(new JsHistory(), "android");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link is loaded in this same WebView, and returning true stops the system
                // from opening it elsewhere.
                view.loadUrl(url);  //使用当前WebView处理跳转
                return true;  //true表示此事件在此处被处理，不需要再广播
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("mTag", "onKeyDown: ");
            // Same rule as the back icon: titles outside needBacks close at once.
            if (!needBacks.contains(title)) {
                finish();
            } else
                webview.evaluateJavascript(methodBack, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String url) {
                        Log.i("mTag", "onReceiveValue: " + url);
                        // Checked before the quotes are stripped, so a quoted 1 falls through and
                        // is caught by the second check below.
                        if ("null".equals(url) || "1".equals(url)) {
                            finish();
                        } else {
                            url = url.replaceAll("\"", "");
                            if ("1".equals(url))
                                finish();
                            else {
                                webview.loadUrl(sourceUrl + url);
                            }
                        }
                    }
                });

            // Returning true here consumes the back key in both branches, so the default back
            // handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void jsBack() {
        finish();
    }

    /**
     * Bridge object whose methods page script calls; these calls arrive off the UI thread.
     */
    private class JsHistory {

        @JavascriptInterface
        public void back() {
            // Posts the close to the UI thread, since finish must not run on the script bridge
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jsBack();
                }
            });
        }

        @JavascriptInterface
        public void bug() {
            Log.i("mTag", "bug: ");
            // Opens the report screen only when a position was passed in, sending its latitude and
            // longitude as separate double extras.
            if (myPosition != null) {
                Intent intent = new Intent(UserGuideActivity.this, BugSubmitActivity_.class);
                intent.putExtra("latitude", myPosition.latitude);
                intent.putExtra("longitude", myPosition.longitude);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void ill() {
            Log.i("mTag", "ill: ");
            if (myPosition != null) {
                Intent intent = new Intent(UserGuideActivity.this, IllegallyParkActivity_.class);
                intent.putExtra("latitude", myPosition.latitude);
                intent.putExtra("longitude", myPosition.longitude);
                startActivity(intent);
            }
        }
    }

}
