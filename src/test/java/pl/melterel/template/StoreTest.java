/*
 * Runs purchases, subscriptions, restore and login against a scripted BillingClient.Store. Each
 * test puts its TestStore into the static BillingClient.store, starts the app, and clicks through
 * rows and dialogs by their on-screen text. It then reads what the store recorded and what the
 * rows show. top() picks the newest dialog still showing. findRow scrolls the visible RecyclerView
 * position by position. await() polls a condition and turns any Error dialog into a failure. The
 * @After method puts back a plain Store so a scripted one never leaks into the next test through
 * the static field.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Buying an issue, subscribing, restoring purchases, logging in and out. */
public class StoreTest extends AppHarness {
    /**
     * Issue titles as the rows show them; rows are found by these texts.
     */
    private static final String COASTAL = "Coastal Walks";
    private static final String WINTER = "Winter Kitchen";
    private static final String NEW_YEAR = "New Year at the Port";

    /**
     * JUnit builds a new test instance per method, so each test gets empty records; it only takes
     * effect once assigned to BillingClient.store.
     */
    private final TestStore store = new TestStore();

    /** Records what the app asks; pays with the product in {@code pays}, if any. */
    private static class TestStore extends BillingClient.Store {
        /**
         * SKUs passed to purchase(), in call order, whether or not they were paid.
         */
        final List<String> launched = new ArrayList<>();
        /**
         * Purchase tokens the app acknowledged, in order.
         */
        final List<String> acknowledged = new ArrayList<>();
        /**
         * Returned as the same list object, so purchases added later are seen by the next restore.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * A SKU named here is dropped from price queries, so the app gets no details for it.
         */
        String unpriced = "";
        /**
         * When null, every purchase flow ends unpaid.
         */
        String pays;
        /**
         * The code every acknowledge() returns; a test sets a failure code to see the error path.
         */
        int ackCode = BillingClient.BillingResponseCode.OK;

        @Override
        public List<SkuDetails> skuDetails(String skuType, List<String> skus) {
            // The copy keeps the caller's list unchanged; remove drops only the first match.
            List<String> priced = new ArrayList<>(skus);
            priced.remove(unpriced);
            return super.skuDetails(skuType, priced);
        }

        @Override
        public List<Purchase> purchase(SkuDetails d) {
            launched.add(d.getSku());
            // An empty list stands for a flow ended without payment. With pays set, one purchase
            // of that SKU comes back, even if a different SKU was launched; buyIssue uses this to
            // pay for a product the server does not know.
            List<Purchase> paid = new ArrayList<>();
            if (pays != null)
                paid.add(purchase(pays));
            return paid;
        }

        @Override
        public List<Purchase> owned(String skuType) {
            // Only in-app queries get the owned list; subscription queries always get a fresh
            // empty list.
            return skuType.equals(BillingClient.SkuType.INAPP) ? owned : new ArrayList<>();
        }

        @Override
        public int acknowledge(String token) {
            // Records the token, then returns the scripted code.
            acknowledged.add(token);
            return ackCode;
        }

        static Purchase purchase(String sku) {
            try {
                // The token is "tok-" plus the SKU, so the acknowledged list shows which product
                // was confirmed. The signature is a fixed string, and the checked JSON exception
                // is rethrown unchecked.
                return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "tok-" + sku).toString(), "sig");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void unpaidStore() {
        // Resets the static store after each test, pass or fail.
        BillingClient.store = new BillingClient.Store();
    }

