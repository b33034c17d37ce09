/*
 * Starts the app on a phone screen, or on a tablet screen when the tablet property is set. It then
 * prints the toolbar, the number of issues, the text of every item in each visible RecyclerView,
 * and any dialog still shown. Finally it draws the window into an ARGB bitmap and saves it as a
 * PNG under target.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Start runner for `run.sh start [--tablet]`, not a test: starts the app from its launcher
 * against the server stand-in, prints the issue list and writes target/screenshot-*.png.
 */
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the JVM system property tablet; it is false when the property
        // is missing or anything but true, ignoring case.
        boolean tablet = Boolean.getBoolean("tablet");
        // Utils.isTablet: diagonal > 6.6 inches. 411x891 dp is 6.1", 1280x800 dp is 9.4".
        IssueListActivity list = startApp(tablet ? TABLET : PHONE);
        // Gives the list's background loading time to fill in before anything is read.
        run(1500);

        View decor = list.getWindow().getDecorView();
        Toolbar toolbar = list.findViewById(R.id.toolbarIssue);
        System.out.println("== " + (tablet ? "Tablet" : "Phone") + ": " + list.getClass().getSimpleName());
        System.out.println("Toolbar: " + texts(toolbar));
        System.out.println("Issues from the server: " + ProdManager.getInstance().getIssueListProviders().size());
        for (RecyclerView rec : recyclerViews(decor)) {
            for (int i = 0; i < rec.getAdapter().getItemCount(); i++) {
                // Scrolling first makes the RecyclerView bind a holder for position i; off-screen
                // positions would otherwise have none and print a question mark.
                rec.scrollToPosition(i);
                run(100);
                RecyclerView.ViewHolder holder = rec.findViewHolderForAdapterPosition(i);
                System.out.println("  " + (holder != null ? texts(holder.itemView) : "?"));
            }
            rec.scrollToPosition(0);
            run(200);
        }
        Dialog dlg = latestDialog();
        if (dlg != null)
            System.out.println("Dialog: " + texts(dlg.getWindow().getDecorView()));

        String file = "target/screenshot-" + (tablet ? "tablet" : "phone") + ".png";
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    private static List<RecyclerView> recyclerViews(View v) {
        List<RecyclerView> found = new ArrayList<>();
        // Hidden or fully off-screen subtrees are skipped, so only visible lists are printed, and
        // a RecyclerView's own children are not searched.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return found;
        if (v instanceof RecyclerView)
            found.add((RecyclerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(recyclerViews(((ViewGroup) v).getChildAt(i)));
        return found;
    }
}
