// Stand-in for Play Billing's AcknowledgePurchaseResponseListener, written from PurchaseManager's calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
