/*
 * Runs in-app purchases and purchase restores through the Play Billing client, paired with a
 * remote server that checks and verifies them. A buy or restore first makes sure the client is
 * connected, then downloads a check reply from the server and keeps its token in lastToken. A buy
 * then opens the Play purchase screen, while a restore queries the purchases already owned and
 * posts them for verification. Purchases that come back through onPurchasesUpdated are posted with
 * that token to the verify URL, and only after that succeeds are unacknowledged ones acknowledged.
 * init() must run on the singleton before any other instance method, because it creates the client
 * and the temp directory that both server replies are written to.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements PurchasesUpdatedListener because init registers this instance on the billing client,
 * so every purchase started by launchBillingFlow reports its outcome in onPurchasesUpdated.
 */
public class PurchaseManager implements PurchasesUpdatedListener {
    private static final String TAG = "PurchaseManager";
    /**
     * Joiner put between the per-purchase JSON strings and between the signatures, so several
     * purchases travel in one form field; two purchases give "json1#$#$#json2".
     */
    private static final String itemSeparator = "#$#$#";
    /**
     * Lazily created singleton; clear() sets it back to null, so the next getInstance builds a new
     * instance that needs init() again.
     */
    private static PurchaseManager manager = null;

    private BillingClient client;
    private Context context;
    private File tmpDir;
    /**
     * Set only by setup's callback, to true when the response code is OK; set back to false on
     * disconnect and in clearManager. ensureConnected reads it to decide whether to connect again.
     */
    private boolean connected;
    /**
     * buy methods set this to false and restorePurchaseAsync sets it to true before the check
     * request. processCheckAsync picks its branch from it, and doCheckAsync picks its busy title
     * from it.
     */
    private boolean restoringPurchase;
    /**
     * Held weakly so the manager does not keep the listener alive; every use checks both the
     * reference and get() for null.
     */
    private WeakReference<PurchasesResultListener> purchasesResultListener;
    /**
     * Token from the most recent check reply. onPurchasesUpdated sends it as seqtok, so a check
     * must have finished before Play reports a purchase.
     */
    private String lastToken;

    /**
     * The instance made here has no context or client until init() is called on it.
     */
    public static PurchaseManager getInstance() {
        if (manager == null) manager = new PurchaseManager();
        return manager;
    }

    /**
     * Ends an open billing connection, then drops the singleton.
     */
    public static void clear() {
        if (manager != null) {
            manager.clearManager();
            manager = null;
        }
    }

    /**
     * True only after init has set context on the current singleton.
     */
    public static boolean isInitialized() {
        return (manager != null) && (manager.context != null);
    }

    /**
     * The isInitialized guard makes repeated calls keep the existing client and directory instead
     * of building a second client.
     */
    public void init() {
        Log.d(TAG, "init()");

        if (!isInitialized()) {
            context = CustomApplication.getContext();
            // check.xml and verify.xml are written to this tmp directory under ProdManager's files
            // directory; mkdir leaves an existing directory as it is.
            tmpDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/tmp");
            tmpDir.mkdir();

            client = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        }
    }

