package com.solvivik.uwz.util;

/**
 * Called when the user presses the pay button of the web page
 */
public interface IPaymentCallback {

    void paymentClicked(String userId, String productType, String purchaseUrl);
}
