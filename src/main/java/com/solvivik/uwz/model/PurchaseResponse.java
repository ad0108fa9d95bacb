package com.solvivik.uwz.model;

/**
 * The backend's answer to a posted purchase
 */
public class PurchaseResponse {

    private String redirect;

    public String getRedirect() {
        return redirect;
    }
}
