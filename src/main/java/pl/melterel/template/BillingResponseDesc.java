/*
 * Maps a Play Billing response code to a localized message that can be shown to the user.
 */
package pl.melterel.template;

import android.content.Context;

/**
 * Readable texts for the Play Billing response codes.
 */
public class BillingResponseDesc {
    public static String getDesc(Context context, int code) {
        int id;
        // Codes -3 to 8 and 12 each have their own string. Anything else, such as 9, falls to
        // default and is formatted into the billing_unknown text, which takes the code as its
        // format argument.
        switch (code) {
            case -3: id = R.string.billing_service_timeout; break;
            case -2: id = R.string.billing_feature_not_supported; break;
            case -1: id = R.string.billing_service_disconnected; break;
            case 0: id = R.string.billing_ok; break;
            case 1: id = R.string.billing_user_canceled; break;
            case 2: id = R.string.billing_service_unavailable; break;
            case 3: id = R.string.billing_billing_unavailable; break;
            case 4: id = R.string.billing_item_unavailable; break;
            case 5: id = R.string.billing_developer_error; break;
            case 6: id = R.string.billing_error; break;
            case 7: id = R.string.billing_item_already_owned; break;
            case 8: id = R.string.billing_item_not_owned; break;
            case 12: id = R.string.billing_network_error; break;
            default: return String.format(context.getString(R.string.billing_unknown), code);
        }
        return context.getString(id);
    }
}
