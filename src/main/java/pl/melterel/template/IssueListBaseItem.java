/*
 * Renders one issue as a view and rebuilds its button area from the issue's status. The subclass
 * passes a layout, which the constructor inflates into this frame. setData binds an IssueListData,
 * fills in the texts, requests a cover sized to the image view and calls updateStatus. While
 * shown, the item is registered as the data's listener, so status changes rebuild the buttons and
 * progress changes move only the bar. Each button carries an action and a format number, and
 * onButton turns these into the matching call on the click listener with the issue's guid.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One issue: cover, name, date and the buttons or progress its status calls for. The subclasses
 * only choose the layout; every layout holds the same ids (labUiIssueDesc is optional). Between
 * onShow and onHide the view follows the issue's status and progress.
 */
public abstract class IssueListBaseItem extends FrameLayout implements IssueListDataListener {
    /**
     * Button numbers passed to the click listener: 1 is ePub, any other value PDF.
     */
    private static final int BUTTON_EPUB = 1;
    private static final int BUTTON_PDF = 2;

    /**
     * Internal action codes that onButton maps to the listener methods; they never leave this
     * class.
     */
    private static final int ACTION_UNI = 0;
    private static final int ACTION_SUBSCRIBE = 1;
    private static final int ACTION_CANCEL = 2;
    private static final int ACTION_UPDATE = 3;
    private static final int ACTION_DELETE = 4;

    private ImageView imgCover;
    private TextView labName;
    private TextView labDate;
    private TextView labDesc;
    private TextView labPhase;
    private ProgressBar pbProgress;
    private LinearLayout layButtons;

    private IssueListData data;
    private IssueListItemClickListener clickListener;
    /**
     * True while the item is registered as the data's listener; it keeps onShow and onHide from
     * adding or removing the listener twice.
     */
    private boolean shown;

    protected IssueListBaseItem(Context context, int layoutId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this);

        imgCover   = (ImageView) findViewById(R.id.imgUiIssueCover);
        labName    = (TextView) findViewById(R.id.labUiIssueName);
        labDate    = (TextView) findViewById(R.id.labUiIssueDate);
        labDesc    = (TextView) findViewById(R.id.labUiIssueDesc);
        labPhase   = (TextView) findViewById(R.id.labUiIssuePhase);
        pbProgress = (ProgressBar) findViewById(R.id.pbUiIssueProgress);
        layButtons = (LinearLayout) findViewById(R.id.layUiIssueButtons);

        labName.setTypeface(Fonts.robotoMedium);
        labDate.setTypeface(Fonts.robotoRegular);
        labPhase.setTypeface(Fonts.robotoRegular);
        if (labDesc != null)
            labDesc.setTypeface(Fonts.robotoRegular);

