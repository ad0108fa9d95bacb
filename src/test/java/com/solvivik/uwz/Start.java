/*
 * Launches the app once under Robolectric, with the same local backend and billing as the tests,
 * and prints what a user would first see: the started activity, the loaded URL, the tab labels and
 * the site's cookies.
 */
package com.solvivik.uwz;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app on its host here, Robolectric: mvn test -Dtest=Start
 */
public class Start extends AppHost {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        ShadowWebView webView = Shadow.extract(activity.findViewById(R.id.webview_main));
        System.out.println("Started " + activity.getClass().getName() + ", URL loaded: " + webView.getLastLoadedUrl());
        System.out.print("Tabs:");
        for (int id : new int[]{R.id.rl_home, R.id.rl_videos, R.id.rl_news, R.id.rl_settings}) {
            // Each tab's label is its first child, read as a TextView.
            System.out.print(" " + ((TextView) ((ViewGroup) activity.findViewById(id)).getChildAt(0)).getText());
        }
        System.out.println("\nCookies for " + BuildConfig.BASE_URL + ": " + CookieManager.getInstance().getCookie(BuildConfig.BASE_URL));
    }
}
