/*
 * Wraps the private preferences file named by PREFERENCES: each setter writes one key with apply,
 * which saves asynchronously, and the combined id getter creates and stores a random install id on
 * first use.
 */
package com.solvivik.uwz.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the user's purchase state in the app's SharedPreferences
 */
public class PreferenceHelper {

    /**
     * The key names are public so tests can read the stored values directly.
     */
    public static final String PREFERENCES = "uwz_preferences";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String PREMIUM_USER = "premiumUser";
    public static final String LAST_PURCHASE_CHECK_TIME = "lastPurchaseCheckTime";
    public static final String USER_ID = "userId";
    public static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsId";

    private final SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setPurchaseTime(long purchaseTime) {
        preferences.edit().putLong(PURCHASE_TIME, purchaseTime).apply();
    }

    public void setPremiumUser(boolean premiumUser) {
        preferences.edit().putBoolean(PREMIUM_USER, premiumUser).apply();
    }

    public void setLastPurchaseCheckTime(long lastPurchaseCheckTime) {
        preferences.edit().putLong(LAST_PURCHASE_CHECK_TIME, lastPurchaseCheckTime).apply();
    }

    public void setUserId(String userId) {
        preferences.edit().putString(USER_ID, userId).apply();
    }

    /** "userId_analyticsId": the analytics id stands for this install */
    public String getUserIdAndGoogleAnalyticsId() {
        String analyticsId = preferences.getString(GOOGLE_ANALYTICS_ID, null);
        if (analyticsId == null) {
            // Generated once and stored, so later calls reuse the same value.
            analyticsId = UUID.randomUUID().toString();
            preferences.edit().putString(GOOGLE_ANALYTICS_ID, analyticsId).apply();
        }
        // A user id never set yields an empty prefix; user id "42" gives "42_" followed by the
        // 36-character UUID, the form AppTest checks.
        return preferences.getString(USER_ID, "") + "_" + analyticsId;
    }
}
