/*
 * Runs the app's full start-up load from saved answers, with a push token issued before the
 * connect answer is used, and checks how the registration step reports to the whole load. When the
 * saved connect answer carries a <nut> address, the load ends with the connect error dialog and no
 * issue list. When it carries none, the step is skipped and the list loads. Both tests go through
 * startWithPendingToken.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.PreferenceManager;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The full load's steps hand their callbacks on to the listener of the whole load. */
public class LoadSequenceTest extends AppHarness {

    /**
     * Switches offline mode back off after every test, since startWithPendingToken turns it on.
     */
    @After
    public void online() throws IOException {
        offline(false);
    }

    @Test
    public void registrationErrorEndsFullLoad() throws Exception {
        // Offline with a saved connect answer and list the load would finish; a push token that
        // came before the connect answer is sent in the registration step, which fails.
        startWithPendingToken("<nut>" + ParsersTest.API + "/Notify</nut>");
        // Waits for both the end of the full load and a dialog, so the assertions see the final
        // state and not a moment mid-load.
        runUntil(() -> !ProdManager.getInstance().isFullLoading() && latestDialog() != null);

        assertEquals("Error | " + ParsersTest.str(R.string.error_connect) + " | OK",
                texts(latestDialog().getWindow().getDecorView()));
        assertNull("the load stopped before the issue list", ProdManager.getInstance().getIssueList());
    }

    @Test
    public void noRegistrationUrlSkipsStep() throws Exception {
        startWithPendingToken("");
        runUntil(() -> ProdManager.getInstance().getIssueList() != null);
        assertEquals("Alpha", ProdManager.getInstance().getIssueList().get(0).issName);
    }

    /**
     * The nut text is spliced inside the saved connect answer. An empty string leaves out the tag,
     * and noRegistrationUrlSkipsStep relies on that.
     */
    private void startWithPendingToken(String nut) throws Exception {
        ParsersTest.put("backupConnect.xml", "<connect><lg>1</lg><i>OK</i>" + nut + "</connect>");
        ParsersTest.put("issueList.xml", "<issues>"
                + ParsersTest.issue("a-1", "2026-06-01", "June 2026", "Alpha", 1, "<pd/>") + "</issues>");
        offline(true);
        RuntimeEnvironment.setQualifiers(PHONE);
        // commit() writes synchronously, so the udid is stored before MainActivity is built below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("udid", udid).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        // The token service is started after the activity's create() but before start() and
        // resume(), so its token already exists when the activity's load runs.
        Robolectric.buildService(FCMInstanceIDListenerService.class).create().startCommand(0, 1);
        main.start().postCreate(null).resume().visible();
    }
}
