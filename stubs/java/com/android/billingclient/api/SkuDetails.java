// Stand-in for Play Billing's SkuDetails: a product of the store stand-in's catalogue, kept as its JSON
// ("productId", "type", "price", "title"). Written from the callers (PurchaseManager, ProdManager).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getPrice() {
        return parsed.optString("price");
    }
}
