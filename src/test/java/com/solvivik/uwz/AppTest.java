/*
 * Runs the app end to end from its launcher activity: each test starts with that activity launched
 * and its WebView shadow extracted, drives the page, the tabs, the back key or billing results,
 * and checks loaded URLs, scripts, started intents, preferences and toasts. Purchases flow from
 * the page bridge or the subscription screen's button to a Play intent sender, then from a
 * Play-style activity result to a POST that the local payment server records in its queue.
 */
package com.solvivik.uwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvivik.uwz.ui.MainActivity;
import com.solvivik.uwz.ui.SubscriptionActivity;
import com.solvivik.uwz.util.PreferenceHelper;
import com.solvivik.uwz.util.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The app's jobs, from the launcher activity on */
public class AppTest extends AppHost {

    private static final String SITE = "https://" + BuildConfig.BASE_URL;
    /**
     * This URL carries the site's host only in its query string, so it is off the site by host,
     * not by substring.
     */
    private static final String FOREIGN = "https://video.example/watch?from=" + BuildConfig.BASE_URL;
    /**
     * Plain http, so requests go through the JVM's HTTP proxy to the local server.
     */
    private static final String PURCHASE_URL = "http://" + BuildConfig.BASE_URL + "/api/payment/in-app/";

    private Activity main;
    private WebView webView;
    private ScriptRecordingWebView web;

    @Before
    public void start() throws Exception {
        main = launch();
        webView = main.findViewById(R.id.webview_main);
        web = Shadow.extract(webView);
    }

    /** The page's pay button, which calls the bridge on a thread of the WebView */
    private void pay(String productType) throws Exception {
        // Calls the bridge from a thread other than the main one, as the WebView does.
        Thread page = new Thread(() -> ((WebAppInterface) web.getJavascriptInterface("android")).pay("42", productType, PURCHASE_URL));
        page.start();
        page.join();
        // The bridge only posts to the main looper, so nothing has started until the looper is
        // idled next.
        assertNull("not on the main thread", shadowOf(main).getLastIntentSenderRequest());
        // A condition that is already true idles the main looper once, running the posted payment
        // click.
        idleUntil(() -> true);
    }

    /** The subscription screen, as the Settings tab opens it */
    private AppCompatActivity openSettings() throws Exception {
        main.findViewById(R.id.rl_settings).performClick();
        return (AppCompatActivity) start(shadowOf(main).getNextStartedActivity());
    }

    /** Play's answer to a purchase */
    private Map<String, String> purchase(Activity activity, String productId) throws Exception {
        // The purchaseTime in this JSON is the value assertPremium expects back in preferences.
        Intent data = new Intent().putExtra(MainActivity.INAPP_PURCHASE_DATA,
                "{\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok\"}");
        shadowOf(activity).callOnActivityResult(MainActivity.BILLING_REQUEST_CODE, Activity.RESULT_OK, data);
        // Blocks up to 10 seconds for the server to record a POST and returns null if none
        // arrives.
        return backend.purchases.poll(10, TimeUnit.SECONDS);
    }

    private void assertPremium() {
        SharedPreferences preferences = app.getSharedPreferences(PreferenceHelper.PREFERENCES, 0);
        assertEquals(1700000000000L, preferences.getLong(PreferenceHelper.PURCHASE_TIME, 0));
        assertTrue(preferences.getBoolean(PreferenceHelper.PREMIUM_USER, false));
        // Only checks that a check time was stored, since its value comes from the clock.
        assertTrue(preferences.getLong(PreferenceHelper.LAST_PURCHASE_CHECK_TIME, 0) > 0);
    }

    private String purchasedSku(Activity activity) {
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(MainActivity.BILLING_REQUEST_CODE, request.requestCode);
        // Sending the pending intent starts the purchase screen that getBuyIntent built, whose sku
        // extra names what was bought.
        request.send();
        return shadowOf(app).getNextStartedActivity().getStringExtra("sku");
    }

