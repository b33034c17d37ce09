/*
 * Drives the app end to end through the free ePub issue. It downloads the issue from the list,
 * answering each page that the render WebView loads by hand. It then reads the issue with swipes,
 * taps, the scrubber, font menu items, links and back presses, and searches it. The SizedWebView
 * shadow gives WebViews a real frame, so widths and touch coordinates work. Each test starts the
 * app and dismisses the latest dialog with Skip; AppHarness clears the app's singletons
 * afterwards.
 */
package pl.melterel.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Download and read the free ePub issue, search in it. */
@Config(shadows = EPubIssueTest.SizedWebView.class)
public class EPubIssueTest extends AppHarness {
    /**
     * Set by downloadEPub or the thumbnail test, and used by openReader.
     */
    private IssueListActivity list;
    /**
     * The free issue's manager, looked up by guid once the list has started.
     */
    private IssueManager im;

    /** The engine gives a WebView its frame; Robolectric's has no engine: it takes it as any view. */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        /**
         * The WebView that this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View.setFrame through the reflector, past the shadow, so the WebView takes its
            // layout bounds like any other view.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Test
    public void downloadAndReadEPub() throws Exception {
        // Downloads on a phone screen, then checks the articles' files and titles before opening
        // the reader.
        downloadEPub(PHONE);
        assertTrue(FilesDatabase.getInstance().hasArts(im));
        assertTrue(im.hasCover);
        List<String> titles = new ArrayList<>();
        for (ArtData art : im.ePubFormat.getArtList()) {
            titles.add(art.getTitle());
            assertTrue(art.getPath(), new File(art.getPath()).isFile());
        }
        // Three articles in issue order; each path must point to an existing file.
        assertEquals(List.of("Cover", "In the harbour", "The lighthouse keeper"), titles);

        ArtViewActivity art = openReader();
        Toolbar toolbar = art.findViewById(R.id.toolbarArt);
        assertEquals("April 2026", toolbar.getTitle().toString());
        WebView page = page(art);
        // Articles load from their file URLs with the app=1 query appended.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cover.html?app=1"));

        // paging: a swipe to the left, then the scrubber dragged to its end shows the last thumbnail
        swipe(page, 0.8f, 0.2f);
        // lastIndex follows the article shown: a leftward swipe from 80% to 20% of the width moves
        // it from 0 to 1.
        runUntil(() -> im.ePubFormat.lastIndex == 1);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/harbour.html?app=1"));
        // A tap brings up the reader's bars; the scrubber bar must be laid out before its width is
        // used for the drag.
        tap(page);
        View bar = art.findViewById(R.id.cardScrubBottom);
        runUntil(() -> bar.isShown() && bar.getWidth() > 0);
        assertTrue(art.findViewById(R.id.cardArt).isShown());
        SeekBar seek = art.findViewById(R.id.seekScrub);
        long t = SystemClock.uptimeMillis();
        float y = seek.getHeight() / 2f;
        // Both touches share the down time t; the move comes 50 ms later at the last pixel, which
        // is the scrubber's end.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, y, t, t);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() - 1, y, t, t + 50);
        View title = art.findViewById(R.id.cardScrubTitlePanel);
        // While the thumb is held, a title panel previews the article under it, with its
        // thumbnail.
        runUntil(title::isShown);
        assertEquals("The lighthouse keeper", ((TextView) art.findViewById(R.id.labScrubTitle)).getText().toString());
        assertNotNull(((ImageView) art.findViewById(R.id.imgScrubPrev)).getDrawable());
        // Releasing the thumb at the end commits the jump to article 2 and hides the preview
        // panel.
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() - 1, y, t, t + 100);
        runUntil(() -> im.ePubFormat.lastIndex == 2);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/lighthouse.html?app=1"));
        assertFalse(title.isShown());

        // font: larger up to the largest, smaller, default; kept in AppPref
        for (int i = 0; i < 3; i++)
            shadowOf(art).clickMenuItem(R.id.menuArtFontInc);
        assertEquals(WebSettings.TextSize.LARGEST, page.getSettings().getTextSize());
        shadowOf(art).clickMenuItem(R.id.menuArtFontDec);
        assertEquals(3, AppPref.getInstance().getTextSize());
        // One decrement from 4 stores 3, shown as LARGER.
        assertEquals(WebSettings.TextSize.LARGER, page.getSettings().getTextSize());
        shadowOf(art).clickMenuItem(R.id.menuArtFontDefault);
        assertEquals(2, AppPref.getInstance().getTextSize());
        // Default goes back to 2; this last increment leaves 3 stored, which the reopened reader
        // checks later.
        shadowOf(art).clickMenuItem(R.id.menuArtFontInc);

        // links of the page, as the engine hands them on
        WebViewClient engine = shadowOf(page).getWebViewClient();
        // A file link to the second article is not overridden: the WebView loads it, and the
        // reader moves lastIndex and the scrubber to 1.
        assertFalse(engine.shouldOverrideUrlLoading(page, "file://" + im.ePubFormat.getArtList().get(1).getPath()));
        runUntil(() -> im.ePubFormat.lastIndex == 1);
        assertEquals(1, seek.getProgress());
        // Messages in the igz scheme come from the page; galleryopened frees rotation to any
        // sensor orientation.
        assertTrue(engine.shouldOverrideUrlLoading(page, "igz://galleryopened"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, art.getRequestedOrientation());
        // Back while the gallery is open asks the page's script to close it instead of leaving the
        // article.
        art.onBackPressed();
        assertEquals("javascript:REpub.closeGallery()", shadowOf(page).getLastLoadedUrl());
        // galleryclosed locks the screen back to sensor portrait.
        assertTrue(engine.shouldOverrideUrlLoading(page, "igz://galleryclosed"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, art.getRequestedOrientation());
        // An external link is passed to a viewing app as ACTION_VIEW; LoadExternal carries a
        // URL-encoded target, which is decoded with its letter case kept.
        assertTrue(engine.shouldOverrideUrlLoading(page, "https://app.publisher.example/external.html"));
        assertView(art, "https://app.publisher.example/external.html");
        assertTrue(engine.shouldOverrideUrlLoading(page, "igz://LoadExternal/https%3A%2F%2Fapp.publisher.example%2FExternal.html%3Fid%3DAB"));
        assertView(art, "https://app.publisher.example/External.html?id=AB");
        // a link no installed app can view: the reader stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, an intent that no activity resolves cannot start; the link is
        // still consumed and the reader stays open.
        assertTrue(engine.shouldOverrideUrlLoading(page, "geo:54.6,18.8"));
        assertTrue(engine.shouldOverrideUrlLoading(page, "igz://loadexternal/geo%3A54.6%2C18.8"));
        // Checking is turned off again, so later started intents are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // a linked PDF: downloaded with progress, then shown in the app; back returns to the article
        assertTrue(engine.shouldOverrideUrlLoading(page, "https://app.publisher.example/magazineServer/files/guide.pdf"));
        // The progress panel shows at once, its text starting with the panel title.
        View progress = art.findViewById(R.id.pdfProgressArt);
        assertTrue(texts(progress), progress.isShown() && texts(progress).startsWith("Downloading PDF"));
        View slide = art.findViewById(R.id.slideArt);
        // The slide view shows the PDF once the download ends, and the progress panel goes away.
        runUntil(slide::isShown);
        assertFalse(progress.isShown());
        // The scrubber now follows the slide view, with a max of 1, which gives two positions.
        assertEquals(1, seek.getMax());
        // Search leaves the menu while the PDF is shown; the menu changes later, so the test waits
        // for it.
        runUntil(() -> !toolbar.getMenu().findItem(R.id.menuArtSearch).isVisible());
        art.onBackPressed();
        // The first back closes the slide view and returns to the article underneath it.
        assertFalse(slide.isShown());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/harbour.html?app=1"));

        // back through the history: lighthouse, harbour, cover, then the reader closes
        art.onBackPressed();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/lighthouse.html?app=1"));
        art.onBackPressed();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/harbour.html?app=1"));
        art.onBackPressed();
        // Going back to the cover sets lastIndex to 0, which arrives later.
        runUntil(() -> im.ePubFormat.lastIndex == 0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cover.html?app=1"));
        art.onBackPressed();
        runUntil(art::isFinishing);
        // Closing the reader releases the issue, so ready drops to false.
        assertFalse(im.ePubFormat.ready);

        // opened again: the articles come from the ARTICLE table, the text size from AppPref
        art = openReader();
        // The new reader takes text size 3 from AppPref, shown as LARGER.
        assertEquals(WebSettings.TextSize.LARGER, page(art).getSettings().getTextSize());
        assertTrue(shadowOf(page(art)).getLastLoadedUrl().endsWith("/cover.html?app=1"));

        // the scrubber's Next, Next, Prev: the bar stays on the article shown
        seek = art.findViewById(R.id.seekScrub);
        View next = art.findViewById(R.id.btnScrubNext);
        next.performClick();
        assertEquals(1, seek.getProgress());
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(2, seek.getProgress());
        // At index 2, the last one, Next disables itself; Prev then loads the harbour article
        // again.
        assertFalse(next.isEnabled());
        art.findViewById(R.id.btnScrubPrev).performClick();
        assertEquals(1, seek.getProgress());
        assertTrue(shadowOf(page(art)).getLastLoadedUrl().endsWith("/harbour.html?app=1"));
    }

    @Test
    public void searchEPub() throws Exception {
        // Uses the tablet screen; the reader's search menu item opens SearchViewActivity.
        downloadEPub(TABLET);
        ArtViewActivity art = openReader();
        shadowOf(art).clickMenuItem(R.id.menuArtSearch);
        SearchViewActivity search = follow(art, SearchViewActivity.class);
        EditText ed = search.findViewById(R.id.edSearch);
        RecyclerView found = search.findViewById(R.id.recSearch);

        // harmless mistakes: nothing typed, only spaces, a word found only inside the tags
        ed.setText("");
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty query starts nothing: no adapter is set and no busy dialog shows.
        assertNull(found.getAdapter());
        assertNull(latestDialog());
        // Blank and tag-only queries both end with an adapter holding zero hits.
        assertEquals(0, search(ed, found, "   "));
        assertEquals(0, search(ed, found, "href"));

        // any case, the keyboard hiding meanwhile: the busy sign stays until the hits show
        CountDownLatch busy = new CountDownLatch(1); // thumbnails wait
        // One holding task per available processor occupies the found-render queue, so thumbnails
        // wait until busy is counted down.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++)
            hold(AsyncTaskQueue.getFoundRenderInstance(), busy, false);
        ed.setText("LIGHTHOUSE");
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View main = search.findViewById(R.id.laySearchMain);
        // Grows the main layout by 100 px, as when the keyboard hides, while the search is still
        // running.
        main.layout(main.getLeft(), main.getTop(), main.getRight(), main.getBottom() + 100);
        // The busy dialog is up right after the search starts.
        assertNotNull(latestDialog());
        // The two hits show and the busy dialog closes, while their thumbnails are still held
        // back.
        runUntil(() -> found.getChildCount() == 2 && latestDialog() == null);
        // hits hidden before their thumbnails load: no bitmap goes back to the pool twice
        assertEquals(0, search(ed, found, "href"));
        // The held hits are removed before any thumbnail renders.
        runUntil(() -> found.getChildCount() == 0);
        // Releasing the latch lets the queued thumbnail renders run for hits that are already
        // gone.
        busy.countDown();
        run(500);

        // the hits show their titles and thumbnails, bitmaps that no one else is handed
        assertEquals(2, search(ed, found, "LIGHTHOUSE"));
        runUntil(() -> found.getChildCount() == 2);
        // The uppercase query finds both articles, listed by title in order; assertWhole checks
        // that the title is not clipped.
        assertEquals("Cover | The lighthouse keeper", texts(found));
        assertWhole((TextView) findByText(found, "The lighthouse keeper"));
        List<Bitmap> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ImageView thumb = found.getChildAt(i).findViewById(R.id.imgFound);
            // Thumbnails load asynchronously, so each row waits for its drawable.
            runUntil(() -> thumb.getDrawable() != null);
            shown.add(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        }
        // Takes a thumbnail-sized bitmap from BitmapBag twice; neither may be on screen, because
        // that would mean an in-use bitmap went back to the pool.
        for (int i = 0; i < 2; i++)
            assertFalse(shown.contains(BitmapBag.getInstance().getBitmap(shown.get(0).getWidth(), shown.get(0).getHeight())));

        // a hit opens a reader over the hits, on that article
        View hit = findByText(found, "The lighthouse keeper");
        // Climbs from the title text to the FoundItemView row that handles the click.
        while (!(hit instanceof FoundItemView))
            hit = (View) hit.getParent();
        hit.performClick();
        ArtViewActivity hits = follow(search, ArtViewActivity.class);
        WebView page = page(hits);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/lighthouse.html?app=1"));
        SeekBar seek = hits.findViewById(R.id.seekScrub);
        // The hits reader holds only the two hits, so the scrubber max is 1.
        assertEquals(1, seek.getMax());
        hits.findViewById(R.id.btnScrubPrev).performClick();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cover.html?app=1"));
        swipe(page, 0.8f, 0.2f);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/lighthouse.html?app=1"));
        // A swipe past the last hit stays on the lighthouse article.
        swipe(page, 0.8f, 0.2f);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/lighthouse.html?app=1"));
        // Back walks the hits reader's own history, cover and then lighthouse, before it closes.
        hits.onBackPressed();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cover.html?app=1"));
        hits.onBackPressed();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/lighthouse.html?app=1"));
        hits.onBackPressed();
        assertTrue(hits.isFinishing());
        // the issue reader beneath keeps its issue
        assertTrue(im.ePubFormat.ready);
    }

    @Test
    public void damagedIssueClosesReader() throws Exception {
        downloadEPub(PHONE);
        // Deleting the first article's file damages the issue before the reader opens it.
        assertTrue(new File(im.ePubFormat.getArtList().get(0).getPath()).delete());
        ArtViewActivity art = openReader();
        View alert = latestDialog().getWindow().getDecorView();
        assertTrue(texts(alert), texts(alert).contains("The issue files are damaged."));
        // Confirming the alert closes the reader and releases the issue.
        findByText(alert, "OK").performClick();
        runUntil(art::isFinishing);
        assertFalse(im.ePubFormat.ready);
    }

    /** Starts the app, downloads the free issue's ePub and plays the engine while its article thumbnails render. */
    @Test
    public void thumbnailsCanceledAfterDownloadReported() throws Exception {
        list = startApp(PHONE);
        click(latestDialog(), "Skip");
        im = ProdManager.getInstance().findIssueByGuid("mag-2026-04");
        // The list's WebView that the ePub format renders its pages in.
        WebView render = list.findViewById(R.id.wvIssueRender);
        boolean[] canceled = {false};
        // Starts the ePub download directly and records only onCanceled.
        im.ePubFormat.getIssueAsync(render, new TaskListener() {
            @Override
            public void onCanceled() {
                canceled[0] = true;
            }
        });
        // A loaded URL shows that the download is done and page rendering has begun.
        runUntil(() -> shadowOf(render).getLastLoadedUrl() != null);
        // Generation is canceled before the page finish arrives, so the late onPageFinished must
        // end in onCanceled and leave the format downloaded.
        im.cancelGenerating();
        shadowOf(render).getWebViewClient().onPageFinished(render, shadowOf(render).getLastLoadedUrl());
        runUntil(() -> canceled[0]);
        assertEquals(IssueFormatStatus.fstDownloaded, im.ePubFormat.getStatus());
    }

