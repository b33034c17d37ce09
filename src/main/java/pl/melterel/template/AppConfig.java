/*
 * Loads the app's fixed settings from resources into static fields and hands them out through
 * static getters. init() reads every value through the application context, so
 * CustomApplication.onCreate must have run first. Only getAppName() runs init() on demand. The
 * other getters return the stored values, which are null or false before init() has run. An empty
 * reset-password URL is turned into null, so callers test only one case.
 */
package pl.melterel.template;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * App-wide settings shipped with the app, read from res/values/config.xml.
 */
public class AppConfig {
    private static String appName;
    private static String serverApp;
    private static String paperTitle;
    private static String privacyPolicyUrl;
    private static String resetPassUrl;
    private static String supportEmail;
    private static boolean loginEnabled;
    private static boolean loginUserOnly;
    private static boolean subscriptionEnabled;

    /**
     * Each call reads every value again and overwrites the fields.
     */
    public static void init() {
        Resources res = CustomApplication.getContext().getResources();
        appName = res.getString(R.string.config_app_name);
        serverApp = res.getString(R.string.config_server_app);
        paperTitle = res.getString(R.string.config_paper_title);
        privacyPolicyUrl = res.getString(R.string.config_privacy_policy_url);
        resetPassUrl = res.getString(R.string.config_reset_pass_url);
        if (resetPassUrl.length() == 0)
            resetPassUrl = null;
        supportEmail = res.getString(R.string.config_support_email);
        loginEnabled = res.getBoolean(R.bool.config_login_enabled);
        loginUserOnly = res.getBoolean(R.bool.config_login_user_only);
        subscriptionEnabled = res.getBoolean(R.bool.config_subscription_enabled);
    }

    public static String getAppName() {
        // A null appName stands for "not loaded yet", since getString does not return null.
        if (appName == null)
            init();
        return appName;
    }

    public static String getServerApp() {
        return serverApp;
    }

    public static String getPaperTitle() {
        return paperTitle;
    }

    public static String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /**
     * null when the app has no reset-password page.
     */
    public static String getResetPassUrl() {
        return resetPassUrl;
    }

    public static String getSupportEmail() {
        return supportEmail;
    }

    public static boolean isLoginEnabled() {
        return loginEnabled;
    }

    /**
     * true when users log in by name alone, without a password.
     */
    public static boolean isLoginUserOnly() {
        return loginUserOnly;
    }

    public static boolean isSubscriptionEnabled() {
        return subscriptionEnabled;
    }

    /**
     * Delegates to the platform, which names an action code; for example, MotionEvent.ACTION_DOWN
     * becomes "ACTION_DOWN".
     */
    public static String getMotionActionDescription(int action) {
        return MotionEvent.actionToString(action);
    }
}
