/*
 * Shows a dialog listing subscription offers, one row per entry, and lets the user start a
 * purchase from a row. onCreate picks the tablet or phone layout and window size, then defers
 * filling the list: a list already held by ProdManager is shown directly, otherwise it is loaded
 * asynchronously while a busy indicator shows and the dialog cannot be cancelled. Each row reports
 * taps back through onSubsClick, which starts the purchase with the Activity given to setData. A
 * successful purchase sets a flag that callers can read through isPurchaseDone once the dialog
 * closes. A load error, missing network or empty list shows an alert whose dismissal also closes
 * this dialog.
 */
package pl.melterel.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class SubsDialog extends Dialog implements View.OnClickListener, SubsItemView.OnSubsClickListener {
    private static final String TAG = "SubsDialog";

    private LinearLayout layItems;
    private TextView labRenew;
    private TextView labTitle;
    private Button btnClose;

    /**
     * Null until a list is available; read from ProdManager in onCreate and read again after an
     * asynchronous load finishes.
     */
    private ArrayList<SubsData> subscriptionList;

    /**
     * Passed to buySubsAsync, so setData must be called before any row is tapped or the purchase
     * gets null.
     */
    private Activity activity;
    /**
     * Set only by a successful purchase and never cleared.
     */
    private boolean purchaseDone;


    public SubsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(Utils.isTablet ? R.layout.subs_tablet : R.layout.subs_phone);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Tablets get a fixed width from resources and a height that wraps the content; phones
        // fill the whole screen.
        lp.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.subsDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = Utils.isTablet ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // Only the tablet layout has a title label and close button; the phone layout has a
        // toolbar whose cancel icon closes the dialog instead.
        if (Utils.isTablet) {

            labTitle = (TextView)findViewById(R.id.labSubsTitle);
            labTitle.setTypeface(Fonts.robotoRegular);

            btnClose = (Button)findViewById(R.id.btnSubsClose);
            btnClose.setTypeface(Fonts.robotoMedium);
            btnClose.setOnClickListener(this);
        } else {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarSubs);
            toolbar.setNavigationIcon(R.drawable.cancel);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            toolbar.setTitle(getContext().getString(R.string.subscription));
        }

        layItems = (LinearLayout)findViewById(R.id.laySubsItems);

        labRenew = (TextView)findViewById(R.id.labSubsRenew);
        labRenew.setTypeface(Fonts.robotoRegular);
        // INVISIBLE keeps the label's space in the layout; it becomes visible only after at least
        // one row has been added.
        labRenew.setVisibility(View.INVISIBLE);

        subscriptionList = ProdManager.getInstance().getPurchaseList();

        // Both branches are posted to the view's queue, so the rows are built or the load starts
        // after onCreate has returned.
        if (subscriptionList != null)
            layItems.post(new Runnable() {
                @Override
                public void run() {
                    setPurchases();
                }
            });
        else
            layItems.post(new Runnable() {
                @Override
                public void run() {
                    loadPurchases();
                }
            });
    }


    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick()");

        dismiss();
    }

    public void setData(Activity activity) {
        Log.d(TAG, "setData()");
        this.activity = activity;
    }

    /**
     * Loads the subscription list from ProdManager, then builds the rows, or reports an error and
     * closes the dialog.
     */
    private void loadPurchases() {
        Log.d(TAG, "loadPurchases()");

        // Without a connection no load is attempted; the alert is shown and closing it closes this
        // dialog.
        if (Utils.hasConnection(getContext())) {
            // Back and outside taps are blocked while loading; every callback below restores
            // cancelling.
            setCancelable(false);
            Utils.Busy.show(getContext(), getContext().getString(R.string.busy_title_load_purchases));

            ProdManager.getInstance().loadAvailableSubscriptionsAsync(new ServerTaskListener() {
                @Override
                public void onFinished() {
                    Utils.Busy.hide();

                    // The list is read again from ProdManager after the load, not taken from the
                    // callback.
                    subscriptionList = ProdManager.getInstance().getPurchaseList();
                    setPurchases();
                    setCancelable(true);
                }

                @Override
                public void onError(int errorCode, String error) {
                    Utils.Busy.hide();

                    CustomAlert.showErorr(getContext(), error)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dismiss();
                                }
                            });

                    setCancelable(true);
                }

                // A cancelled load leaves the dialog open with no rows and no alert.
                @Override
                public void onCanceled() {
                    Utils.Busy.hide();
                    setCancelable(true);
                }
            });
        } else {
            CustomAlert.showErorr(getContext(), getContext().getString(R.string.error_no_network))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismiss();
                        }
                    });
        }
    }

    /**
     * Builds one SubsItemView per entry. subscriptionList must be non-null here.
     */
    private void setPurchases() {
        Log.d(TAG, "setPurchases()");
        // An empty list adds no rows; an alert is shown and closing it closes this dialog.
        if (subscriptionList.size() > 0) {
            for (SubsData pd : subscriptionList) {
                SubsItemView itemView = new SubsItemView(getContext());
                itemView.setData(pd);
                itemView.setOnSubsClickListener(this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each row gets the same top margin, so the first row is also spaced from the top
                // of the container.
                lp.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.subsItemMargin);

                layItems.addView(itemView, lp);
            }

            labRenew.setVisibility(View.VISIBLE);
        } else {
            CustomAlert.showErorr(getContext(), getContext().getString(R.string.no_subscriptions))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismiss();
                        }
                    });
        }
    }

    /**
     * Called by a row when its buy button is tapped.
     */
    @Override
    public void onSubsClick(SubsData data) {
        // Entries without skuDetails cannot be bought; the alert is shown but the dialog stays
        // open.
        if (data.skuDetails != null)
            PurchaseManager.getInstance().buySubsAsync(data.skuDetails, activity, new TaskListener() {
                @Override
                public void onFinished() {
                    // The flag is set before dismiss so that dismiss listeners calling
                    // isPurchaseDone already see true.
                    purchaseDone = true;
                    dismiss();
                }

                @Override
                public void onError(int errorCode, String error) {
                    // A failed purchase only shows the error, so the user can pick again.
                    CustomAlert.showErorr(getContext(), error);
                }
            });
        else
            CustomAlert.showErorr(getContext(), getContext().getString(R.string.bill_noSkuDetails));
    }

    public boolean isPurchaseDone() {
        return purchaseDone;
    }
}
