/*
 * Drives the reader through the issue list. The tests download and read a free issue's PDF using
 * taps, drags, the scrubber, back navigation and a pinch zoom. They also search its pages, cancel
 * a queued download, and update and delete an owned issue, plus one check of CustomScrollView's
 * scroll limit. Gestures are built as MotionEvents and sent to the activity, and pages are judged
 * by counting dark pixels in drawn views. AsyncTaskQueue instances are held with a latch to make
 * later tasks wait.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Download, read, search, cancel, update and delete a PDF issue. */
public class PdfIssueTest extends AppHarness {
    /**
     * FREE downloads without logging in. SOLD is downloaded only after the login in
     * updateAndDeleteIssue.
     */
    private static final String FREE = "mag-2026-04";
    private static final String SOLD = "mag-2026-01";

    @Test
    public void downloadAndReadPdf() throws Exception {
        IssueListActivity list = start(PHONE, "Skip");
        View decor = list.getWindow().getDecorView();
        IssueManager im = ProdManager.getInstance().findIssueByGuid(FREE);
        List<String> progress = new ArrayList<>();
        im.addListener(new IssueListDataListener() {
            @Override
            public void onStatusChanged() {
            }

            @Override
            public void onProgressChanged() {
                // Records each progress callback as phase and value, for example "Preparing 33".
                progress.add(im.getPhase() + " " + im.getProgress());
            }
        });
        click(decor, "Download PDF");
        runUntil(() -> findByText(decor, "Read PDF") != null);
        // containsAll checks only that these values appear, in any order, with other updates
        // allowed in between.
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList(
                "Downloading 100", "Preparing 33", "Preparing 66", "Preparing 100")));
        assertNull(latestDialog());

        click(decor, "Read PDF");
        PdfViewActivity pdf = open(list, PdfViewActivity.class);
        SeekBar seek = pdf.findViewById(R.id.seekScrub);
        View slide = pdf.findViewById(R.id.slidePdf);
        // Waits until the page has more than 50 pixels darker than 150, meaning its text has been
        // drawn.
        runUntil(() -> ink(draw(slide), 150) > 50);
        // A maximum of 2 means three pages, 0 to 2.
        assertEquals(2, seek.getMax());
        assertEquals(0, seek.getProgress());
        int w = slide.getWidth(), h = slide.getHeight();

        // A tap near the right edge turns forward one page. A tap in the middle brings up the
        // scrubber bar, which appears only after a delay.
        tap(pdf, w - 10, h / 2);
        turned(seek, 1);
        tap(pdf, w / 2, h / 2);
        assertFalse(pdf.findViewById(R.id.cardScrubBottom).isShown());
        runUntil(() -> pdf.findViewById(R.id.cardScrubBottom).isShown());
        // The next button moves forward from page 1 to page 2.
        pdf.findViewById(R.id.btnScrubNext).performClick();
        turned(seek, 2);

        // Dragging the scrubber to its start shows page 1's number and thumbnail, then that page.
        int[] at = new int[2];
        seek.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Pressing one pixel inside the seek bar's left end, halfway down, selects page 0, which
        // is labelled 1.
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + seek.getHeight() / 2, 0));
        TextView title = pdf.findViewById(R.id.labScrubTitle);
        ImageView thumb = pdf.findViewById(R.id.imgScrubPrev);
        runUntil(() -> title.isShown());
        assertEquals("1", title.getText().toString());
        // The thumbnail is checked with a looser darkness limit of 600 than the full page's 150.
        assertTrue(ink(((BitmapDrawable) thumb.getDrawable()).getBitmap(), 600) > 20);
        // Lifting the finger hides the label and shows the chosen page.
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 1, at[1] + seek.getHeight() / 2, 0));
        runUntil(() -> !title.isShown());
        turned(seek, 0);

        // Dragging left by half the width from three quarters across turns forward. The tap near
        // the left edge then turns back.
        drag(pdf, w * 3 / 4, h / 2, -w / 2);
        turned(seek, 1);
        tap(pdf, 10, h / 2);
        turned(seek, 0);

        // Back retraces the pages visited: 0, 2, 0, 1, 0 -> 1, 0, 2.
        for (int expected : new int[] {1, 0, 2}) {
            pdf.onBackPressed();
            turned(seek, expected);
        }
        // The Home menu item closes the reader and returns to the list.
        shadowOf(pdf).clickMenuItem(R.id.menuPdfHome);
        runUntil(pdf::isFinishing);

        // The last page is remembered; a pinch zooms it so a drag pans instead of turning pages.
        click(decor, "Read PDF");
        PdfViewActivity again = open(list, PdfViewActivity.class);
        SeekBar seek2 = again.findViewById(R.id.seekScrub);
        View slide2 = again.findViewById(R.id.slidePdf);
        runUntil(() -> ink(draw(slide2), 150) > 50);
        // The reader reopens on page 2, the last page shown.
        assertEquals(2, seek2.getProgress());
        Bitmap plain = draw(slide2);
        pinch(again, w / 4, h / 16);
        run(300);
        // The zoomed render covers at least twice as many dark pixels as the plain one.
        assertTrue(ink(draw(slide2), 150) > ink(plain, 150) * 2);
        // A second pan while the first one's sharp render runs (held at the pixel buffer); the
        // render the second pan asks for waits behind a busy task until after the double tap.
        CountDownLatch busy = new CountDownLatch(1);
        synchronized (Array.class) {
            drag(again, w / 4, h / 2, w / 2);
            run(1000);
            // While zoomed, the drag pans, so the page stays 2.
            assertEquals(2, seek2.getProgress());
            drag(again, w / 4, h / 2, w / 2);
            run(1000);
            // Called inside the synchronized block, so the busy task is queued before the lock is
            // released.
            hold(AsyncTaskQueue.getPdfRenderInstance(), busy, true);
        }
        run(300);
        // A double tap takes the zoom back, and no sharp render of the pans shows after it; the
        // same drag then turns the page.
        long d = SystemClock.uptimeMillis();
        // Four events, alternately down and up 60 ms apart at the centre, make a double tap.
        for (int i = 0; i < 4; i++)
            again.dispatchTouchEvent(MotionEvent.obtain(d, d + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, w / 2, h / 2, 0));
        run(300);
        busy.countDown();
        run(300);
        // Equal to the plain render only if the zoom is fully undone and no delayed render of the
        // pans was drawn.
        assertTrue(draw(slide2).sameAs(plain));
        drag(again, w / 4, h / 2, w / 2);
        // Once unzoomed, the rightward drag turns back from page 2 to page 1.
        turned(seek2, 1);
    }

    @Test
    public void searchPdfPages() throws Exception {
        IssueListActivity list = start(TABLET, "Skip");
        View decor = list.getWindow().getDecorView();
        click(decor, "Download PDF");
        runUntil(() -> findByText(decor, "Read PDF") != null);
        click(decor, "Read PDF");
        PdfViewActivity pdf = open(list, PdfViewActivity.class);
        shadowOf(pdf).clickMenuItem(R.id.menuPdfSearch);
        SearchViewActivity search = open(pdf, SearchViewActivity.class);
        EditText ed = search.findViewById(R.id.edSearch);
        RecyclerView rec = search.findViewById(R.id.recSearch);

        // An empty query must neither create a result adapter nor show a dialog.
        ed.setText("");
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run(300);
        assertNull(rec.getAdapter());
        assertNull(latestDialog());
        ed.setText("zebra");
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for the adapter and for any dialog to close before counting results.
        runUntil(() -> rec.getAdapter() != null && latestDialog() == null);
        assertEquals(0, rec.getAdapter().getItemCount());

        ed.setText("every");
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> rec.getAdapter().getItemCount() == 2 && latestDialog() == null);
        run(300);
        // Hits are shown as page numbers from 1: 2 and 3 are pages 1 and 2.
        assertEquals("2 | 3", texts(rec));
        for (int i = 0; i < 2; i++) {
            ImageView img = rec.getChildAt(i).findViewById(R.id.imgFound);
            runUntil(() -> img.getDrawable() != null);
            assertTrue(ink(((BitmapDrawable) img.getDrawable()).getBitmap(), 600) > 20);
        }
        parentOf(findByText(rec, "3"), FoundItemView.class).performClick();
        Intent hit = shadowOf(search).peekNextStartedActivity();
        // indexes holds the found pages; pdfShowIndex 1 is the position within that list, so page
        // 3 is the second entry of [1, 2].
        assertEquals(Arrays.asList(1, 2), hit.getIntegerArrayListExtra("indexes"));
        assertEquals(1, hit.getIntExtra("pdfShowIndex", -1));
        PdfViewActivity reader = open(search, PdfViewActivity.class);
        SeekBar seek = reader.findViewById(R.id.seekScrub);
        runUntil(() -> ink(draw(reader.findViewById(R.id.slidePdf)), 150) > 50);
        // The reader opened from search holds only the two found pages, so its maximum is 1 and it
        // starts at position 1.
        assertEquals(1, seek.getMax());
        assertEquals(1, seek.getProgress());
    }

    @Test
    public void cancelDownload() throws Exception {
        IssueListActivity list = start(TABLET, "Skip");
        Dialog dlg = issueDialog(list, "Spring by the Sea");
        View dv = dlg.getWindow().getDecorView();
        // Another download holds the load queue, so this one waits and can be cancelled.
        CountDownLatch busy = new CountDownLatch(1);
        // A task that waits on busy occupies the load queue, so the download queues behind it.
        hold(AsyncTaskQueue.getLoadInstance(), busy, false);
        click(dv, "Download PDF");
        runUntil(() -> findByText(dv, "Cancel") != null);
        assertTrue(texts(dv).contains("Downloading"));
        click(dv, "Cancel");
        runUntil(() -> findByText(dv, "Download PDF") != null);
        // Releases the queue after the cancel, so the test can check that the cancelled download
        // never runs.
        busy.countDown();
        run(1000);
        assertEquals(dlg, latestDialog());
        assertTrue(texts(dv).contains("Download ePub | Download PDF"));
        // Neither a finished nor a partial PDF is left in the issue folder.
        assertFalse(new File(ProdManager.getInstance().findIssueByGuid(FREE).getIssueDir(), "content.pdf").exists());
    }

    @Test
    public void updateAndDeleteIssue() throws Exception {
        IssueListActivity list = start(PHONE, "Log in");
        Dialog auth = latestDialog();
        ((EditText) auth.findViewById(R.id.edAuthUser)).setText("reader@publisher.example");
        ((EditText) auth.findViewById(R.id.edAuthPass)).setText("secret");
        auth.findViewById(R.id.btnAuthLogin).performClick();
        // Waits until the login dialog is closed and no other dialog is up.
        runUntil(() -> !auth.isShowing() && latestDialog() == null);

        Dialog dlg = issueDialog(list, "New Year at the Port");
        View dv = dlg.getWindow().getDecorView();
        click(dv, "Download");
        runUntil(() -> findByText(dv, "Read") != null);
        // After the download the issue dialog offers Read and Delete.
        assertEquals("Read | Delete", buttons(dv));
        click(dv, "Close");

        // The server dates the issue anew at each download, so the refreshed list offers an update.
        // Pull to refresh: the test plays the spinner's part, which calls the list's listener.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swrIssue);
        // mListener is SwipeRefreshLayout's private refresh listener. Calling it after
        // setRefreshing(true) does what a pull would do.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // The list ends the refresh once the new answer is read.
        runUntil(() -> !swipe.isRefreshing());
        Dialog dlg2 = issueDialog(list, "New Year at the Port");
        View dv2 = dlg2.getWindow().getDecorView();
        assertEquals("Read | Update | Delete", buttons(dv2));
        click(dv2, "Update");
        answer("A new version of New Year at the Port is available. Update it?", "Yes");
        runUntil(() -> "Read | Delete".equals(buttons(dv2)));
        assertNull(latestDialog());
        IssueManager im = ProdManager.getInstance().findIssueByGuid(SOLD);
        // After the update, the local modification date matches the server's.
        assertEquals(im.pdfFormat.serverModDate, im.pdfFormat.modDate);

        File pdf = new File(im.getIssueDir(), "content.pdf");
        assertTrue(pdf.exists());
        click(dv2, "Delete");
        // No keeps the issue and its buttons unchanged.
        answer("Delete the issue New Year at the Port?", "No");
        run(500);
        assertEquals("Read | Delete", buttons(dv2));
        click(dv2, "Delete");
        answer("Delete the issue New Year at the Port?", "Yes");
        runUntil(() -> "Download".equals(buttons(dv2)));
        assertFalse(pdf.exists());
        // The page preview folder remains but is emptied.
        assertEquals(0, im.pdfFormat.getPagePrevDir().list().length);
    }

    /** The pages' scroller: content placed away from the origin scrolls to its far end. */
    @Test
    public void scrollerCountsSpaceBeforeFirstChild() {
        CustomScrollView scr = new CustomScrollView(RuntimeEnvironment.getApplication());
        scr.enableScrolling(true, false);
        scr.setSize(100, 100);
        scr.addChild(new View(RuntimeEnvironment.getApplication()), 200, 100, 100, 0);
        // The request for 1000 is clamped to 200, a limit that includes the space before the
        // child.
        scr.myScrollTo(1000, 0);
        assertEquals(200, scr.getScrollX());
    }

    /** Waits for the page; the reader then saves it and only after that adds it to its history. */
    private static void turned(SeekBar seek, int page) throws InterruptedException {
        // The extra run lets the reader save the page and add it to its history before the next
        // gesture.
        runUntil(() -> seek.getProgress() == page);
        run(300);
    }

    /** Starts the app and answers the first start's login prompt. */
    private IssueListActivity start(String qualifiers, String answer) throws Exception {
        IssueListActivity list = startApp(qualifiers);
        // The first start asks about an account; the answer is either Skip or Log in.
        answer("Do you have an account? Log in to read the issues you own.", answer);
        run(300);
        return list;
    }

    private static void answer(String question, String button) {
        Dialog dlg = latestDialog();
        assertNotNull(question, dlg);
        View dv = dlg.getWindow().getDecorView();
        assertTrue(texts(dv), texts(dv).contains(question));
        // The message view must be fully visible, not cut off, before the button is pressed.
        assertWhole(dv.findViewById(R.id.labUiAlertMessage));
        click(dv, button);
    }

    private static Dialog issueDialog(IssueListActivity list, String name) throws Exception {
        // The cover belongs to the list item that holds the issue's name.
        View item = parentOf(findByText(list.getWindow().getDecorView(), name), IssueListBaseItem.class);
        item.findViewById(R.id.imgUiIssueCover).performClick();
        run(300);
        Dialog dlg = latestDialog();
        assertTrue(dlg instanceof IssueDialog);
        return dlg;
    }

    private static String buttons(View v) {
        // Gives the texts of the dialog's button row joined with " | ", for example "Read |
        // Delete".
        return texts(v.findViewById(R.id.layUiIssueButtons));
    }

    private static View parentOf(View v, Class<?> type) {
        // Starts from the parent, so v itself is never returned.
        ViewParent p = v.getParent();
        while (!type.isInstance(p))
            p = p.getParent();
        return (View) p;
    }

    private <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        // Waits until the activity has asked to start another, then follows that intent.
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, type);
    }

    private static Bitmap draw(View v) {
        // The bitmap takes the view's current size, so the view must already be laid out.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /** Opaque pixels darker than {@code below} (sum of r, g, b): text on a page, not its grey surround. */
    private static int ink(Bitmap bmp, int below) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                // Alpha above 200 skips transparent pixels. Black sums to 0 and white to 765, so a
                // limit of 150 keeps pixels averaging under 50 per channel.
                if (Color.alpha(c) > 200 && Color.red(c) + Color.green(c) + Color.blue(c) < below)
                    n++;
            }
        return n;
    }

    private static void tap(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms later at the same point, which makes a tap rather than a drag.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void drag(Activity a, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves 10 ms apart, each one sixth further along dx, so the movement is seen as a
        // drag.
        for (int i = 1; i <= 6; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 6, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Two fingers spread apart around (x, y). */
    private static void pinch(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 50, y, 0));
        // Sets pointer index 1 into the action, marking the second finger as the one going down or
        // up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        a.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 50));
        // The half-distance grows from 50 by 15 per step, reaching 200 after ten moves.
        for (int i = 1; i <= 10; i++)
            a.dispatchTouchEvent(fingers(t, 10 + 10 * i, MotionEvent.ACTION_MOVE, x, y, 50 + 15 * i));
        a.dispatchTouchEvent(fingers(t, 130, MotionEvent.ACTION_POINTER_UP | second, x, y, 200));
        // The first finger lifts last, at the spread position x - 200.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    private static MotionEvent fingers(long t, long dt, int action, float x, float y, float half) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        // Pointer 0 sits at x - half and pointer 1 at x + half, both at the same y.
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = i == 0 ? x - half : x + half;
            pc[i].y = y;
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // Two pointers from a touchscreen, with no meta state or button state.
        return MotionEvent.obtain(t, t + dt, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
