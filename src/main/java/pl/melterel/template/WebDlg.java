/*
 * Full-screen, untitled dialog with a transparent window background that holds a WebView and a
 * close button. show(url) shows the dialog first, which on the first show runs onCreate and
 * assigns wvWeb, and only then loads the URL. Plain show() loads nothing.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows a web page (the banner's tap URL) in a WebView with a close button.
 */
public class WebDlg extends Dialog {
    private WebView wvWeb;

    public WebDlg(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ui_web_dlg);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Match-parent width and height replace the dialog's default wrap size, so the page fills
        // the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        Button btnClose = (Button) findViewById(R.id.btnUiWebClose);
        btnClose.setTypeface(Fonts.robotoMedium);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        wvWeb = (WebView) findViewById(R.id.wvUiWeb);
        // Links open inside the dialog.
        wvWeb.setWebViewClient(new WebViewClient());
    }

    public void show(String url) {
        show();
        wvWeb.loadUrl(url);
    }
}
