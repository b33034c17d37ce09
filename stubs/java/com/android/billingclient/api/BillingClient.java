// Stand-in for Play Billing's BillingClient (before 4.0: synchronous queryPurchases, Purchase.getSku()),
// written from PurchaseManager's calls. It talks to no store: it connects at once, prices the products
// of the small catalogue in Store, and answers unpaid (a launched purchase ends in onPurchasesUpdated
// with USER_CANCELED, queryPurchases finds nothing). Only test code may replace BillingClient.store
// with a Store subclass that answers paid. Callbacks arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";
    /** How long a buyer stays in the store's purchase screen. */
    private static final long SCREEN_MS = 1500;

    /** The store this client asks; tests alone may put a paying one here. */
    public static Store store = new Store();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        Log.d(TAG, "startConnection()");
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        Log.d(TAG, "endConnection()");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = store.skuDetails(params.type, params.skus);
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null || !store.sells(params.skuDetails.getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final List<Purchase> purchases = store.purchase(params.skuDetails);
        final boolean paid = purchases != null && !purchases.isEmpty();
        Log.d(TAG, String.format("launchBillingFlow(%s) /paid: %b", params.skuDetails.getSku(), paid));
        // The answer comes when the buyer leaves the store's purchase screen, not at once.
        handler.postDelayed(() -> listener.onPurchasesUpdated(
            new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), paid ? purchases : null), SCREEN_MS);
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, store.owned(skuType));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final int code = store.acknowledge(params.purchaseToken);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /**
     * The store behind the client: the catalogue (the products the server stand-in sells, same ids)
     * and the unpaid answers. A test may subclass it and override purchase, owned and acknowledge.
     */
    public static class Store {
        /** id, type, price, title */
        protected static final String[][] CATALOGUE = {
            {"issue_2026_01", SkuType.INAPP, "€4.99", "Issue 2026/01"},
            {"issue_2026_02", SkuType.INAPP, "€4.99", "Issue 2026/02"},
            {"issue_2026_03", SkuType.INAPP, "€4.99", "Issue 2026/03"},
            {"sub_monthly", SkuType.SUBS, "€9.99", "Monthly subscription"},
        };

        public List<SkuDetails> skuDetails(String skuType, List<String> skus) {
            List<SkuDetails> result = new ArrayList<>();
            for (String[] product : CATALOGUE) {
                if (product[1].equals(skuType) && skus.contains(product[0])) {
                    try {
                        result.add(new SkuDetails(new JSONObject().put("productId", product[0]).put("type", product[1])
                            .put("price", product[2]).put("title", product[3]).toString()));
                    } catch (JSONException e) {
                        Log.d(TAG, "skuDetails() /Exception: " + e);
                    }
                }
            }
            return result;
        }

        public boolean sells(String sku) {
            for (String[] product : CATALOGUE) {
                if (product[0].equals(sku)) return true;
            }
            return false;
        }

        /** The purchases a launched flow ends with; null or empty: the buyer left without paying. */
        public List<Purchase> purchase(SkuDetails skuDetails) {
            return null;
        }

        /** The purchases of this type owned now. */
        public List<Purchase> owned(String skuType) {
            return new ArrayList<>();
        }

        /** The answer to acknowledging the purchase with this token. */
        public int acknowledge(String purchaseToken) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
    }
}
