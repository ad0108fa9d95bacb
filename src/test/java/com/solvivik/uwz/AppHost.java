/*
 * Base class for the Robolectric tests: before each test it starts the local payment server and
 * points the JVM's HTTP proxy at it, so the app's requests to the backend hosts in its code land
 * there, and it maps the billing BIND intent to an InAppBillingServiceStandIn. Subclasses then
 * launch the manifest's launcher activity and use idleUntil to run main-thread work that arrives
 * from other threads. The WebView shadow records every evaluated script so tests can check several
 * in order.
 */
package com.solvivik.uwz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.solvivik.uwz.backend.PaymentBackendStandIn;
import com.solvivik.uwz.util.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device does it: the payment backend stand-in behind the JVM's proxy setting,
 * the Play billing stand-in for the billing service's BIND intent, and the launch through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ScriptRecordingWebView.class)
public abstract class AppHost {

    protected Application app;
    protected PaymentBackendStandIn backend = new PaymentBackendStandIn();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // backend.start() returns the free port the server was given.
        System.setProperty("http.proxyPort", String.valueOf(backend.start()));
        // Each test starts with a user who owns no subscription; registerPlay(true) replaces that
        // mapping.
        registerPlay(false);
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    /** Play's billing stand-in; a subscribed user is made here, among the tests alone */
    protected void registerPlay(boolean subscribed) {
        InAppBillingServiceStandIn play = new InAppBillingServiceStandIn(app) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                if (subscribed) {
                    // Adds one owned SKU to the otherwise empty list, which is enough for
                    // BillingManager to report a subscription.
                    owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(BuildConfig.SUB_ID_ONE);
                }
                return owned;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingManager.BIND_ACTION).setPackage(BillingManager.PLAY_PACKAGE),
                new ComponentName(BillingManager.PLAY_PACKAGE, "InAppBillingService"), play);
    }

    /** Starts the manifest's launcher activity, as the launcher does */
    protected Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected static Activity start(Intent intent) throws Exception {
        // Loads the target activity class by the name in the intent's component, so the intent
        // must name one explicitly.
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most about 500 rounds of 10 ms and then returns without failing, so callers
        // assert the outcome themselves; a condition that is already true returns after a single
        // idle.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps every script that the page is given, not the last alone */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records before delegating, so the shadow's own handling of the script is unchanged.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