    public void setPurchasesUpdatedListener(PurchasesResultListener purchasesResultListener) {
        this.purchasesResultListener = new WeakReference<>(purchasesResultListener);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, String.format("onPurchasesUpdated(%d)", billingResult.getResponseCode()));

        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
            final ArrayList<Purchase> purchasesToVerify = new ArrayList<>();

            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasesToVerify.add(purchase);
                }
            }

            if (purchasesToVerify.size() > 0) {
                // Sends the receipts with lastToken from the preceding check. fake is false, so a
                // network failure reaches the listener as an error instead of counting as success.
                doVerifyAsync(getReceiptString(purchasesToVerify), getSignatureString(purchasesToVerify), lastToken, false,
                    new TaskListener() {
                        @Override
                        public void onFinished() {
                            // Runs only after verification succeeded; purchases already
                            // acknowledged are skipped, and each other one gets its own
                            // acknowledge request.
                            for(Purchase purchase : purchasesToVerify) {
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                                    client.acknowledgePurchase(acknowledgePurchaseParams,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult1) {
                                                // Only failed acknowledgements are reported, as
                                                // error 23, with the issue name looked up from the
                                                // SKU and the billing response description.
                                                if ((billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) && (purchasesResultListener != null) && (purchasesResultListener.get() != null)) {
                                                    String issueName = ProdManager.getInstance().getIssueNameBySku(purchase.getSku());
                                                    String msg = String.format(context.getString(R.string.bill_acknowledgment_failure), issueName, billingResult1.getResponseCode(), BillingResponseDesc.getDesc(context, billingResult1.getResponseCode()));

                                                    purchasesResultListener.get().onPurchasesError(23, msg);
                                                }
                                            }
                                        }
                                    );
                                }
                            }

                            // Reached right after the acknowledge requests are sent, without
                            // waiting for their replies. The listener gets the full list from
                            // Play, not only the verified subset.
                            if ((purchasesResultListener != null) && (purchasesResultListener.get() != null)) {
                                purchasesResultListener.get().onPurchasesFinished(BillingClient.BillingResponseCode.OK, purchases);
                            }
                        }

                        @Override
                        public void onError(int code, final String desc) {
                            // On a verification error no acknowledgement is attempted for any of
                            // the purchases.
                            if ((purchasesResultListener != null) && (purchasesResultListener.get() != null)) {
                                purchasesResultListener.get().onPurchasesError(code, desc);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Starts a billing connection. The listener gets onFinished when the response code is OK,
     * otherwise error 26 with the response description. ensureConnected also uses it.
     */
    public void setup(final TaskListener listener) {
        Log.d(TAG, "setup()");

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, String.format("setup().onBillingSetupFinished(%d)", billingResult.getResponseCode()));

                connected = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                if (listener != null) {
                    if (connected) {
                        listener.onFinished();
                    } else {
                        listener.onError(26, BillingResponseDesc.getDesc(context, billingResult.getResponseCode()));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the flag is cleared, so the next ensureConnected calls setup
                // again instead of reusing the dead connection.
                client.endConnection();
                connected = false;
            }
        });
    }

    /**
     * Called only from clear(), which then discards the instance, so the null client is never used
     * again.
     */
    private void clearManager() {
        if (connected) {
            client.endConnection();
            connected = false;
        }

        client = null;
    }

    /**
     * The check download from doCheckAsync is written to this file, and processCheckAsync parses
     * it back.
     */
    private String getCheckPath() {
        return tmpDir.getPath() + "/check.xml";
    }

    /**
     * The verify download from doVerifyAsync is written to this file, and processVerifyAsync
     * parses it back.
     */
    private String getVerifyPath() {
        return tmpDir.getPath() + "/verify.xml";
    }

    /**
     * Opens the Play purchase screen. The listener only learns whether the flow launched: OK gives
     * onFinished, USER_CANCELED gives onCanceled, and other codes give error 23. The purchase
     * outcome comes later through onPurchasesUpdated.
     */
    private void doPurchaseAsync(final Activity activity, SkuDetails skuDetails, String skuType, String seqtok, final TaskListener listener) {
        Log.d(TAG, "doPurchaseAsync()");

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build();

        BillingResult result = client.launchBillingFlow(activity, flowParams);

        if (listener != null) {
            switch (result.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    listener.onFinished();
                    break;

                case BillingClient.BillingResponseCode.USER_CANCELED:
                    listener.onCanceled();
                    break;

                default:
                    listener.onError(23, BillingResponseDesc.getDesc(context, result.getResponseCode()));
                    break;
            }
        }
    }

    /**
     * Parses verify.xml on a background thread; onPostExecute then reports on the main thread.
     */
    private void processVerifyAsync(final boolean fake, final TaskListener listener) {
        Log.d(TAG, "processVerifyAsync()");

        new AsyncTask<Void, Void, Boolean>() {
            private volatile VerifyParser verifyParser;

            @Override
            protected Boolean doInBackground(Void ... params) {
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Turns off external entity loading for the downloaded reply.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser par = factory.newSAXParser();
                    verifyParser = new VerifyParser();
                    par.parse(new File(getVerifyPath()), verifyParser);
                    return true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    Log.d(TAG, "processVerifyAsync() /Exception: " + e.toString());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result) {
                        // A res value of 0 means verified. With fake set, any reply that parses
                        // counts as success, whatever res holds.
                        if (verifyParser.getResult() == 0 || fake) {
                            listener.onFinished();
                        } else {
                            listener.onError(22, context.getString(R.string.error_verify_failure));
                        }
                    } else {
                        // A parse or I/O failure gives error 22, with two messages joined by a
                        // newline.
                        String error = context.getString(R.string.error_verify) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(22, error);
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts receipt, signature and seqtok as URL-encoded form fields; the reply saved to
     * verify.xml is then parsed by processVerifyAsync. fake is true only on the path with no
     * purchases.
     */
    private void doVerifyAsync(String receipt, String signature, String seqtok, final boolean fake, final TaskListener listener) {
        ArrayList<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("receipt", receipt));
        post.add(new BasicNameValuePair("signature", signature));
        post.add(new BasicNameValuePair("seqtok", seqtok));

        try {
            FileLoadTask fileLoadTask = new FileLoadTask("POST", ProdManager.getInstance().getVerifyPurchaseUrl(), getVerifyPath(), new UrlEncodedFormEntity(post), true);
            fileLoadTask.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    processVerifyAsync(fake, listener);
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    // With fake set, a failed download still completes the listener with
                    // onFinished, so a restore with nothing to send never fails on connection
                    // errors.
                    if (fake) {
                        if (listener != null) listener.onFinished();
                    } else {
                        String error = context.getString(R.string.error_connect);
                        if (listener != null) listener.onError(22, error);
                    }
                }
            });

            AsyncTaskQueue.getLoadInstance().addTask(fileLoadTask, false);
        } catch(UnsupportedEncodingException e) {
            // If the form entity cannot be encoded, the busy indicator is hidden and the listener
            // is never called.
            Utils.Busy.hide();
            Log.d(TAG, "doVerifyAsync() /Exception: " + e.getMessage());
        }
    }

    /**
     * Parses the check reply, stores its token, then either restores owned purchases or starts the
     * purchase, depending on restoringPurchase.
     */
    private void processCheckAsync(final SkuDetails skuDetails, final String skuType, final Activity activity, final TaskListener listener) {
        Log.d(TAG, String.format("processCheckAsync(%s, %s)", skuDetails.getSku(), skuType));

        new AsyncTask<Void, Void, Boolean>() {
            private volatile CheckParser checkParser;

            @Override
            protected Boolean doInBackground(Void ... params) {
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser par = factory.newSAXParser();
                    checkParser = new CheckParser();
                    par.parse(new File(getCheckPath()), checkParser);
                    return true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    Log.d(TAG, "processCheckAsync() /Exception: " + e.toString());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // The token is stored before branching, so both paths and the later
                    // onPurchasesUpdated use this check's token.
                    lastToken = checkParser.getToken();

                    // The restore path ignores the check's res value and gathers owned purchases
                    // of both types.
                    if (restoringPurchase) {
                        List<Purchase> purchases = new ArrayList<>();

                        // queryPurchases answers from the client synchronously. A non-OK code or a
                        // null list adds nothing, so a restore can continue with an empty list.
                        Purchase.PurchasesResult inappResult = client.queryPurchases(BillingClient.SkuType.INAPP);
                        if ((inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (inappResult.getPurchasesList() != null)) {
                            purchases.addAll(inappResult.getPurchasesList());
                        }

                        Purchase.PurchasesResult subsResult = client.queryPurchases(BillingClient.SkuType.SUBS);
                        if ((subsResult .getResponseCode() == BillingClient.BillingResponseCode.OK) && (subsResult .getPurchasesList() != null)) {
                            purchases.addAll(subsResult.getPurchasesList());
                        }

                        // Passes the combined list and the new token to processPurchases; the
                        // listener is completed by the verification that follows.
                        processPurchases(purchases, checkParser.getToken(), listener);
                    } else {
                        // res 0 lets the purchase go ahead. The busy indicator is hidden before
                        // the Play screen opens. Any other value is error 18 carrying the server's
                        // msg text.
                        if (checkParser.getResult() == 0) {
                            Utils.Busy.hide();
                            doPurchaseAsync(activity, skuDetails, skuType, checkParser.getToken(), listener);
                        } else {
                            if (listener != null) listener.onError(18, checkParser.getMessage());
                        }
                    }
                } else {
                    // A check reply that cannot be parsed is error 19.
                    if (listener != null) listener.onError(19, context.getString(R.string.server_bad_answer));
                }
            }
        }.execute();
    }

    /**
     * Downloads the check reply for one SKU with a GET that carries productId, then hands off to
     * processCheckAsync. Every outcome passes through a wrapper that hides the busy indicator
     * before calling the listener.
     */
    private void doCheckAsync(final SkuDetails skuDetails, final String skuType, final Activity activity, boolean showBusy, final TaskListener listener) {
        Log.d(TAG, String.format("doCheckAsync(%s, %s)", skuDetails.getSku(), skuType));

        if (showBusy) {
            String title = context.getString(restoringPurchase ? R.string.busy_title_restore_purchase : R.string.busy_title_check_purchase);
            Utils.Busy.show(activity, title);
        }

        // The SKU is URL-encoded so characters such as '&' or spaces cannot break the query
        // string.
        String url = ProdManager.getInstance().getCheckPurchaseUrl() + "?productId=" + URLEncoder.encode(skuDetails.getSku());
        FileLoadTask fileLoadTask = new FileLoadTask("GET", url, getCheckPath(),null, true);
        fileLoadTask.setFileLoadTaskListener(new TaskListener(listener) {
            @Override
            public void onFinished() {
                Log.d(TAG, "doCheckAsync() /end task");
                processCheckAsync(skuDetails, skuType, activity, new TaskListener(listener) {
                    @Override
                    public void onFinished() {
                        Log.d(TAG, "doCheckAsync() /end processCheckAsync");
                        Utils.Busy.hide();
                        // On the purchase path, onFinished here only means the Play flow launched.
                        if (listener != null) listener.onFinished();
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        Log.d(TAG, "doCheckAsync() /error processCheckAsync");
                        Utils.Busy.hide();
                        if (listener != null) listener.onError(errorCode, errorDesc);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(TAG, "doCheckAsync() /error task");
                Utils.Busy.hide();
                String error = context.getString(R.string.error_connect);
                // A failed check download is reported as code 18 with the connect-error text; the
                // original code and description are dropped.
                if (listener != null) listener.onError(18, error);
            }
        });

        AsyncTaskQueue.getLoadInstance().addTask(fileLoadTask, false);
    }

    /**
     * Connects if needed, marks the flow as a buy, then runs the check as an in-app product with
     * the busy indicator shown.
     */
    public void buyIssueAsync(final SkuDetails skuDetails, final Activity activity, final TaskListener listener) {
        Log.d(TAG, String.format("buyIssueAsync(%s)", skuDetails.getSku()));

        ensureConnected(new TaskListener(listener) {
            @Override
            public void onFinished() {
                Log.d(TAG, String.format("buyIssueAsync(%s).onFinished()", skuDetails.getSku()));
                restoringPurchase = false;
                doCheckAsync(skuDetails, BillingClient.SkuType.INAPP, activity, true, listener);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                if (listener != null) listener.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * Same as buyIssueAsync except that the check runs with the subscription type.
     */
    public void buySubsAsync(final SkuDetails skuDetails, final Activity activity, final TaskListener listener) {
        Log.d(TAG, String.format("buySubsAsync(%s)", skuDetails.getSku()));

        ensureConnected(new TaskListener(listener) {
            @Override
            public void onFinished() {
                Log.d(TAG, String.format("buySubsAsync(%s).onFinished()", skuDetails.getSku()));
                restoringPurchase = false;
                doCheckAsync(skuDetails, BillingClient.SkuType.SUBS, activity, true, listener);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                if (listener != null) listener.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * Connects if needed, marks the flow as a restore, then runs the check; showBusy lets the
     * caller run it without the busy indicator.
     */
    public void restorePurchaseAsync(final Activity activity, final boolean showBusy, final TaskListener listener) {
        Log.d(TAG, "restorePurchaseAsync()");

        ensureConnected(new TaskListener(listener) {
            @Override
            public void onFinished() {
                Log.d(TAG, "restorePurchaseAsync().onFinished()");
                restoringPurchase = true;

                try {
                    // placeholder product, only needed to run the check request while restoring
                    JSONObject obj = new JSONObject();
                    obj.put("productId", "nothing");

                    SkuDetails skuDetails = new SkuDetails(obj.toString());
                    // The check is typed INAPP, but the restore branch of processCheckAsync
                    // queries both in-app and subscription purchases.
                    doCheckAsync(skuDetails, BillingClient.SkuType.INAPP, activity, showBusy, listener);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                if (listener != null) listener.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * If already connected the listener finishes at once; otherwise setup reports success or error
     * 26 straight to it.
     */
    private void ensureConnected(final TaskListener listener) {
        Log.d(TAG, "ensureConnected()");

        if (connected) {
            if (listener != null) listener.onFinished();
        } else {
            setup(listener);
        }
    }

    /**
     * A non-empty list is verified for real. An empty one sends the diagnostic text from
     * getEmptyReceiptInfo as the receipt, with an empty signature and fake set, so the outcome is
     * onFinished unless the reply cannot be parsed.
     */
    public void processPurchases(List<Purchase> purchases, String seqtok, final TaskListener listener) {
        Log.d(TAG, "processPurchases()");

        if (purchases.size() > 0) {
            doVerifyAsync(getReceiptString(purchases), getSignatureString(purchases), seqtok, false, listener);
        } else {
            Log.d(TAG, "processQueryInventoryAsync() /brak zakup\u00f3w");
            doVerifyAsync(getEmptyReceiptInfo(), "", seqtok, true, listener);
        }
    }

    /**
     * Joins each purchase's original JSON with the separator; an empty list gives "". Three
     * purchases give j1#$#$#j2#$#$#j3, in the same order getSignatureString uses, so position
     * matches receipt to signature.
     */
    private String getReceiptString(List<Purchase> purchases) {
        StringBuilder result = new StringBuilder();

        if (purchases.size() > 0) {
            result.append(purchases.get(0).getOriginalJson());

            for(int i = 1; i < purchases.size(); i++) {
                result.append(itemSeparator).append(purchases.get(i).getOriginalJson());
            }
        }

        return result.toString();
    }

    /**
     * Signatures joined in list order with the same separator, so the n-th signature belongs to
     * the n-th receipt.
     */
    private String getSignatureString(List<Purchase> purchases) {
        StringBuilder result = new StringBuilder();

        if (purchases.size() > 0) {
            result.append(purchases.get(0).getSignature());

            for(int i = 1; i < purchases.size(); i++) {
                result.append(itemSeparator).append(purchases.get(i).getSignature());
            }
        }

        return result.toString();
    }

    /**
     * Same joining for plain strings: ["a","b"] becomes "a#$#$#b", and an empty list gives "".
     */
    private String getItemsAsString(ArrayList<String> items) {
        Log.d(TAG, "getItemsAsString()");

        StringBuilder text = new StringBuilder();

        if (items.size() > 0) {
            text.append(items.get(0));

            for(int i = 1; i < items.size(); i++) {
                text.append(itemSeparator).append(items.get(i));
            }
        }

        return text.toString();
    }

    /**
     * Connects if needed, then asks Play for the details of the given SKUs of one type. A non-null
     * list with OK goes to onFinished; anything else is error 27. Connection errors are forwarded
     * unchanged.
     */
    public void getPricesAsync(final ArrayList<String> skus, final String type, final GetPricesListener listener) {
        Log.d(TAG, "getPricesAsync()");

        ensureConnected(new TaskListener() {
            @Override
            public void onFinished() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skus)
                    .setType(type)
                    .build();

                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Log.d(TAG, String.format("getPricesAsync().onSkuDetailsResponse(%d)", billingResult.getResponseCode()));

                        if (listener != null) {
                            if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (skuDetailsList != null)) {
                                listener.onFinished(skuDetailsList);
                            } else {
                                listener.onError(27, BillingResponseDesc.getDesc(context, billingResult.getResponseCode()));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                if (listener != null) listener.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * Appends support lines to the caller's text, each starting with a newline: date in GMT, app
     * name, version, OS release, device, identifier. A blank line follows, then the user's email
     * or the not-logged-in text.
     */
    private void getInfo(final StringBuilder info) {
        Log.d(TAG, "getInfo()");

        info.append("\n" + context.getString(R.string.support_date) + ": " + (new Date()).toGMTString());
        info.append("\n" + context.getString(R.string.support_program_name) + ": " + AppConfig.getAppName());
        info.append("\n" + context.getString(R.string.support_program_version) + ": " + Utils.getFullVersion(context));
        info.append("\n" + context.getString(R.string.support_system_version) + ": " + Build.VERSION.RELEASE);
        info.append("\n" + context.getString(R.string.support_device) + ": " + Build.MANUFACTURER + " " + Build.MODEL);
        info.append("\n" + context.getString(R.string.support_indentifier) + ": " + AppPref.getInstance().getUdid());
        info.append("\n");

        String email = AppPref.getInstance().getEmail();
        // An empty stored email is taken as not logged in.
        if (email.equals("")) {
            info.append(context.getString(R.string.support_not_logged_in));
        } else {
            info.append(context.getString(R.string.support_user) + ": " + email);
        }
    }

    /**
     * Builds the receipt sent when there is nothing to restore: the localized no-purchases text
     * followed by getInfo's diagnostic lines. 500 is only the initial buffer capacity.
     */
    private String getEmptyReceiptInfo() {
        Log.d(TAG, "getEmptyReceiptInfo()");

        StringBuilder receiptInfo = new StringBuilder(500);
        receiptInfo.append(context.getString(R.string.no_purchases));

        getInfo(receiptInfo);

        return receiptInfo.toString();
    }

    /**
     * Null until a check reply has been parsed; it also stays null if the reply had no tok
     * element.
     */
    public String getLastToken() {
        return lastToken;
    }

    /**
     * SAX handler for the check reply. It collects the text of each element and, when the element
     * closes, stores res as an int, msg as the message and tok as the token; other elements are
     * ignored. <res>0</res><tok>abc</tok> gives result 0 and token "abc".
     */
    private class CheckParser extends DefaultHandler {
        private int result;
        private StringBuilder valBuild = new StringBuilder(300);
        private String message;
        private String token;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The text buffer is cleared at every start tag, so each closing element sees only the
            // text read since the last opening tag.
            valBuild.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Trimmed so whitespace and line breaks around a value do not reach Integer.valueOf or
            // the stored strings.
            final String val = valBuild.toString().trim();

            switch (qName) {
                case "res":
                    result = Integer.valueOf(val);
                    break;

                case "msg":
                    message = val;
                    break;

                case "tok":
                    token = val;
                    break;
            }
        }

        public int getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * SAX handler for the verify reply. It keeps only the trimmed integer inside res, which
     * processVerifyAsync compares with 0.
     */
    private class VerifyParser extends DefaultHandler {
        private int result;
        private StringBuilder valBuild = new StringBuilder(300);

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The buffer is reset at each opening tag so res is parsed from its own text only.
            valBuild.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("res")) {
                result = Integer.valueOf(valBuild.toString().trim());
            }
        }

        public int getResult() {
            return result;
        }
    }
}