        // Cover and card taps are ignored until both data and a listener are set.
        imgCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && data != null)
                    clickListener.onCoverClick(data.getGuid());
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && data != null)
                    clickListener.onCardClick(data.getGuid());
            }
        });
    }

    public void setData(IssueListData data) {
        // The registration moves to the new issue only while the item is shown; a hidden item
        // stays unregistered until onShow.
        if (shown && this.data != null)
            this.data.removeListener(this);
        this.data = data;
        if (shown)
            data.addListener(this);

        // Texts, cover and buttons are refreshed every time, even when the same issue is set
        // again.
        labName.setText(data.getName());
        labDate.setText(data.getDate());
        if (labDesc != null)
            labDesc.setText(data.getDescription());
        loadCover();
        updateStatus();
    }

    public void setClickListener(IssueListItemClickListener listener) {
        clickListener = listener;
    }

    public void onShow() {
        if (!shown && data != null) {
            shown = true;
            data.addListener(this);
            // The status may have changed while the view was not listening.
            updateStatus();
        }
    }

    public void onHide() {
        if (shown) {
            shown = false;
            data.removeListener(this);
        }
    }

    /** A list that leaves its window does not hide its items: the issue must not keep them. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onHide();
    }

    @Override
    public void onStatusChanged() {
        updateStatus();
    }

    @Override
    public void onProgressChanged() {
        // Only the bar moves here; whether it is visible was decided by the last updateStatus.
        pbProgress.setProgress(data.getProgress());
    }

    private void loadCover() {
        // Cleared first so the previous issue's cover does not stay up while the new one is
        // generated.
        imgCover.setImageDrawable(null);
        final IssueListData coverData = data;
        // The layout must give the cover a fixed size in pixels, since MATCH_PARENT or
        // WRAP_CONTENT would pass -1 or -2 here.
        ViewGroup.LayoutParams lp = imgCover.getLayoutParams();
        data.genScaledPreview(lp.width, lp.height, new GenScaledPreviewListener() {
            @Override
            public void onFinished(Bitmap bmp) {
                // A recycled view may show another issue by now.
                if (data == coverData && bmp != null)
                    imgCover.setImageBitmap(bmp);
            }
        });
    }

    private void updateStatus() {
        IssueStatus status = data.getStatus();
        // Downloading and preparing show the phase text and the progress bar instead of the format
        // buttons.
        boolean busy = status == IssueStatus.stDownloading || status == IssueStatus.stPreparing;
        labPhase.setVisibility(busy ? View.VISIBLE : View.GONE);
        pbProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // The button area is rebuilt from scratch on every call, so repeated status changes never
        // pile up buttons.
        layButtons.removeAllViews();

        if (busy) {
            labPhase.setText(data.getPhase());
            pbProgress.setProgress(data.getProgress());
            // Cancelling stops a download; preparing has nothing to cancel.
            if (status == IssueStatus.stDownloading)
                addButton(addRow(), getContext().getString(R.string.ui_btn_cancel), R.drawable.ui_btn_plain, ACTION_CANCEL, 0);
        } else if (status == IssueStatus.stNotPurchased) {
            // Example: an unpurchased issue priced "4.99", with subscriptions enabled, gets one
            // row holding a buy button that shows the price and a subscribe button. A null or
            // empty price gives the plain buy text.
            LinearLayout row = addRow();
            String price = data.getPrice();
            addButton(row, price != null && price.length() > 0
                            ? getContext().getString(R.string.ui_btn_buy_price, price)
                            : getContext().getString(R.string.ui_btn_buy),
                    R.drawable.ui_btn_buy, ACTION_UNI, 0);
            if (AppConfig.isSubscriptionEnabled())
                addButton(row, getContext().getString(R.string.ui_btn_subscribe), R.drawable.ui_btn_plain, ACTION_SUBSCRIBE, 0);
        } else {
            // Each format the issue has gets its own row; a format it lacks adds nothing.
            addFormatRow(Format.fmtEPub, BUTTON_EPUB);
            addFormatRow(Format.fmtPdf, BUTTON_PDF);
        }
    }

    /**
     * Read, update and delete for a downloaded format, else download. The format is named on the
     * buttons only when the issue has both.
     */
    private void addFormatRow(Format format, int button) {
        if (!data.hasFormat(format))
            return;
        // Example: with both formats, where ePub is downloaded and has an update and PDF is not
        // downloaded, the rows are ePub read, update and delete, then a PDF download button. With
        // a single format, the texts leave the format name out.
        boolean single = data.hasSingleFormat();
        boolean epub = button == BUTTON_EPUB;
        IssueFormatStatus fs = data.getFormatStatus(format);
        LinearLayout row = addRow();
        if (fs == IssueFormatStatus.fstDownloaded || fs == IssueFormatStatus.fstReady) {
            int textId = single ? R.string.ui_btn_read : epub ? R.string.ui_btn_read_epub : R.string.ui_btn_read_pdf;
            addButton(row, getContext().getString(textId), R.drawable.ui_btn_read, ACTION_UNI, button);
            if (data.hasUpdate(format))
                addButton(row, getContext().getString(R.string.ui_btn_update), R.drawable.ui_btn_plain, ACTION_UPDATE, button);
            addButton(row, getContext().getString(R.string.ui_btn_delete), R.drawable.ui_btn_plain, ACTION_DELETE, button);
        } else {
            int textId = single ? R.string.ui_btn_download : epub ? R.string.ui_btn_download_epub : R.string.ui_btn_download_pdf;
            addButton(row, getContext().getString(textId), R.drawable.ui_btn_download, ACTION_UNI, button);
        }
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each row takes the full width and wraps its buttons' height.
        layButtons.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addButton(LinearLayout row, String text, int backgroundId, final int action, final int button) {
        // One dip in whole pixels, truncated: it is 2 at density 2, giving 24 px of padding at the
        // sides and 16 px at top and bottom.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        Button btn = new Button(getContext());
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTypeface(Fonts.robotoMedium);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setBackgroundResource(backgroundId);
        // Dark text on the plain background, white on every other background.
        btn.setTextColor(backgroundId == R.drawable.ui_btn_plain ? 0xFF212121 : Color.WHITE);
        // Both the TextView and the View minimums are cleared, so the size comes from text and
        // padding rather than the theme's default button size.
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        btn.setPadding(12 * dp, 8 * dp, 12 * dp, 8 * dp);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at tap time, so it may be set after the buttons are
                // built.
                if (clickListener != null)
                    onButton(action, button);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 8 * dp;
        lp.topMargin = 8 * dp;
        row.addView(btn, lp);
    }

    /**
     * Subscribe and cancel pass only the guid; the other actions also pass the format number
     * stored with the button. An unknown action code does nothing.
     */
    private void onButton(int action, int button) {
        String guid = data.getGuid();
        switch (action) {
            case ACTION_UNI:
                clickListener.onButtonUniClick(guid, button);
                break;
            case ACTION_SUBSCRIBE:
                clickListener.onButtonSubscribeClick(guid);
                break;
            case ACTION_CANCEL:
                clickListener.onButtonCancelClick(guid);
                break;
            case ACTION_UPDATE:
                clickListener.onButtonUpdateClick(guid, button);
                break;
            case ACTION_DELETE:
                clickListener.onButtonDeleteClick(guid, button);
                break;
        }
    }
}