    /**
     * Starts the app, taps Download ePub and answers each page the render WebView loads until Read
     * ePub shows.
     */
    private void downloadEPub(String screen) throws Exception {
        list = startApp(screen);
        findByText(latestDialog().getWindow().getDecorView(), "Skip").performClick();
        View decor = list.getWindow().getDecorView();
        findByText(decor, "Download ePub").performClick();
        im = ProdManager.getInstance().findIssueByGuid("mag-2026-04");
        WebView render = list.findViewById(R.id.wvIssueRender);
        List<String> loaded = new ArrayList<>();
        // Each new URL is answered once; the poll ends when the Read ePub button appears.
        runUntil(() -> {
            String url = shadowOf(render).getLastLoadedUrl();
            if (url != null && !loaded.contains(url)) {
                loaded.add(url);
                WebViewClient engine = shadowOf(render).getWebViewClient();
                // the first page sends no ready mark: ThumbManager renders it after its timeout
                if (loaded.size() == 1)
                    engine.onPageFinished(render, url);
                else
                    assertTrue(engine.shouldOverrideUrlLoading(render, "igz://webpageloaded"));
            }
            return findByText(decor, "Read ePub") != null;
        });
        // Three articles give three loaded pages and three preview files.
        assertEquals(3, loaded.size());
        assertEquals(3, im.ePubFormat.getArtPrevDir().list().length);
    }

