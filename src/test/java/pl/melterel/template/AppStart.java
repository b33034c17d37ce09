package pl.melterel.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Start runner for `run.sh start [--tablet]`, not a test: starts the app from its launcher
 * against the server stand-in, prints the issue list and writes target/screenshot-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final long TIMEOUT_MS = 180000;

    @Test
    public void start() throws Exception {
        boolean tablet = Boolean.getBoolean("tablet");
        // Utils.isTablet: diagonal > 6.6 inches. 411x891 dp is 6.1", 1280x800 dp is 9.4".
        RuntimeEnvironment.setQualifiers(tablet ? "w1280dp-h800dp-xlarge-land" : "w411dp-h891dp-port");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!main.get().isFinishing() && System.currentTimeMillis() < end) {
            if (!ProdManager.getInstance().isFullLoading() && ShadowDialog.getLatestDialog() != null)
                break;
            run(50);
        }
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next == null) {
            Dialog dlg = ShadowDialog.getLatestDialog();
            throw new AssertionError("IssueListActivity not started; "
                    + (dlg != null ? "dialog: " + texts(dlg.getWindow().getDecorView()) : "full load still running"));
        }

        Activity list = Robolectric.buildActivity(IssueListActivity.class, next).setup().get();
        for (int i = 0; i < 40; i++)
            run(50);

        View decor = list.getWindow().getDecorView();
        Toolbar toolbar = list.findViewById(R.id.toolbarIssue);
        System.out.println("== " + (tablet ? "Tablet" : "Phone") + ": " + list.getClass().getSimpleName());
        System.out.println("Toolbar: " + texts(toolbar));
        System.out.println("Issues from the server: " + ProdManager.getInstance().getIssueListProviders().size());
        for (RecyclerView rec : recyclerViews(decor)) {
            for (int i = 0; i < rec.getAdapter().getItemCount(); i++) {
                rec.scrollToPosition(i);
                run(100);
                RecyclerView.ViewHolder holder = rec.findViewHolderForAdapterPosition(i);
                System.out.println("  " + (holder != null ? texts(holder.itemView) : "?"));
            }
            rec.scrollToPosition(0);
            run(200);
        }
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing())
            System.out.println("Dialog: " + texts(dlg.getWindow().getDecorView()));

        String file = "target/screenshot-" + (tablet ? "tablet" : "phone") + ".png";
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /** Runs the main looper for a while; AsyncTasks run on real threads meanwhile. */
    private static void run(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    private static List<RecyclerView> recyclerViews(View v) {
        List<RecyclerView> found = new ArrayList<>();
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return found;
        if (v instanceof RecyclerView)
            found.add((RecyclerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(recyclerViews(((ViewGroup) v).getChildAt(i)));
        return found;
    }

    /** The shown, non-empty texts of a view tree, in tree order. */
    private static String texts(View v) {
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
}
