/*
 * Drives the issue list activity end to end under Robolectric in phone and tablet setups. Each
 * test starts the app through the harness, skips or answers the first-start prompt, and checks
 * what the screens show. The items helper reduces a page to one string per issue, the item's texts
 * plus its cover's centre colour, so whole lists compare against the ALL and SPRING constants.
 * Drawer, swipe and recycler helpers push views through drawing, reflection or layout so that a
 * check can see the state they reach.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The issue list, its filters, items, details, drawer and banner. */
public class IssueListTest extends AppHarness {
    /**
     * One item as items builds it: the item's texts, then its cover's centre colour. Only this
     * issue offers both downloads, and it is the only one on the My issues page.
     */
    private static final String SPRING = "Spring by the Sea | April 2026 | Download ePub | Download PDF | #2e7d32";
    /**
     * The four server issues in list order. Every issue after the first shows buy and subscribe
     * buttons.
     */
    private static final List<String> ALL = Arrays.asList(SPRING,
            "Coastal Walks | March 2026 | Buy for €4.99 | Subscribe | #1565c0",
            "Winter Kitchen | February 2026 | Buy for €4.99 | Subscribe | #c62828",
            "New Year at the Port | January 2026 | Buy for €4.99 | Subscribe | #6a1b9a");

    /** The start on a phone; the first-start prompt's "Skip" (CustomAlert's negative result) opens no login. */
    @Test
    public void startShowsServerIssuesOnPhone() throws Exception {
        IssueListActivity list = startApp(PHONE);
        // The first-start prompt is expected to be the newest dialog as soon as the app starts.
        Dialog prompt = latestDialog();
        assertEquals("Do you have an account? Log in to read the issues you own. | Skip | Log in",
                texts(prompt.getWindow().getDecorView()));
        findByText(prompt.getWindow().getDecorView(), "Skip").performClick();
        run(300);
        // Skip must leave no dialog behind, since it opens no login.
        assertNull(latestDialog());

        assertEquals("Magazine", list.getSupportActionBar().getTitle());
        assertEquals("ALL ISSUES | MY ISSUES", texts(list.findViewById(R.id.pagerLayoutIssue)));
        // On a phone the first page, ALL ISSUES, holds the whole server list.
        assertEquals(ALL, items(pages(list).get(0)));
    }

    /** The start and the All / My issues spinner on a tablet; the prompt's "Log in" (positive result) opens the login. */
    @Test
    public void startOnTabletFiltersWithSpinner() throws Exception {
        IssueListActivity list = startApp(TABLET);
        Dialog prompt = latestDialog();
        findByText(prompt.getWindow().getDecorView(), "Log in").performClick();
        run(300);
        // The positive result opens AuthorizeDialog, which is cancelled so the list can be
        // checked.
        assertTrue(latestDialog() instanceof AuthorizeDialog);
        latestDialog().cancel();
        run(300);

        IssueListPageView page = list.findViewById(R.id.pvIssue);
        RecyclerView rec = page.findViewById(R.id.recIssue);
        // The tablet grid uses three columns.
        assertEquals(3, ((GridLayoutManager) rec.getLayoutManager()).getSpanCount());
        List<String> all = new ArrayList<>(ALL);
        // Only the first tablet item shows the issue description, placed after its date. The
        // replace hits one spot, because only the date part of SPRING contains "2026 |".
        all.set(0, SPRING.replace("2026 |", "2026 | Harbour life, a lighthouse keeper's diary and the spring tides. |"));
        assertEquals(all, items(page));
        // The first position uses the larger main item view.
        assertTrue(rec.findViewHolderForAdapterPosition(0).itemView instanceof IssueListMainItemView);

        Spinner spin = list.findViewById(R.id.spinIssue);
        assertEquals("All issues", texts(spin));
        // Position 1 is My issues, which keeps only the downloaded first issue.
        spin.setSelection(1);
        run(300);
        assertEquals("My issues", texts(spin));
        assertEquals(all.subList(0, 1), items(page));
        // Going back to position 0 must restore the full list, not keep the filtered one.
        spin.setSelection(0);
        run(300);
        assertEquals(all, items(page));
    }

