package pl.melterel.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's Robolectric tests and of the start runner: starts the app from its launcher
 * against the server stand-in (run.sh starts it) and runs the main looper while the app's
 * background tasks work on their real threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    protected static final String PHONE = "w411dp-h891dp-port";
    protected static final String TABLET = "w1280dp-h800dp-xlarge-land";
    protected static final long TIMEOUT_MS = 120000;

    private static final ProxySelector ONLINE = ProxySelector.getDefault();

    /** The udid this test's app sends; the server keeps what each udid owns. */
    protected String udid = "test-" + UUID.randomUUID();

    /**
     * Robolectric keeps static fields between tests: the app's singletons are cleared the way the
     * app clears itself, and Utils' screen facts are measured again.
     */
    @After
    public void clearApp() throws Exception {
        offline(false);
        final boolean[] done = {false};
        Utils.clearApplicationAsync(new TaskListener() {
            @Override
            public void onFinished() {
                done[0] = true;
            }
        });
        runUntil(() -> done[0]);
        setStatic(Utils.class, "isInitialized", false);
        setStatic(Utils.class, "diagonalSize", 0.0);
        setStatic(Utils.Busy.class, "dlg", null);
        CustomApplication.setDataLoaded(false);
        CustomApplication.setTerminating(false);
    }

    /** Network down: every socket goes through a proxy nobody listens on. */
    protected static void offline(boolean on) throws IOException {
        if (!on) {
            ProxySelector.setDefault(ONLINE);
            return;
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final Proxy dead = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(dead);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** Launches MainActivity as the launcher does and returns the IssueListActivity it starts. */
    protected IssueListActivity startApp(String qualifiers) throws Exception {
        return startList(launch(qualifiers));
    }

    protected ActivityController<MainActivity> launch(String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("udid", udid).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        runUntil(() -> main.get().isFinishing() || (!ProdManager.getInstance().isFullLoading()
                && ShadowDialog.getLatestDialog() != null));
        return main;
    }

    protected IssueListActivity startList(ActivityController<MainActivity> main) throws Exception {
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next == null) {
            Dialog dlg = ShadowDialog.getLatestDialog();
            throw new AssertionError("IssueListActivity not started"
                    + (dlg != null ? "; dialog: " + texts(dlg.getWindow().getDecorView()) : ""));
        }
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class, next).setup().get();
        run(500);
        return list;
    }

    /** Builds and resumes the activity that {@code from} started last. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError(type.getSimpleName() + " not started: " + next);
        T activity = Robolectric.buildActivity(type, next).setup().get();
        run(300);
        return activity;
    }

    /** Runs the main looper for a while; AsyncTasks run on real threads meanwhile. */
    protected static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            run(40);
        }
    }

    /** Adds a task that keeps one of the queue's slots busy until the latch is counted down. */
    protected static void hold(AsyncTaskQueue queue, CountDownLatch busy, boolean first) {
        queue.addTask(new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... args) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }, first);
    }

    protected static Dialog latestDialog() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return dlg != null && dlg.isShowing() ? dlg : null;
    }

    /** The shown, non-empty texts of a view tree, in tree order, joined with " | ". */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || !v.isShown())
            return;
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t != null && t.toString().trim().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(t.toString().trim().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Fails when a text view is shorter than its lines, so that some of them do not show. */
    protected static void assertWhole(TextView t) {
        int needed = t.getLayout().getHeight() + t.getTotalPaddingTop() + t.getTotalPaddingBottom();
        if (t.getHeight() < needed)
            throw new AssertionError("\"" + t.getText() + "\" is " + t.getHeight() + " px high, needs " + needed);
    }

    /** The first shown view in the tree whose text is {@code text}. */
    protected static View findByText(View v, String text) {
        if (v == null || !v.isShown())
            return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the shown view with this text, as a user taps it. */
    protected static void click(View root, String text) {
        View v = findByText(root, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Dialog dlg, String text) {
        click(dlg.getWindow().getDecorView(), text);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
