package pl.melterel.template;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Lazily created singleton over the app's default SharedPreferences. Gets and sets work before
 * init() too (the push services may run in a process where the app was not started); init() marks
 * it initialized for Utils.isIsInitialized.
 */
public class AppPref {
    private static final String KEY_UDID = "udid";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST_START = "firstStart";
    private static final String KEY_TEXT_SIZE = "textSize";
    private static final String KEY_NEED_REFRESH = "needRefresh";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    private static final String KEY_REGISTRATION_ID_SENT = "registrationIdSent";

    private static AppPref pref;

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
    private boolean initialized;

    private AppPref() {
    }

    public static AppPref getInstance() {
        if (pref == null)
            pref = new AppPref();
        return pref;
    }

    public static boolean isInitialized() {
        return pref != null && pref.initialized;
    }

    public static void clear() {
        pref = null;
    }

    public void init() {
        initialized = true;
    }

    public String getUdid() {
        return prefs.getString(KEY_UDID, "");
    }

    public void setUdid(String udid) {
        prefs.edit().putString(KEY_UDID, udid).apply();
    }

    /**
     * "" when no user is logged in.
     */
    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public boolean getFirstStart() {
        return prefs.getBoolean(KEY_FIRST_START, true);
    }

    public void setFirstStart(boolean firstStart) {
        prefs.edit().putBoolean(KEY_FIRST_START, firstStart).apply();
    }

    /**
     * Ordinal of WebSettings.TextSize, 0..4; NORMAL (2) by default. Kept as a string, the form
     * the settings screen's list writes.
     */
    public int getTextSize() {
        return Integer.parseInt(prefs.getString(KEY_TEXT_SIZE, "2"));
    }

    public void setTextSize(int textSize) {
        prefs.edit().putString(KEY_TEXT_SIZE, String.valueOf(textSize)).apply();
    }

    public void setNeedRefresh(boolean needRefresh) {
        prefs.edit().putBoolean(KEY_NEED_REFRESH, needRefresh).apply();
    }

    public void setRegistrationId(String registrationId) {
        prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public void setRegistrationIdSent(boolean sent) {
        prefs.edit().putBoolean(KEY_REGISTRATION_ID_SENT, sent).apply();
    }
}
