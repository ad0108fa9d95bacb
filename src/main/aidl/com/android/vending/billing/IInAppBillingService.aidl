package com.android.vending.billing;

import android.os.Bundle;

/**
 * Google Play's In-app Billing service, version 3: the two calls that BillingManager makes,
 * with the ids that Play's service gives them.
 */
interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;
}