    private ArtViewActivity openReader() throws Exception {
        findByText(list.getWindow().getDecorView(), "Read ePub").performClick();
        // The Read ePub click starts the reader asynchronously, so the list is polled before
        // follow builds the reader.
        runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        return follow(list, ArtViewActivity.class);
    }

    /**
     * Types the text, submits it with the search action and waits for a new adapter and no busy
     * dialog, then returns the hit count.
     */
    private static int search(EditText ed, RecyclerView found, String text) throws InterruptedException {
        RecyclerView.Adapter<?> before = found.getAdapter();
        ed.setText(text);
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> found.getAdapter() != before && latestDialog() == null);
        return found.getAdapter().getItemCount();
    }

    private static WebView page(ArtViewActivity art) {
        // The article WebView is the first child of the reader's ArtScrollView.
        return (WebView) ((ArtScrollView) art.findViewById(R.id.scrArt)).getChildAt(0);
    }

    private static void assertView(ArtViewActivity art, String uri) {
        // Takes the next started activity and checks that it is ACTION_VIEW on this URI.
        Intent intent = shadowOf(art).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    private static void touch(View v, int action, float x, float y, long down, long at) {
        // One motion event at (x, y) with its own down and event times, recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void swipe(View v, float from, float to) throws InterruptedException {
        // Horizontal drag across the vertical middle over 60 ms, through the midpoint; 0.8 to 0.2
        // on a 400 px view touches 320, 200 and 80, then the looper runs for 100 ms.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, t, t);
        touch(v, MotionEvent.ACTION_MOVE, v.getWidth() * (from + to) / 2, y, t, t + 30);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() * to, y, t, t + 60);
        run(100);
    }

    private static void tap(View v) {
        // A 50 ms press and release at the view's centre.
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, t, t);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, t, t + 50);
    }
}