    @Test
    public void buyIssue() throws Exception {
        // Set before start so the first price query already lacks Winter Kitchen.
        store.unpriced = "issue_2026_02";
        BillingClient.store = store;
        IssueListActivity list = start(PHONE);

        // No store price: the store is not asked.
        click(row(list, WINTER), "Buy for €4.99");
        assertEquals("Error | The store has no price for this product. | OK", dialogTexts());
        click(top(), "OK");

        // The server allows the purchase, the store answers unpaid: the issue stays for sale.
        click(row(list, COASTAL), "Buy for €4.99");
        // await also fails at once if an Error dialog shows while waiting.
        await(() -> !store.launched.isEmpty() && top() == null);
        // One entry only: the unpriced Winter Kitchen click never reached purchase().
        assertEquals("[issue_2026_03]", store.launched.toString());
        assertTrue(rowTexts(list, COASTAL).contains("Buy for €4.99"));

        // Paid for a product the server does not know: verify refuses, nothing is acknowledged.
        store.pays = "issue_1999_01";
        click(row(list, COASTAL), "Buy for €4.99");
        // runUntil rather than await, since the error dialog here is expected and await would fail
        // on it.
        runUntil(() -> dialogTexts().contains("The server did not accept the purchase."));
        click(top(), "OK");
        await(() -> top() == null);
        // The refused purchase added no acknowledgement, so the next check sees exactly one token.
        assertTrue(store.acknowledged.isEmpty());
        assertTrue(rowTexts(list, COASTAL).contains("Buy for €4.99"));

        // Paid: verified, acknowledged, the list refreshed with the download button.
        store.pays = "issue_2026_03";
        click(row(list, COASTAL), "Buy for €4.99");
        await(() -> rowTexts(list, COASTAL).contains("Download") && top() == null);
        assertEquals("[tok-issue_2026_03]", store.acknowledged.toString());
        assertEquals("Coastal Walks | March 2026 | Download", rowTexts(list, COASTAL));
    }

    @Test
    public void acknowledgeFailureIsShown() throws Exception {
        store.pays = "issue_2026_01";
        // A code other than OK makes acknowledgement fail; the message then quotes this code.
        store.ackCode = 6;
        BillingClient.store = store;
        IssueListActivity list = start(PHONE);
        click(row(list, NEW_YEAR), "Buy for €4.99");
        runUntil(() -> dialogTexts().contains("did not confirm"));
        // startsWith, because text follows the code inside the parentheses.
        assertTrue(dialogTexts(), dialogTexts().startsWith(
                "Error | New Year at the Port: the store did not confirm the purchase (code 6: "));
        click(top(), "OK");
        // After the error is dismissed the issue still turns downloadable: a failed
        // acknowledgement does not undo the verified purchase.
        await(() -> rowTexts(list, NEW_YEAR).contains("Download") && top() == null);
    }

    @Test
    public void subscribe() throws Exception {
        BillingClient.store = store;
        // The tablet layout is used here; its row offers a Subscribe button.
        IssueListActivity list = start(TABLET);

        // Unpaid: the store is asked, the dialog closes, the issues stay for sale.
        click(row(list, COASTAL), "Subscribe");
        // The price arrives after the dialog opens, so the wait includes the price text.
        await(() -> top() instanceof SubsDialog && dialogTexts().contains("€9.99"));
        assertEquals("Subscription | €9.99 | Monthly subscription"
                + " | Subscriptions renew automatically until you cancel them in the store. | Close", dialogTexts());
        // The price button starts the store flow for the subscription SKU.
        click(top(), "€9.99");
        await(() -> top() == null);
        assertEquals("[sub_monthly]", store.launched.toString());
        assertTrue(rowTexts(list, COASTAL).contains("Buy for €4.99"));

        // Paid: verified and acknowledged; every issue becomes downloadable.
        store.pays = "sub_monthly";
        // The dialog is reopened from the menu item, not from a row.
        tap(list.findViewById(R.id.miIssueListSubscription));
        await(() -> top() instanceof SubsDialog && dialogTexts().contains("€9.99"));
        click(top(), "€9.99");
        await(() -> rowTexts(list, NEW_YEAR).contains("Download") && top() == null);
        assertEquals("[tok-sub_monthly]", store.acknowledged.toString());
        assertTrue(rowTexts(list, COASTAL).contains("Download"));
        assertTrue(rowTexts(list, WINTER).contains("Download"));

        // Once more: the server's check refuses with its message; the dialog stays open.
        tap(list.findViewById(R.id.miIssueListSubscription));
        await(() -> top() instanceof SubsDialog && dialogTexts().contains("€9.99"));
        Dialog subs = top();
        click(subs, "€9.99");
        // runUntil, not await: the refusal dialog is expected here.
        runUntil(() -> dialogTexts().contains("You already own this product"));
        click(top(), "OK");
        // The subscription dialog underneath stays open after the refusal is dismissed.
        assertTrue(subs.isShowing());
        // Two launches from the first two purchases: the third was refused before the store was
        // asked.
        assertEquals(2, store.launched.size());
    }

