package com.solvivik.uwz.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.solvivik.uwz.BuildConfig;
import com.solvivik.uwz.MyApplication;
import com.solvivik.uwz.R;
import com.solvivik.uwz.model.PurchaseResponse;
import com.solvivik.uwz.util.BillingManager;
import com.solvivik.uwz.util.IPaymentCallback;
import com.solvivik.uwz.util.RetrofitClient;
import com.solvivik.uwz.util.WebAppInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main activity of application
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, IPaymentCallback, SwipeRefreshLayout.OnRefreshListener {

    private final static String BASE_URL = BuildConfig.BASE_URL;
    private WebView mainWebView;
    private RelativeLayout rlHome, rlNews, rlVideos, rlSettings;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by paymentClicked and read later in onActivityResult, so it must be set before the
     * billing result arrives; it stays empty until a payment is requested.
     */
    private String purchaseUrl = "";
    /**
     * Counts every sendPurchaseData attempt for this activity instance, and onFailure retries only
     * while it is below 4. Example: the first call makes it 1, and failures at 1, 2 and 3 each
     * retry, so a failure at 4 ends it after four posts in all.
     */
    private int retryCount = 0;

    public static final String PUSH_SUBSCRIPTION_SUBSCRIPTION = "subscription";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /**
     * onActivityResult acts only on results carrying this request code.
     */
    public static final int BILLING_REQUEST_CODE = 1001;
    public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    /**
     * Maps the product type names "standard" and "gold" to subscription ids from build config. Any
     * other type gives null, and that null is passed on to payForSubscription.
     */
    private static final Map<String, String> purchaseMap = new HashMap<>();

    // static initializer block
    static {
        purchaseMap.put("standard", BuildConfig.SUB_ID_ONE);
        purchaseMap.put("gold", BuildConfig.SUB_ID_TWO);
    }

    /**
     * Kept in a field so onStop can remove the same listener instance that onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Pads the content root by the system bar insets so the tabs and page are not drawn under
        // the status or navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // Order matters: views must be found before listeners are attached and before setUpWebView
        // uses mainWebView.
        initViews();
        initActions();
        setUpWebView();
        BillingManager.get().bindService(this);
    }

    private void initViews() {
        mainWebView = findViewById(R.id.webview_main);
        rlHome = findViewById(R.id.rl_home);
        rlNews = findViewById(R.id.rl_news);
        rlVideos = findViewById(R.id.rl_videos);
        rlSettings = findViewById(R.id.rl_settings);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    private void initActions() {
        rlHome.setOnClickListener(this);
        rlNews.setOnClickListener(this);
        rlSettings.setOnClickListener(this);
        rlVideos.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Swipe-to-refresh is enabled only while the WebView is scrolled to the top, so a downward
        // swipe inside a scrolled page scrolls it instead of reloading.
        refreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mainWebView.getScrollY() == 0)
                    refreshLayout.setEnabled(true);
                else
                    refreshLayout.setEnabled(false);

            }
        });
    }

    @Override
    public void onStop() {
        refreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onStop();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("deprecation")
    private void setUpWebView() {
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);   //multiple windows ability
        // The cache mode actually in force is LOAD_DEFAULT, which is set again below.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);    //cache-usage settings

        // Both constructor arguments are this activity. Page script reaches the bridge as
        // window.android.
        mainWebView.addJavascriptInterface(new WebAppInterface(this, this), "android");
        if (mainWebView != null) {
            // This static call turns on remote debugging for every WebView in the app process.
            WebView.setWebContentsDebuggingEnabled(true);

            mainWebView.getSettings().setJavaScriptEnabled(true);
            mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            mainWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {

                }
            });

            mainWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Adding "." to both sides makes the suffix test match only at a label
                    // boundary. With a base of example.org, host news.example.org gives
                    // ".news.example.org", which matches, so it stays in the WebView (false). Host
                    // badexample.org does not match, so it opens through ACTION_VIEW and the load
                    // is consumed (true). A URL with no host gives ".null" and also goes outside.
                    if (url != null && !("." + Uri.parse(url).getHost()).endsWith("." + BASE_URL)) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The two cookies for the base host are set again after every finished page
                    // and flushed to persistent storage.
                    CookieSyncManager.createInstance(mainWebView.getContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    CookieManager.getInstance().acceptCookie();
                    cookieManager.setCookie(BASE_URL, "web-app=android");
                    cookieManager.setCookie(BASE_URL, "hasPush=true");
                    CookieSyncManager.getInstance().sync();
                    CookieManager.getInstance().flush();
                    super.onPageFinished(view, url);
                }

            });

            // The same cookies are set before the first loadUrl so the very first request already
            // carries them.
            CookieSyncManager.createInstance(mainWebView.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
            cookieManager.setCookie(BASE_URL, "web-app=android");
            cookieManager.setCookie(BASE_URL, "hasPush=true");
            CookieSyncManager.getInstance().sync();
            CookieManager.getInstance().flush();
            Log.d("BASE_URL", BASE_URL);

            mainWebView.loadUrl("https://" + BASE_URL);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }


    @Override
    public void onClick(View v) {
        // history.pushState fires no event by itself, so each tab also dispatches a custom
        // 'location-changed' event for page script to react to. No page reload happens. The
        // settings tab starts SubscriptionActivity without extras, so its type and userId come
        // back null.
        switch (v.getId()) {

            case R.id.rl_home:
                changeTabColor(0);
                mainWebView.evaluateJavascript("window.history.pushState({}, null, '/'); ", null);
                mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('location-changed'));", null);
                break;

            case R.id.rl_videos:
                changeTabColor(1);
                mainWebView.evaluateJavascript("window.history.pushState({}, null, '/videos-list'); ", null);
                mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('location-changed'));", null);
                break;

            case R.id.rl_news:
                changeTabColor(2);
                mainWebView.evaluateJavascript("window.history.pushState({}, null, '/news-list'); ", null);
                mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('location-changed'));", null);
                break;

            case R.id.rl_settings:
                Intent intent = new Intent(this, SubscriptionActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Index 0 is home, 1 videos, 2 news and 3 settings. The chosen tab gets colorPrimaryDark and
     * the rest colorPrimary, and any other value leaves all colors unchanged.
     */
    public void changeTabColor(int selectedTab) {
        switch (selectedTab) {

            case 0: //For Home
                rlHome.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlNews.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                break;

            case 1: //For Videos
                rlHome.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                rlNews.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                break;

            case 2: //For News
                rlHome.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlNews.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                break;

            case 3: //For Settings
                rlHome.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlNews.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                break;
        }
    }


    //**************** Code for In App purchase ****************//
    public void checkForSubscription(String productType) {
        // The purchase flow starts only when BillingManager reports no active subscription;
        // otherwise nothing happens.
        if (!BillingManager.get().checkIfUserSubscribed()) {
            BillingManager.get().payForSubscription(this, purchaseMap.get(productType));
        }
    }


    @Override
    protected void onDestroy() {
        BillingManager.get().unbindService(this);
        super.onDestroy();
    }

    /**
     *  On click of pay button ask to purchase
     */
    @Override
    public void paymentClicked(String userId, String productType, String purchaseUrl) {
        // The billing token details and purchaseUrl are stored before the purchase starts, because
        // the result comes back later in onActivityResult, which reads this.purchaseUrl.
        BillingManager.get().setBillingToken(userId, productType);
        this.purchaseUrl = purchaseUrl;
        checkForSubscription(productType);
    }


    private void sendPurchaseData(String token, String productId, String purchaseUrl) {
        // Incremented before every attempt, retries included, which is what caps the retries in
        // onFailure.
        retryCount++;
        // The spinner is shown for the request and hidden in both callbacks.
        refreshLayout.setRefreshing(true);
        String uniqueId = MyApplication.get().getPreferenceHelper().getUserIdAndGoogleAnalyticsId();
        // The API service is built for purchaseUrl, and that same URL is also passed as the call's
        // target. It posts the product id, a stored user-and-analytics id, the purchase token, the
        // package name and the store name. enqueue runs the request off the main thread, and
        // Retrofit delivers the callbacks on the main thread on Android.
        RetrofitClient.getAPIService(purchaseUrl).postPurchaseData(purchaseUrl, productId, uniqueId, token, "com.solvivik.uwz", "google").enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                refreshLayout.setRefreshing(false);
                Log.d("onResponse", "" + response);
                // The redirect is followed only when the body exists and its redirect value is
                // non-null and non-empty.
                if (response.body() != null && response.body().getRedirect() != null && !"".equalsIgnoreCase(response.body().getRedirect())) {
                    mainWebView.loadUrl(response.body().getRedirect());
                }
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                // Retries right away with no delay. A toast with the failure message is shown on
                // every failure, retried or not.
                if (retryCount < 4) {
                    sendPurchaseData(token, productId, purchaseUrl);
                }
                Toast.makeText(MainActivity.this, "" + t.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("onFailure", "" + t.getMessage());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE) {
            // a cancelled purchase may come back without data
            String result = data != null ? data.getStringExtra(INAPP_PURCHASE_DATA) : null;
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject purchaseData = new JSONObject(result);
                    // optLong and optString give 0 and "" for missing fields instead of throwing.
                    long purchaseTime = purchaseData.optLong(PURCHASE_TIME);
                    String purchaseToken = purchaseData.optString(PURCHASE_TOKEN);
                    String productId = purchaseData.optString(PRODUCT_ID);
                    MyApplication.get().getPreferenceHelper().setPurchaseTime(purchaseTime);
                    sendPurchaseData(purchaseToken, productId, purchaseUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // These run after the try block, so a RESULT_OK marks the user premium and records
                // the check time even when parsing throws JSONException.
                MyApplication.get().getPreferenceHelper().setPremiumUser(true);
                MyApplication.get().getPreferenceHelper().setLastPurchaseCheckTime(System.currentTimeMillis());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history and finishes the activity only when there is no
        // page left to go back to; the event is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mainWebView.canGoBack()) {
                        mainWebView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // Reload starts asynchronously, and the spinner is hidden at once rather than when the
        // page finishes.
        mainWebView.reload();
        refreshLayout.setRefreshing(false);

    }


    //**************** End of Code for In App purchase ****************//


}
