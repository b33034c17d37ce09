/*
 * Runs when FCM reports a new instance token: it reads the current token, stores it in AppPref
 * with the sent flag cleared, and passes it to ProdManager.sendRegistrationIdAsync with no
 * listener.
 */
package pl.melterel.template;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService
{
    private final String TAG = "FCMInstanceIDListenerS";

    public FCMInstanceIDListenerService()
    {
    }

    @Override
    public void onTokenRefresh()
    {
        Log.d(TAG, "onTokenRefresh()");
        String registrationId = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token was returned, not its value.
        Log.d(TAG, String.format("onTokenRefresh() /token received: %s", registrationId != null));
        AppPref.getInstance().setRegistrationId(registrationId);
        AppPref.getInstance().setRegistrationIdSent(false);
        ProdManager.getInstance().sendRegistrationIdAsync(getApplicationContext(), registrationId, null);
    }
}