    @Test
    public void restorePurchases() throws Exception {
        BillingClient.store = store;
        IssueListActivity list = start(PHONE);

        // No network: the error, nothing restored.
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what the app treats as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        restore(list);
        assertEquals("Error | No network connection. | OK", dialogTexts());
        click(top(), "OK");

        // The store has nothing: the diagnostic verify passes, the list is refreshed unchanged.
        shadowOf(cm).setActiveNetworkInfo(online);
        restore(list);
        await(() -> top() == null);
        assertTrue(rowTexts(list, WINTER).contains("Buy for €4.99"));

        // The store owns Winter Kitchen: verified with the server, the issue becomes downloadable.
        store.owned.add(TestStore.purchase("issue_2026_02"));
        restore(list);
        await(() -> rowTexts(list, WINTER).contains("Download") && top() == null);
        // Only the owned issue changes; Coastal Walks stays for sale.
        assertTrue(rowTexts(list, COASTAL).contains("Buy for €4.99"));
    }

    @Test
    public void logInFromFirstStartPrompt() throws Exception {
        // startApp, not start: the first-start prompt must stay open for this test.
        IssueListActivity list = startApp(PHONE);
        assertEquals("Do you have an account? Log in to read the issues you own. | Skip | Log in", dialogTexts());
        click(top(), "Log in");
        Dialog auth = top();
        assertTrue(auth instanceof AuthorizeDialog);

        // Wrong password: the server's message and the reset-password button.
        logIn(auth, "reader@publisher.example", "wrong");
        // runUntil, because the error dialog is expected here.
        runUntil(() -> dialogTexts().startsWith("Error"));
        assertEquals("Error | Login failed. Wrong password | OK", dialogTexts());
        click(top(), "OK");
        click(auth, "Forgot your password?");
        // Forgot your password opens a VIEW intent for the server's reset page.
        Intent reset = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals("https://app.publisher.example/magazineServer/resetPassword", reset.getDataString());

        // The same dialog takes the second attempt after the failed one.
        logIn(auth, "reader@publisher.example", "secret");
        await(() -> !auth.isShowing() && top() == null);
        assertEquals("reader@publisher.example", AppPref.getInstance().getEmail());
        await(() -> rowTexts(list, NEW_YEAR).contains("Download"));
        assertEquals("Log out", menuText(list, R.id.miIssueListLogin));
        // Login grants only what the account owns; Coastal Walks stays for sale.
        assertTrue(rowTexts(list, COASTAL).contains("Buy for €4.99"));

        // What the user owns downloads.
        click(row(list, NEW_YEAR), "Download");
        await(() -> rowTexts(list, NEW_YEAR).contains("Read"));
    }

    @Test
    public void logInAndOutFromDrawer() throws Exception {
        IssueListActivity list = start(TABLET);
        // On the tablet the drawer row is on screen, so it is tapped directly.
        tap(list.findViewById(R.id.miIssueListLogin));
        Dialog auth = top();
        assertTrue(auth instanceof AuthorizeDialog);
        logIn(auth, "reader@publisher.example", "secret");
        await(() -> rowTexts(list, NEW_YEAR).contains("Download") && top() == null);

        tap(list.findViewById(R.id.miIssueListLogin));
        assertEquals("Please confirm | Log out? | No | Yes", dialogTexts());
        click(top(), "Yes");
        await(() -> rowTexts(list, NEW_YEAR).contains("Buy for €4.99") && top() == null);
        // Logging out leaves an empty email, not null.
        assertEquals("", AppPref.getInstance().getEmail());
        assertEquals("Log in", menuText(list, R.id.miIssueListLogin));
    }

