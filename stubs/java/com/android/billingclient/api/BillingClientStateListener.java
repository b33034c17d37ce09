// Stand-in for Play Billing's BillingClientStateListener, written from PurchaseManager's calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
