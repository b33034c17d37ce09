/*
 * Shows the app's preference screen from an XML resource, titled with the configured app name. It
 * reports activity start and stop to the statistics collector and records an other-opened event on
 * every start.
 */
package pl.melterel.template;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsViewActivity extends PreferenceActivity {

    private static final String TAG = "PrefsViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(AppConfig.getAppName());
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        Stat.getInstance().activityStarted();
        Stat.getInstance().add(Stat.statOtherOpened, "");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        Stat.getInstance().activityStopped();
        super.onStop();
    }
}
