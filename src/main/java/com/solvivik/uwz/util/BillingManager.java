/*
 * Talks to Play's In-app Billing service through one shared instance: bindService stores the
 * package name and binds to the service, and the connection callback fills the service field.
 * checkIfUserSubscribed and payForSubscription both read that field, so until the binding has
 * connected they return false or silently skip. setBillingToken must run before payForSubscription
 * so that the developer payload sent with the buy intent carries the user id and product type.
 */
package com.solvivik.uwz.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solvivik.uwz.MyApplication;
import com.solvivik.uwz.ui.MainActivity;

import java.util.ArrayList;

/**
 * Subscriptions through Google Play's In-app Billing service, version 3
 */
public class BillingManager {

    /**
     * The intent action and package that select Play's billing service; AppHost binds the same
     * pair.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    private static final String TYPE_SUBS = "subs";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    private static final BillingManager instance = new BillingManager();

    private IInAppBillingService service;
    private String packageName;
    private String developerPayload;

    /**
     * Sets the service when Play's service connects and clears it on disconnect; each billing call
     * checks it for null first.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static BillingManager get() {
        return instance;
    }

    public void bindService(Context context) {
        packageName = context.getPackageName();
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(PLAY_PACKAGE);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        context.unbindService(serviceConnection);
    }

    public void setBillingToken(String userId, String productType) {
        // Example: user "42" and product "gold" give the payload "42:gold".
        developerPayload = userId + ":" + productType;
        MyApplication.get().getPreferenceHelper().setUserId(userId);
    }

    public boolean checkIfUserSubscribed() {
        if (service == null) {
            return false;
        }
        try {
            // Only the first page of results is read, since no continuation token is passed.
            Bundle purchases = service.getPurchases(API_VERSION, packageName, TYPE_SUBS, null);
            if (purchases.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                return false;
            }
            ArrayList<String> skus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // Any owned subscription counts, whatever its SKU; a missing list and an empty list
            // both mean not subscribed.
            return skus != null && !skus.isEmpty();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Play's answer comes back to the activity's onActivityResult */
    public void payForSubscription(Activity activity, String sku) {
        if (service == null) {
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, TYPE_SUBS, developerPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The purchase screen opens only when Play answers OK with an intent; otherwise the
            // call returns with nothing shown.
            if (buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), MainActivity.BILLING_REQUEST_CODE,
                        new Intent(), 0, 0, 0);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
}
