/*
 * Builds and shows a small modal message box from the ui_alert layout. The static factories choose
 * the title and button texts, show the dialog at once and return it, so the caller can attach a
 * dismiss listener. The views are filled in onCreate, which runs when the dialog is first shown. A
 * button tap stores which button it was and then dismisses, so the value is set before any dismiss
 * listener runs. A null title or a null negative text hides that view.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message box with one or two buttons. getResult() tells which button closed it:
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, 0 when it closed otherwise (Back).
 * Callers read it in their OnDismissListener.
 */
public class CustomAlert extends Dialog implements View.OnClickListener {
    private String title;
    private String message;
    private String positive;
    private String negative;
    private Button btnPositive;
    /**
     * Starts at 0 and is never reset, so it keeps the last button tapped if the same dialog is
     * shown again.
     */
    private int result;

    private CustomAlert(Context context, String title, String message, String positive, String negative) {
        super(context);
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the window refuses feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the layout's own drawing shows instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ui_alert);

        TextView labTitle = (TextView) findViewById(R.id.labUiAlertTitle);
        labTitle.setTypeface(Fonts.robotoMedium);
        labTitle.setText(title);
        // showCustom passes a null title, so its box has no title line.
        labTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);

        TextView labMessage = (TextView) findViewById(R.id.labUiAlertMessage);
        labMessage.setTypeface(Fonts.robotoRegular);
        labMessage.setText(message);

        btnPositive = (Button) findViewById(R.id.btnUiAlertPositive);
        btnPositive.setTypeface(Fonts.robotoMedium);
        btnPositive.setText(positive);
        btnPositive.setOnClickListener(this);

        Button btnNegative = (Button) findViewById(R.id.btnUiAlertNegative);
        btnNegative.setTypeface(Fonts.robotoMedium);
        btnNegative.setText(negative);
        // Error and info boxes pass no negative text and show the positive button alone.
        btnNegative.setVisibility(negative != null ? View.VISIBLE : View.GONE);
        btnNegative.setOnClickListener(this);
    }

    private static CustomAlert show(Context context, String title, String message, String positive, String negative) {
        CustomAlert dlg = new CustomAlert(context, title, message, positive, negative);
        dlg.show();
        return dlg;
    }

    public static CustomAlert showConfirm(Context context, String message) {
        return show(context, context.getString(R.string.ui_alert_confirm), message,
                context.getString(R.string.ui_yes), context.getString(R.string.ui_no));
    }

    public static CustomAlert showErorr(Context context, String message) {
        return show(context, context.getString(R.string.ui_alert_error), message,
                context.getString(R.string.ui_ok), null);
    }

    public static CustomAlert showInfo(Context context, String message) {
        return show(context, context.getString(R.string.ui_alert_info), message,
                context.getString(R.string.ui_ok), null);
    }

    public static CustomAlert showCustom(Context context, String message, String positive, String negative) {
        return show(context, null, message, positive, negative);
    }

    public int getResult() {
        return result;
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons are wired to this listener, so any view other than btnPositive is
        // the negative button.
        result = view == btnPositive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        dismiss();
    }
}
