/*
 * Drives the push paths through Robolectric. push() starts FCMListenerService with an alert extra,
 * checks the one notification it posts, and returns the last intent saved in that notification's
 * content PendingIntent. The tests then open IssueListActivity with that intent.
 * pushMessageShownOnce checks that the alert appears once and not again after recreation.
 * pushOpensStoppedApp clears AppConfig.appName so the list gives way to a restart through
 * MainActivity. tokenRefresh starts FCMInstanceIDListenerService in three app states and reads the
 * registrationId and registrationIdSent preferences.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages and the push token. */
public class PushTest extends AppHarness {
    /**
     * Both the default preferences and the shadow's queue of started activities are read through
     * this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessageShownOnce() throws Exception {
        startApp(PHONE);
        // The first start shows a login prompt; skipping it first means the dialog checked below
        // is the push alert and not that prompt.
        click(latestDialog(), "Skip");

        // push() asserts that exactly one notification exists, so each test delivers a single
        // message.
        Intent open = push("The May issue is out");
        ActivityController<IssueListActivity> shown = Robolectric.buildActivity(IssueListActivity.class, open).setup();
        run(300);
        // The alert's texts in screen order (title, message, button), joined by " | ".
        assertEquals("Information | The May issue is out | OK", texts(latestDialog().getWindow().getDecorView()));
        click(latestDialog(), "OK");

        // Recreated with the same intent (e.g. turned): not shown again.
        shown.recreate();
        // The recreated activity gets the same intent, so a null dialog shows that the alert
        // follows the first handling of the intent, not each creation.
        run(300);
        assertNull(latestDialog());
    }

    @Test
    public void pushOpensStoppedApp() throws Exception {
        // The udid is put in place as an earlier run would leave it, before the restart below
        // reads preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("udid", udid).commit();
        setStatic(AppConfig.class, "appName", null); // a process started for the service alone
        Intent open = push("Winter Kitchen is free this week");

        // Nothing loaded: the list closes and the app starts again through MainActivity with the text.
        IssueListActivity first = Robolectric.buildActivity(IssueListActivity.class, open).create().get();
        // Only create() runs: the activity finishes inside onCreate, so it is never started or
        // resumed.
        assertTrue(first.isFinishing());
        // peek leaves the intent queued until the next line takes it with getNextStartedActivity.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // MainActivity is set up from the restart intent, so the alert text travels with it into
        // the list that startList brings up.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        runUntil(() -> main.get().isFinishing());
        startList(main);
        assertEquals("Information | Winter Kitchen is free this week | OK",
                texts(latestDialog().getWindow().getDecorView()));
    }

    @Test
    public void tokenRefresh() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The token the listener service is expected to copy into the preferences.
        String token = FirebaseInstanceId.getInstance().getToken();

        // In a process started for the service alone: the token is stored.
        Robolectric.buildService(FCMInstanceIDListenerService.class).create().startCommand(0, 1);
        // startCommand(0, 1) passes flags 0 and start id 1; the token must already be stored when
        // it returns.
        assertEquals(token, prefs.getString("registrationId", null));

        // During the start, before the connect answer: registered once connected.
        RuntimeEnvironment.setQualifiers(PHONE);
        prefs.edit().putString("udid", udid).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // Only create() runs, so the service below runs while MainActivity is still mid-start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).create();
        Robolectric.buildService(FCMInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(token, prefs.getString("registrationId", null));
        // The default true makes this fail if the key is missing: the flag must be stored as false
        // until the connection answers.
        assertFalse(prefs.getBoolean("registrationIdSent", true));
        main.start().postCreate(null).resume().visible();
        runUntil(() -> main.get().isFinishing());
        startList(main);
        // The default false makes this fail unless the flag was written as true once the start
        // completed.
        assertTrue(prefs.getBoolean("registrationIdSent", false));

        // Connected: registered at once.
        Robolectric.buildService(FCMInstanceIDListenerService.class).create().startCommand(0, 1);
        // A new token resets the flag to false; runUntil then waits for the send to set it true.
        assertFalse(prefs.getBoolean("registrationIdSent", true));
        runUntil(() -> prefs.getBoolean("registrationIdSent", false));
    }

    /** Delivers a push message and returns the intent of the notification it posts. */
    private Intent push(String alert) {
        Intent msg = new Intent(app, FCMListenerService.class).putExtra("alert", alert);
        Robolectric.buildService(FCMListenerService.class, msg).create().startCommand(0, 1);
        Notification n = notification();
        assertEquals(alert, shadowOf(n).getContentText());
        assertEquals("Magazine", shadowOf(n).getContentTitle());
        // The content PendingIntent may hold several intents; only the last one, the screen that
        // opens, is checked and returned.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(IssueListActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    private Notification notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // A second push in the same test would fail this count.
        assertEquals(1, all.size());
        return all.get(0);
    }
}