    /** The start offline: with no saved connect answer the connect error shows; with one, the saved list. */
    @Test
    public void offlineStartShowsSavedListOrConnectError() throws Exception {
        offline(true);
        // launch gives the MainActivity controller, which is needed because no list activity
        // starts when the connect fails.
        ActivityController<MainActivity> main = launch(PHONE);
        Dialog error = latestDialog();
        assertEquals("Error | Cannot connect to the server. | OK", texts(error.getWindow().getDecorView()));
        findByText(error.getWindow().getDecorView(), "OK").performClick();
        run(100);
        // Confirming the error finishes the start activity and opens nothing after it.
        assertTrue(main.get().isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        clearApp();
        // One online start saves the connect answer; the activity is finished right away.
        startApp(PHONE).finish();
        // The second clearApp resets the app again. The saved answer must outlive it, because the
        // offline start below still expects the full list.
        clearApp();
        offline(true);
        IssueListActivity list = startApp(PHONE);
        assertEquals(ALL, items(pages(list).get(0)));
    }

    /** Browsing on a phone: tabs, banner, share, and pull to refresh rebuilding both pages. */
    @Test
    public void browseOnPhone() throws Exception {
        IssueListActivity list = startApp(PHONE);
        skipPrompt();
        View decor = list.getWindow().getDecorView();
        findByText(decor, "MY ISSUES").performClick();
        run(300);
        // Tapping the tab switches the pager to page 1.
        assertEquals(1, ((ViewPager) list.findViewById(R.id.pagerIssue)).getCurrentItem());
        List<IssueListPageView> pages = pages(list);
        assertEquals(Collections.singletonList(SPRING), items(pages.get(1)));

        assertEquals(View.VISIBLE, list.findViewById(R.id.cardIssueBanner).getVisibility());
        ImageView banner = list.findViewById(R.id.imgIssueBanner);
        // A bitmap with a nonzero width shows that the banner image has loaded.
        assertTrue(((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() > 0);

        View share = list.findViewById(R.id.btnIssueShare);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Share goes through a chooser that wraps the plain-text send intent.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://app.publisher.example/app.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Read the Publisher magazine on Android", send.getStringExtra(Intent.EXTRA_SUBJECT));

        RecyclerView rec0 = pages.get(0).findViewById(R.id.recIssue);
        RecyclerView rec1 = pages.get(1).findViewById(R.id.recIssue);
        // The adapters and issue list are kept so the refresh can be shown to replace them rather
        // than reuse them.
        RecyclerView.Adapter<?> old0 = rec0.getAdapter(), old1 = rec1.getAdapter();
        List<IssueManager> oldIssues = ProdManager.getInstance().getIssueList();
        SwipeRefreshLayout swipe0 = pages.get(0).findViewById(R.id.swrIssue);
        SwipeRefreshLayout swipe1 = pages.get(1).findViewById(R.id.swrIssue);
        // Pulling on page 1 must start the full load and show the spinner on page 0 too, so the
        // refresh is shared by both pages.
        pull(swipe1);
        assertTrue(ProdManager.getInstance().isFullLoading());
        assertTrue(swipe0.isRefreshing());
        // Banner taps are ignored during the full load.
        banner.performClick();
        assertNull(latestDialog());
        runUntil(() -> !ProdManager.getInstance().isFullLoading());
        // Extra time lets both spinners stop after the load ends.
        run(300);
        assertFalse(swipe0.isRefreshing() || swipe1.isRefreshing());
        // A finished refresh builds a new issue list and new adapters on both pages, with the same
        // contents as before.
        assertNotSame(oldIssues, ProdManager.getInstance().getIssueList());
        assertNotSame(old0, rec0.getAdapter());
        assertNotSame(old1, rec1.getAdapter());
        assertEquals(ALL, items(pages.get(0)));
        assertEquals(Collections.singletonList(SPRING), items(pages.get(1)));
    }

    /** Issue details and an item's buttons per status: the details dialog acts like the item and follows a download. */
    @Test
    public void coverOpensIssueDialogWithItsActions() throws Exception {
        IssueListActivity list = startApp(PHONE);
        skipPrompt();
        RecyclerView rec = pages(list).get(0).findViewById(R.id.recIssue);
        // Item 1 is a paid issue, so its details dialog shows the description with buy, subscribe
        // and close.
        item(rec, 1).findViewById(R.id.imgUiIssueCover).performClick();
        Dialog dlg = latestDialog();
        assertTrue(dlg instanceof IssueDialog);
        assertEquals("Coastal Walks | March 2026 | Five walks along the cliffs, from the harbour to the lighthouse."
                + " | Buy for €4.99 | Subscribe | Close", texts(dlg.getWindow().getDecorView()));
        findByText(dlg.getWindow().getDecorView(), "Subscribe").performClick();
        // SubsDialog appears asynchronously, so the test waits for it before cancelling.
        runUntil(() -> shown(SubsDialog.class) != null);
        shown(SubsDialog.class).cancel();
        findByText(dlg.getWindow().getDecorView(), "Close").performClick();
        run(100);
        // Close dismisses the details dialog.
        assertFalse(dlg.isShowing());

        item(rec, 0).findViewById(R.id.imgUiIssueCover).performClick();
        IssueDialog details = (IssueDialog) latestDialog();
        // Fetched after the dialog opens, so the listener compares against the live item view.
        View item = item(rec, 0);
        IssueManager spring = ProdManager.getInstance().findIssueByGuid("mag-2026-04");
        List<String> seen = new ArrayList<>();
        spring.addListener(new IssueListDataListener() {
            @Override
            public void onStatusChanged() {
                String shown = texts(details.getWindow().getDecorView());
                // Only changes are recorded, so repeated status calls with the same dialog text
                // add one entry.
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown))
                    seen.add(shown);
                // On every status change the dialog's buttons must equal the item's button row
                // followed by Close, which keeps the two in step.
                assertTrue(shown.endsWith(texts(item.findViewById(R.id.layUiIssueButtons)) + " | Close"));
            }

            @Override
            public void onProgressChanged() {
            }
        });
        findByText(details.getWindow().getDecorView(), "Download PDF").performClick();
        runUntil(() -> spring.pdfFormat.getStatus() == IssueFormatStatus.fstDownloaded);
        String head = "Spring by the Sea | April 2026 | Harbour life, a lighthouse keeper's diary and the spring tides. | ";
        // The PDF download passes through downloading with cancel, then preparing, then the
        // downloaded buttons. Each state appears once, in that order.
        assertEquals(Arrays.asList(head + "Downloading | Cancel | Close", head + "Preparing | Close",
                head + "Download ePub | Read PDF | Delete | Close"), seen);
        // The dialog stays open through the download and ends matching the item.
        assertTrue(details.isShowing());
        assertEquals("Spring by the Sea | April 2026 | Download ePub | Read PDF | Delete", texts(item));
    }

    /** Drawer links: privacy policy, settings and support e-mail from the drawer. */
    @Test
    public void drawerLinks() throws Exception {
        IssueListActivity list = startApp(PHONE);
        skipPrompt();
        DrawerLayout drawer = list.findViewById(R.id.drawerIssue);
        View menu = list.findViewById(R.id.layDrawerContent);

        openDrawer(list, drawer, menu);
        ((View) findByText(menu, "Privacy policy").getParent()).performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://app.publisher.example/privacy"), view.getData());
        // Picking a link is expected to close the drawer; frames are drawn until it is hidden.
        slide(drawer, () -> !drawer.isDrawerVisible(menu));

        openDrawer(list, drawer, menu);
        ((View) findByText(menu, "Settings").getParent()).performClick();
        PrefsViewActivity prefs = follow(list, PrefsViewActivity.class);
        // the list, and the title in a bar above it
        assertEquals("Text size | Normal | Magazine", texts(prefs.getWindow().getDecorView()));
        int[] at = new int[2];
        prefs.getListView().getLocationInWindow(at);
        int bar = prefs.getActionBar().getHeight();
        // The preferences list must start below a visible action bar, with its top at or beyond
        // the bar's height.
        assertTrue(bar > 0 && at[1] >= bar);

        openDrawer(list, drawer, menu);
        ((View) findByText(menu, "Contact support").getParent()).performClick();
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("support@publisher.example"),
                Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Support request from Magazine", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with a note and the date, then lists the app, system, device, identifier
        // and login state, ending with a place for the problem.
        assertTrue(body, body.startsWith("Please keep the information below, it helps us find the problem.\nDate: "));
        assertTrue(body, body.contains("\nApplication: Magazine\nApplication version: "));
        assertTrue(body, body.contains("\nSystem version: " + Build.VERSION.RELEASE + "\nDevice: "
                + Build.MANUFACTURER + " " + Build.MODEL + "\nIdentifier: " + udid + "\nNot logged in\n\n"
                + "Problem description:\n(please describe the problem here)"));

        // With no e-mail app the error shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openDrawer(list, drawer, menu);
        ((View) findByText(menu, "Contact support").getParent()).performClick();
        assertEquals("Error | No e-mail app is installed. | OK", texts(latestDialog().getWindow().getDecorView()));
    }

    /** The banner opens its tap URL in WebDlg; closing it refreshes the subscriptions. */
    @Test
    public void bannerTapOpensWebDlg() throws Exception {
        IssueListActivity list = startApp(PHONE);
        skipPrompt();
        List<IssueListPageView> pages = pages(list);
        RecyclerView rec0 = pages.get(0).findViewById(R.id.recIssue);
        RecyclerView rec1 = pages.get(1).findViewById(R.id.recIssue);
        RecyclerView.Adapter<?> old0 = rec0.getAdapter(), old1 = rec1.getAdapter();

        list.findViewById(R.id.imgIssueBanner).performClick();
        Dialog web = latestDialog();
        assertTrue(web instanceof WebDlg);
        WebView wv = web.findViewById(R.id.wvUiWeb);
        assertEquals("https://app.publisher.example/banner.html", shadowOf(wv).getLastLoadedUrl());
        findByText(web.getWindow().getDecorView(), "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Refreshing subscriptions…", texts(latestDialog().getWindow().getDecorView()));
        runUntil(() -> latestDialog() == null);
        assertNotSame(old0, rec0.getAdapter());
        assertNotSame(old1, rec1.getAdapter());
        assertEquals(ALL, items(pages.get(0)));
    }

    /**
     * Returns the first dialog among Robolectric's shown dialogs that is still showing and has the
     * given type, or null if none matches.
     */
    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && type.isInstance(d))
                return d;
        return null;
    }

    /**
     * Dismisses the first-start prompt without logging in, for tests that begin at the list.
     */
    private void skipPrompt() throws InterruptedException {
        findByText(latestDialog().getWindow().getDecorView(), "Skip").performClick();
        run(100);
    }

    /** Opens the drawer with the toolbar's navigation button; frames are drawn to run its slide. */
    private static void openDrawer(IssueListActivity list, DrawerLayout drawer, View menu) throws InterruptedException {
        Toolbar toolbar = list.findViewById(R.id.toolbarIssue);
        // The toolbar's image buttons are the navigation toggle and share. Clicking every one
        // except share opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).getId() != R.id.btnIssueShare)
                toolbar.getChildAt(i).performClick();
        slide(drawer, () -> drawer.isDrawerOpen(menu) && menu.isShown());
    }

    /**
     * Draws the whole window into an offscreen bitmap on each poll until done holds, so
     * drawing-driven drawer animations advance.
     */
    private static void slide(DrawerLayout drawer, BooleanSupplier done) throws InterruptedException {
        View root = drawer.getRootView();
        // createBitmap rejects a zero width or height, so the root must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        runUntil(() -> {
            root.draw(canvas);
            return done.getAsBoolean();
        });
    }

    /** The user's pull: the gesture ends by showing the spinner and calling the page's listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing does not call the refresh listener, so the page's listener is read from
        // the private field and called directly, as a real pull would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** The phone's pages left to right, or the tablet's one page. */
    private static List<IssueListPageView> pages(IssueListActivity list) {
        List<IssueListPageView> pages = new ArrayList<>();
        // A tablet has a single pvIssue page. On a phone each fragment holds one page.
        IssueListPageView tablet = list.findViewById(R.id.pvIssue);
        if (tablet != null)
            pages.add(tablet);
        else
            for (Fragment f : list.getSupportFragmentManager().getFragments())
                pages.add(((IssueListActivity.IssueListFragment) f).getRootView());
        // Sorting by left edge gives the pages in tab order, whatever order the fragment manager
        // returns them in.
        pages.sort(Comparator.comparingInt(View::getLeft));
        return pages;
    }

    private static View item(RecyclerView rec, int pos) throws InterruptedException {
        // RecyclerView creates holders only after layout, so the test scrolls and then waits for
        // the holder to exist.
        rec.scrollToPosition(pos);
        runUntil(() -> rec.findViewHolderForAdapterPosition(pos) != null);
        return rec.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Each item's texts and the colour of its cover. */
    private static List<String> items(IssueListPageView page) throws InterruptedException {
        RecyclerView rec = page.findViewById(R.id.recIssue);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rec.getAdapter().getItemCount(); i++) {
            View item = item(rec, i);
            ImageView cover = item.findViewById(R.id.imgUiIssueCover);
            // Covers load asynchronously, so each item waits until its image is set.
            runUntil(() -> cover.getDrawable() != null);
            Bitmap bmp = ((BitmapDrawable) cover.getDrawable()).getBitmap();
            // The centre pixel with its alpha dropped gives the colour. For example, 0xFF2E7D32
            // masked with 0xFFFFFF formats as "#2e7d32", in lowercase padded to six digits.
            items.add(texts(item) + String.format(" | #%06x",
                    bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2) & 0xFFFFFF));
        }
        // Scrolling back to the first position leaves the page at its top for the checks that
        // follow.
        item(rec, 0);
        return items;
    }
}
