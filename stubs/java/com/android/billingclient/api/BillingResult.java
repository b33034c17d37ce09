// Stand-in for Play Billing's BillingResult (com.android.billingclient.api), written from PurchaseManager's calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
