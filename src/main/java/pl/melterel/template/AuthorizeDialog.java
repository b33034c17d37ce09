/*
 * Shows a login dialog that asks for an email and, when requested, a password, laid out for tablet
 * or phone. showDialog sets the password mode and shows the window; onCreate wires the views once,
 * and onShow refills the email from stored preferences on each show. The login button and the
 * keyboard action of the last visible field lead to login. login checks the fields, then hands
 * them to AuthorizeManager while a busy indicator shows and the dialog can't be cancelled. Success
 * marks the dialog logged in and dismisses it; an error shows an alert and can reveal a
 * reset-password link.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class AuthorizeDialog extends Dialog implements View.OnClickListener, DialogInterface.OnShowListener, TextView.OnEditorActionListener {
    private static final String TAG = "AuthorizeDialog";

    /**
     * IME action id given to whichever field ends the form, and reported back to onEditorAction.
     */
    private static final int actionLogin = 1;

    private TextView labUser;
    private TextView labTitle;
    private EditText edUser;
    private EditText edPass;
    private View lineUser;
    private View linePass;
    private Button btnCancel;
    private Button btnLogin;
    private Button btnResetPass;
    /**
     * Underline colours that the two focus listeners switch between.
     */
    private int focusedColor;
    private int unfocusedColor;
    /**
     * Whether the password field is used; showDialog sets it before each show.
     */
    private boolean showPass;
    /**
     * Set only after a successful login and never cleared here, so it stays true for the rest of
     * this dialog's life.
     */
    private boolean loggedIn;

    public AuthorizeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The two layouts carry different views. The tablet one has a title and a Cancel button;
        // the phone one has a user label and a toolbar whose navigation icon cancels. That is why
        // only one branch below looks up its views.
        setContentView(Utils.isTablet ? R.layout.authorize_tablet : R.layout.authorize_phone);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // On tablets the window is a fixed-width box that wraps its content; on phones it fills
        // the screen.
        lp.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.authorizeDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = Utils.isTablet ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        lineUser = findViewById(R.id.lineAuthUser);
        linePass = findViewById(R.id.lineAuthPass);
        if (Utils.isTablet) {
            labTitle = findViewById(R.id.labAuthTitle);
            labTitle.setTypeface(Fonts.robotoRegular);
            btnCancel = findViewById(R.id.btnAuthCancel);
            btnCancel.setTypeface(Fonts.robotoMedium);
            btnCancel.setOnClickListener(this);
        } else {
            labUser = findViewById(R.id.labAuthUser);
            labUser.setTypeface(Fonts.robotoRegular);
            Toolbar toolbar = findViewById(R.id.toolbarAuthDialog);
            toolbar.setNavigationIcon(R.drawable.cancel);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            toolbar.setTitle(getContext().getString(R.string.login));
        }
        edUser = findViewById(R.id.edAuthUser);
        edUser.setTypeface(Fonts.robotoRegular);
        edUser.setOnEditorActionListener(this);
        edUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                lineUser.setBackgroundColor(hasFocus ? focusedColor : unfocusedColor);
            }
        });
        edPass = findViewById(R.id.edAuthPass);
        edPass.setTypeface(Fonts.robotoRegular);
        // onCreate runs on the first show() only; showDialog shows or hides the password field
        // for each show.
        edPass.setOnEditorActionListener(this);
        edPass.setImeActionLabel(getContext().getString(R.string.action_auth), actionLogin);
        edPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                linePass.setBackgroundColor(hasFocus ? focusedColor : unfocusedColor);
            }
        });
        btnLogin = findViewById(R.id.btnAuthLogin);
        btnLogin.setTypeface(Fonts.robotoMedium);
        btnLogin.setOnClickListener(this);
        btnResetPass = findViewById(R.id.btnAuthResetPass);
        btnResetPass.setTypeface(Fonts.robotoMedium);
        // Underlines the reset link, which stays hidden until a failed password login shows it.
        btnResetPass.setPaintFlags(btnResetPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnResetPass.setOnClickListener(this);
        btnResetPass.setVisibility(View.GONE);

        setOnShowListener(this);
        setCancelable(true);
        focusedColor = getContext().getResources().getColor(R.color.buttonBlue);
        unfocusedColor = getContext().getResources().getColor(R.color.sepLine);
    }

    /**
     * In password mode the email field's action does not log in. With an empty email it returns
     * true to consume the action; otherwise false leaves the action to its default handling. Every
     * other action tries to log in and returns login's answer.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (view == edUser && showPass)
            return edUser.getText().toString().equals("");
        else
            return login();
    }

    private boolean login() {
        Log.d(TAG, "login()");
        String name = edUser.getText().toString();
        String pass = showPass ? edPass.getText().toString() : "";
        if (!name.equals("") && (!showPass || !pass.equals(""))) {
            if (Utils.hasConnection(getContext())) {
                // Blocks back presses and outside taps while the request runs; both callbacks
                // restore it.
                setCancelable(false);
                Utils.Busy.show(getContext(), getContext().getString(R.string.busy_login));
                AuthorizeManager.getInstance().authorizeAsync(name, pass, new TaskListener() {
                    @Override
                    public void onFinished() {
                        Utils.Busy.hide();
                        setCancelable(true);
                        loggedIn = true;
                        dismiss();
                    }

                    @Override
                    public void onError(int errorType, String errorMessage) {
                        Utils.Busy.hide();
                        setCancelable(true);
                        CustomAlert.showErorr(getContext(), errorMessage);

                        // The reset link appears only when a reset URL is configured and a
                        // password was asked for.
                        if (AppConfig.getResetPassUrl() != null && showPass)
                            btnResetPass.setVisibility(View.VISIBLE);
                    }
                });
            } else
                CustomAlert.showErorr(getContext(), getContext().getString(R.string.error_no_network));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAuthCancel:
                dismiss();
                break;
            case R.id.btnAuthLogin:
                login();
                break;
            case R.id.btnAuthResetPass:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getResetPassUrl()));
                getContext().startActivity(i);
                break;
        }
    }

    public void showDialog(boolean showPass) {
        Log.d(TAG, String.format("showDialog(%s)", String.valueOf(showPass)));
        this.showPass = showPass;
        show();
        // show() has run onCreate by now; the password field follows showPass on every show.
        edPass.setVisibility(showPass ? View.VISIBLE : View.GONE);
        linePass.setVisibility(showPass ? View.VISIBLE : View.GONE);
        // Without a password field, the email field carries the login label and actionLogin id.
        // With one, the label is cleared and the id set to 0.
        edUser.setImeActionLabel(showPass ? null : getContext().getString(R.string.action_auth), showPass ? 0 : actionLogin);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Log.d(TAG, "onShow()");

        // Runs on every show: the email comes from stored preferences and the password is always
        // blanked. Focus goes to the email field when no email is stored, to the password field
        // when one is stored and a password is needed, and is left alone otherwise.
        String email = AppPref.getInstance().getEmail();
        edUser.setText(email);
        edPass.setText("");
        if (email.equals(""))
            edUser.requestFocus();
        else {
            if (showPass)
                edPass.requestFocus();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
