/*
 * Shows the web page named by the "url" intent extra in a WebView and lets Alipay's PayTask take
 * over any payment URLs that the page navigates to. Setup in onCreate wires the back icon and then
 * calls initView, which configures JavaScript, cookies and DOM storage before the first load.
 * Every load is paired with a SensorsDataAutoTrackHelper.loadUrl2 call on the same view and URL.
 * The back key walks the WebView history before closing the activity, and onDestroy tears the
 * WebView down.
 */
package com.bridavia.arcamera.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class HtmlActivity extends BaseActivity {

    private String TAG = HtmlActivity.class.getSimpleName();
    LinearLayout mWebContainer;
    private WebView mWebView;
    private String url;
    private String errorUrl = null;
    ImageView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        mWebContainer = findViewById(R.id.web_container);
        mWebView = findViewById(R.id.web_webview);
        mBack = findViewById(R.id.html_back);
        // The back icon shares onBackPressed with the hardware key, so it also steps back through
        // page history first.
        mBack.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View v) {
                onBackPressed();
            }
        });
        initView();
    }

    private void initView() {
        // No null check here: the extra goes straight to loadUrl at the end of this method.
        url = getIntent().getStringExtra("url");
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // setAcceptThirdPartyCookies only exists from API 21, so older devices keep just the
        // global cookie switch set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        settings.setDomStorageEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        // The client must be attached before the first load so that every later navigation passes
        // through shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(url);
        SensorsDataAutoTrackHelper.loadUrl2(mWebView, url);
    }

    /**
     * Always returns true, so the WebView never navigates by itself and each load is issued here,
     * together with its analytics call.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Links that do not begin with "http" are consumed and nothing is loaded for them.
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                return true;
            }

            // payInterceptorWithUrl reports whether it took charge of the URL; when it has, the
            // page to show afterwards comes through onPayResult.
            final PayTask task = new PayTask(HtmlActivity.this);
            boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    // 支付结果返回
                    final String returnUrl = result.getReturnUrl();
                    if (!TextUtils.isEmpty(returnUrl)) {
                        // A WebView may only be driven from the UI thread, so the return URL is
                        // loaded through runOnUiThread; an empty return URL leaves the current
                        // page in place.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.loadUrl(returnUrl);
                                SensorsDataAutoTrackHelper.loadUrl2(view, returnUrl);
                            }
                        });
                    }
                }
            });

            /**
             * 判断是否成功拦截
             * 若成功拦截，则无需继续加载该URL；否则继续加载
             */
            if (!isIntercepted) {
                view.loadUrl(url);
                SensorsDataAutoTrackHelper.loadUrl2(view, url);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.removeAllViews();

            try {
                mWebView.destroy();
            } catch (Throwable e) {

            }
            mWebView = null;
        }

    }

}
