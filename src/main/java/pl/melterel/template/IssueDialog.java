/*
 * Shows one issue in a dialog by hosting an IssueListBaseItem built from the details layout and
 * forwarding its button taps to the caller's listener. The item view exists only after onCreate.
 * So the provider given to show(IssueListProvider) is bound in onCreate on the first showing, and
 * directly on later showings. The item listens to the issue only between onStart and onStop, so a
 * closed dialog stops receiving updates.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * An issue's details (cover, name, date, description) with the same buttons as its list item.
 * The buttons reach the click listener; cover and card taps do nothing here.
 */
public class IssueDialog extends Dialog implements IssueListItemClickListener {
    private IssueListBaseItem details;
    private IssueListProvider provider;
    private IssueListItemClickListener clickListener;

    public IssueDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // An anonymous subclass is needed because the item class is abstract; it only picks the
        // layout.
        details = new IssueListBaseItem(getContext(), R.layout.ui_issue_details) {};
        setContentView(details);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Tablets get a fixed width from resources, while phones use the full width; the height
        // follows the content.
        lp.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.subsDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        Button btnClose = (Button) details.findViewById(R.id.btnUiIssueClose);
        btnClose.setTypeface(Fonts.robotoMedium);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The dialog is the item's listener, so every tap passes through the methods below.
        details.setClickListener(this);
        details.setData(provider);
    }

    public void setClickListener(IssueListItemClickListener listener) {
        clickListener = listener;
    }

    public void show(IssueListProvider provider) {
        this.provider = provider;
        // Before the first showing, details is still null, and onCreate, run by show(), binds the
        // provider.
        if (details != null)
            details.setData(provider);
        show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        details.onShow();
    }

    @Override
    protected void onStop() {
        // Stops listening before the dialog itself stops, mirroring onStart.
        details.onHide();
        super.onStop();
    }

    @Override
    public void onButtonUniClick(String guid, int button) {
        if (clickListener != null)
            clickListener.onButtonUniClick(guid, button);
    }

    @Override
    public void onButtonSubscribeClick(String guid) {
        if (clickListener != null)
            clickListener.onButtonSubscribeClick(guid);
    }

    @Override
    public void onButtonCancelClick(String guid) {
        if (clickListener != null)
            clickListener.onButtonCancelClick(guid);
    }

    @Override
    public void onCoverClick(String guid) {
    }

    @Override
    public void onCardClick(String guid) {
    }

    @Override
    public void onButtonUpdateClick(String guid, int button) {
        if (clickListener != null)
            clickListener.onButtonUpdateClick(guid, button);
    }

    @Override
    public void onButtonDeleteClick(String guid, int button) {
        if (clickListener != null)
            clickListener.onButtonDeleteClick(guid, button);
    }
}
