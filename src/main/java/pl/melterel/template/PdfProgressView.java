/*
 * Vertical panel showing a percentage bar, a label and a cancel button while a PDF downloads. The
 * constructor inflates the layout, applies the fonts and sets progress to zero. setTaskListener
 * swaps the listener and resets the bar again, so each new download starts at 0%. A cancel click
 * reaches only the listener set last.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Download progress of a linked PDF with a cancel button. Cancel calls onCanceled of the task
 * listener.
 */
public class PdfProgressView extends LinearLayout implements View.OnClickListener {
    private ProgressBar pbProgress;
    private TextView labPercent;
    private TaskListener taskListener;

    public PdfProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Touches on the panel must not reach the pages beneath it.
        setClickable(true);
        setBackgroundResource(R.drawable.ui_panel_bg);
        // A minimum width of 260 dp converted to pixels for the current density; at density 2 it
        // is 520 px.
        setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics()));
        LayoutInflater.from(context).inflate(R.layout.ui_pdf_progress, this);

        TextView labTitle = (TextView) findViewById(R.id.labUiPdfProgressTitle);
        labTitle.setTypeface(Fonts.robotoRegular);
        labPercent = (TextView) findViewById(R.id.labUiPdfProgressPercent);
        labPercent.setTypeface(Fonts.robotoRegular);
        pbProgress = (ProgressBar) findViewById(R.id.pbUiPdfProgress);
        Button btnCancel = (Button) findViewById(R.id.btnUiPdfProgressCancel);
        btnCancel.setTypeface(Fonts.robotoMedium);
        btnCancel.setOnClickListener(this);
        setProgress(0);
    }

    public void setTaskListener(TaskListener listener) {
        taskListener = listener;
        setProgress(0);
    }

    public void setProgress(int percent) {
        pbProgress.setProgress(percent);
        // The label comes from the ui_percent string resource, with the percent passed as its
        // format argument.
        labPercent.setText(getContext().getString(R.string.ui_percent, percent));
    }

    @Override
    public void onClick(View view) {
        // Before a listener is set, a cancel click does nothing.
        if (taskListener != null)
            taskListener.onCanceled();
    }
}
