/*
 * Keeps the application context and two process-wide flags in static fields. It restarts the app
 * by clearing it and then launching MainActivity again. The context is stored in onCreate, which
 * runs before any activity, so getContext() returns null only to code that runs earlier. The flags
 * live only in memory and are lost with the process.
 */
package pl.melterel.template;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CustomApplication extends Application {
    private static final String TAG = "CustomApplication";

    private static Context context;
    private static boolean dataLoaded;
    private static boolean terminating;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isDataLoaded() {
        return dataLoaded;
    }

    public static void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    public static boolean isTerminating() {
        return terminating;
    }

    public static void setTerminating(boolean value) {
        terminating = value;
    }

    public static void restart() {
        // Restarts without a notification: a null text and an id of 0.
        restart(null, 0);
    }

    /**
     * Clears the app and then starts MainActivity in a new task, with the extras Checker.startApp
     * passes.
     */
    public static void restart(final String notificationText, final int notificationId) {
        Log.d(TAG, "restart()");
        Utils.clearApplicationAsync(new TaskListener() {
            @Override
            public void onFinished() {
                Intent mainIntent = new Intent();
                mainIntent.setClass(context, MainActivity.class);
                mainIntent.putExtra("notification_text", notificationText);
                mainIntent.putExtra("notification_id", notificationId);
                // Needed because the launch comes from the application context rather than from an
                // activity.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
        });
    }
}
