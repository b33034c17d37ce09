/*
 * Callback for a price query: Play Billing SKU details, or an error code with its text.
 */
package pl.melterel.template;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface GetPricesListener {
    void onFinished(List<SkuDetails> skuDetailsList);
    void onError(int code, String info);
}