    /** The same dialog asked first without the password, then with it: the password field shows and is sent. */
    @Test
    public void logInDialogShownAgainWithPassword() throws Exception {
        IssueListActivity list = start(PHONE);
        AuthorizeDialog auth = new AuthorizeDialog(list);
        // false keeps the password field hidden; true shows it on the same instance.
        auth.showDialog(false);
        assertFalse(auth.findViewById(R.id.edAuthPass).isShown());
        auth.dismiss();
        auth.showDialog(true);
        assertTrue(auth.findViewById(R.id.edAuthPass).isShown());
        logIn(auth, "reader@publisher.example", "secret");
        await(() -> !auth.isShowing() && top() == null);
        assertEquals("reader@publisher.example", AppPref.getInstance().getEmail());
    }

    /** Starts the app and skips the first-start login prompt. */
    private IssueListActivity start(String qualifiers) throws Exception {
        IssueListActivity list = startApp(qualifiers);
        // The app's first start shows a login prompt; Skip closes it and no dialog may be left.
        click(top(), "Skip");
        assertNull(top());
        return list;
    }

    private void restore(IssueListActivity list) {
        tap(list.findViewById(R.id.miIssueListRestore));
        // Restore asks for confirmation first; Yes starts it.
        assertEquals("Please confirm | Restore your purchases from the store? | No | Yes", dialogTexts());
        click(top(), "Yes");
    }

    private static void logIn(Dialog auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.edAuthUser)).setText(email);
        ((EditText) auth.findViewById(R.id.edAuthPass)).setText(password);
        // tap() runs the main looper so work posted by the click happens before return.
        tap(auth.findViewById(R.id.btnAuthLogin));
    }

    /** The drawer row's label (the drawer is closed). */
    private static String menuText(Activity list, int id) {
        ViewGroup item = list.findViewById(id);
        // The label is taken to be the row's last child TextView.
        return ((TextView) item.getChildAt(item.getChildCount() - 1)).getText().toString();
    }

    /** Waits for the condition; an error shown meanwhile fails the test with its text. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        runUntil(() -> {
            // Checked before the condition, so a failure shows the dialog's text instead of a
            // timeout.
            if (dialogTexts().startsWith("Error"))
                throw new AssertionError(dialogTexts());
            return condition.getAsBoolean();
        });
    }

    /** The dialog shown last among those still showing. */
    private static Dialog top() {
        // The shown list can still hold dismissed dialogs, so each is checked from the newest
        // back; null when none shows.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    private static void tap(View v) {
        v.performClick();
        // Runs work queued on the main thread by the click before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTexts() {
        Dialog dlg = top();
        // An empty string when no dialog shows, so contains and startsWith checks are false
        // instead of throwing.
        return dlg == null ? "" : texts(dlg.getWindow().getDecorView());
    }

    private static String rowTexts(Activity list, String name) {
        View row = findRow(list, name);
        // An empty string when the row is missing, so contains checks fail instead of throwing.
        return row == null ? "" : texts(row);
    }

    /** The row of the issue named {@code name} in the list on screen, once it is there. */
    private static View row(Activity list, String name) throws InterruptedException {
        // The row is looked up once more after the wait, since the loop only reports that it
        // exists.
        runUntil(() -> findRow(list, name) != null);
        return findRow(list, name);
    }

    private static View findRow(Activity list, String name) {
        RecyclerView rec = shownList(list.getWindow().getDecorView());
        // A null list ends the loop at once and the result is null.
        for (int i = 0; rec != null && i < rec.getAdapter().getItemCount(); i++) {
            // Holders exist only for laid-out positions; scrolling and idling bind position i
            // before it is looked up. The list is left scrolled to the match.
            rec.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = rec.findViewHolderForAdapterPosition(i);
            if (h != null && findByText(h.itemView, name) != null)
                return h.itemView;
        }
        return null;
    }

    private static RecyclerView shownList(View v) {
        // Hidden or off-screen subtrees are skipped, so a list with no visible area is not chosen.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return null;
        if (v instanceof RecyclerView)
            return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first: the first visible RecyclerView in child order wins.
                RecyclerView found = shownList(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
