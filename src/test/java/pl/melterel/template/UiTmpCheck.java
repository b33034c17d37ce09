package pl.melterel.template;

import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiTmpCheck {
    @Test
    public void check() throws Exception {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port");
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (!main.isFinishing() && System.currentTimeMillis() < end) run(50);
        Intent next = shadowOf(main).getNextStartedActivity();
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class, next).setup().get();
        for (int i = 0; i < 40; i++) run(50);
        Dialog first = ShadowDialog.getLatestDialog();
        if (first != null) first.dismiss();
        String guid = ProdManager.getInstance().getIssueList().get(0).guid;
        list.onCoverClick(guid);
        run(200);
        Dialog dlg = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + dlg.getClass().getSimpleName() + ": " + texts(dlg.getWindow().getDecorView()));
        Button pdf = find(dlg.getWindow().getDecorView(), "Download PDF");
        pdf.performClick();
        for (int i = 0; i < 60; i++) {
            run(50);
            if (i % 20 == 0) System.out.println("DLG: " + texts(dlg.getWindow().getDecorView()));
        }
        System.out.println("ALERT: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())); System.out.println("LAST: " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " showing " + dlg.isShowing() + " started " + shadowOf(list).peekNextStartedActivity());
    }
    static Button find(View v, String t) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(t)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { Button b = find(((ViewGroup) v).getChildAt(i), t); if (b != null) return b; }
        return null;
    }
    static void run(long ms) throws InterruptedException { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(ms); }
    static String texts(View v) { StringBuilder sb = new StringBuilder(); collect(v, sb); return sb.toString(); }
    static void collect(View v, StringBuilder sb) {
        if (v == null || !v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof android.widget.ProgressBar) sb.append(" [").append(((android.widget.ProgressBar) v).getProgress()).append("%]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
