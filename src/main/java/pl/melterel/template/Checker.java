/*
 * appInitialized reports Utils.isIsInitialized, and startApp opens MainActivity with the
 * notification text and id as extras, then finishes the calling activity.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Checker {
	private static final String TAG = "Checker";
	
	public static boolean appInitialized() {
		Log.d(TAG, "appInitialized()");
		return Utils.isIsInitialized();
	}
	
	public static void startApp(Activity activity) {
		// No notification: the text is null and the id is 0.
		startApp(activity, null, 0);
	}
	
	public static void startApp(Activity activity, String notifyText, int notifyId) {
		Log.d(TAG, "startApp()");
		Intent mainIntent = new Intent();
		mainIntent.setClass(activity , MainActivity.class);
		mainIntent.putExtra("notification_text", notifyText);
		mainIntent.putExtra("notification_id", notifyId);
		activity.startActivity(mainIntent);
		activity.finish();
	}
	
}
