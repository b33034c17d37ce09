/*
 * Outcome of a billing purchases query: either the purchase list or an error code and message.
 */
package pl.melterel.template;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultListener {
    void onPurchasesFinished(int responseCode, List<Purchase> purchases);
    void onPurchasesError(int responseCode, String message);
}
