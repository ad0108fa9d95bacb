package com.solvivik.uwz.util;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The web page's bridge "android"
 */
public class WebAppInterface {

    private final Handler mainHandler;
    private final IPaymentCallback paymentCallback;

    public WebAppInterface(Context context, IPaymentCallback paymentCallback) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.paymentCallback = paymentCallback;
    }

    /** The page's pay button; JavaScript calls come on another thread */
    @JavascriptInterface
    public void pay(String userId, String productType, String purchaseUrl) {
        mainHandler.post(() -> paymentCallback.paymentClicked(userId, productType, purchaseUrl));
    }
}