    @Test
    public void startLoadsTheSiteWithCookiesBridgeAndBilling() throws Exception {
        assertEquals(SITE, web.getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(BuildConfig.BASE_URL);
        assertTrue(cookies, cookies.contains("web-app=android") && cookies.contains("hasPush=true"));
        assertTrue(web.getJavascriptInterface("android") instanceof WebAppInterface);
        // Expects exactly one bound service, the billing binding.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertSame(app, MyApplication.get());
    }

    @Test
    public void tabsPushTheirPathAndMarkTheChosenTab() throws Exception {
        int[] tabs = {R.id.rl_home, R.id.rl_videos, R.id.rl_news, R.id.rl_settings};
        String[] paths = {"/", "/videos-list", "/news-list"};
        // Loops over the first three tabs only; the Settings tab opens another screen and is
        // tested on its own.
        for (int i = 0; i < paths.length; i++) {
            web.scripts.clear();
            main.findViewById(tabs[i]).performClick();
            assertEquals("window.history.pushState({}, null, '" + paths[i] + "'); ", web.scripts.get(0));
            assertTrue(web.scripts.get(1).contains("new CustomEvent('location-changed')"));
            for (int tab : tabs) {
                // The clicked tab takes colorPrimaryDark and every other tab colorPrimary.
                int color = tab == tabs[i] ? R.color.colorPrimaryDark : R.color.colorPrimary;
                assertEquals(ContextCompat.getColor(main, color), ((ColorDrawable) main.findViewById(tab).getBackground()).getColor());
            }
        }
    }

    @Test
    public void settingsTabOpensTheSubscriptionScreenWhoseUpClosesIt() throws Exception {
        AppCompatActivity settings = openSettings();
        assertEquals(SubscriptionActivity.class, settings.getClass());
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting the home item stands for pressing Up.
        settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void linksOffTheSiteOpenOutside() throws Exception {
        WebViewClient client = web.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/news-list"));
        // A link on the site stays in the WebView and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, FOREIGN));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(FOREIGN, outside.getDataString());
    }

    @Test
    public void pullToRefreshReloadsOnlyAtTheTop() throws Exception {
        SwipeRefreshLayout refreshLayout = main.findViewById(R.id.refreshLayout);
        ViewTreeObserver observer = refreshLayout.getViewTreeObserver();
        // the view root tells the observer of a scroll when it draws, which Robolectric does not
        webView.scrollTo(0, 300);
        // Calls the hidden dispatch method by reflection so the scroll listener sees the new
        // offset; scrolled 300 pixels down refresh is off, and back at 0 it is on again.
        ReflectionHelpers.callInstanceMethod(observer, "dispatchOnScrollChanged");
        assertFalse(refreshLayout.isEnabled());
        webView.scrollTo(0, 0);
        ReflectionHelpers.callInstanceMethod(observer, "dispatchOnScrollChanged");
        assertTrue(refreshLayout.isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refreshLayout, "mListener")).onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageThenCloses() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history to go back through, back navigates the page and leaves the activity open;
        // without it, back finishes the activity.
        web.setCanGoBack(true);
        main.dispatchKeyEvent(back);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.isFinishing());
        web.setCanGoBack(false);
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void payFromThePageAndTheButtonStartThePurchase() throws Exception {
        pay("gold");
        // The page's "gold" product maps to SUB_ID_TWO, while the subscription screen's button
        // buys a fixed test SKU.
        assertEquals(BuildConfig.SUB_ID_TWO, purchasedSku(main));
        Activity settings = openSettings();
        settings.findViewById(R.id.btnSubscription).performClick();
        assertEquals("test_uwz_weekly_one_location", purchasedSku(settings));
    }

    @Test
    public void subscribedUserGetsNoPurchaseButThanks() throws Exception {
        // Re-registers Play as subscribed and launches again, since the activity from @Before
        // bound to the unsubscribed service.
        registerPlay(true);
        start();
        pay("standard");
        // A subscribed user gets no purchase screen from the page.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        Activity settings = openSettings();
        settings.findViewById(R.id.btnSubscription).performClick();
        // The button shows a dialog instead of buying, and its positive button finishes the screen
        // with RESULT_OK.
        assertNull(shadowOf(settings).getLastIntentSenderRequest());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void purchaseIsPostedAndItsRedirectLoaded() throws Exception {
        pay("standard");
        Map<String, String> posted = purchase(main, BuildConfig.SUB_ID_ONE);
        // The app posts to the URL the page passed to the bridge, with Play's purchase token.
        assertEquals(PURCHASE_URL, posted.get("url"));
        assertEquals("tok", posted.get("token"));
        // uniqueId is the bridge's user id "42" joined to the 36-character install UUID.
        assertTrue(posted.get("uniqueId"), posted.get("uniqueId").matches("42_[0-9a-f-]{36}"));
        String redirect = SITE + "/premium/" + BuildConfig.SUB_ID_ONE;
        // The redirect comes back through a Retrofit callback on the main looper, so the test
        // idles until the WebView loads it.
        idleUntil(() -> redirect.equals(web.getLastLoadedUrl()));
        assertEquals(redirect, web.getLastLoadedUrl());
        assertPremium();
    }

    @Test
    public void purchaseWithBackendOutOfReachToastsAndTriesFourTimes() throws Exception {
        pay("standard");
        // Binds a free port and closes it at once, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // No POST reaches the server, so the 10-second wait returns null.
        assertNull(purchase(main, BuildConfig.SUB_ID_ONE));
        idleUntil(() -> ShadowToast.shownToastCount() >= 4);
        // Waits a little and idles once more so that a fifth toast would be counted, then expects
        // exactly four.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelledPurchaseChangesNothing() throws Exception {
        // A cancelled result carries no data; nothing is stored and the site URL stays loaded.
        shadowOf(main).callOnActivityResult(MainActivity.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        idleUntil(() -> true);
        assertFalse(app.getSharedPreferences(PreferenceHelper.PREFERENCES, 0).contains(PreferenceHelper.PREMIUM_USER));
        assertEquals(SITE, web.getLastLoadedUrl());
    }

    @Test
    public void purchaseOnTheSubscriptionScreenIsPostedToTheDevBackendAndThanked() throws Exception {
        Activity settings = openSettings();
        Map<String, String> posted = purchase(settings, "test_uwz_weekly_one_location");
        // The subscription screen posts to the dev backend's path, which the proxy still routes to
        // the local server.
        assertEquals("http://dev.weather-app.example/api/payment/in-app/", posted.get("url"));
        assertEquals("test_uwz_weekly_one_location", posted.get("productId"));
        // A dialog is showing once the purchase is posted.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertPremium();
    }
}
