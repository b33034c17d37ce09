/*
 * Checks how the app reads server answers: a refused connect, a saved issue list with its
 * statuses, formats and dates, ic.xml fetched after the session is dropped and on a refusal, an
 * ePub that ic.xml no longer names, and the order of the subscription list. Most answers are
 * written as files under files/issues with the network off, so the app starts from them. put, str
 * and issue are static helpers that LoadSequenceTest also uses to build its answers. Private
 * members are reached by reflection where no app path exercises them.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.client.CookieStore;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The server answers as the app reads them: connect, issue list, ic.xml, subscription list. */
public class ParsersTest extends AppHarness {
    /**
     * Base of the server URLs built here; LoadSequenceTest appends /Notify to it for its <nut>
     * answer.
     */
    static final String API = "https://app.publisher.example/magazineServer/Android";

    /** Places an answer where the app keeps it: files/issues/name. */
    static void put(String name, String xml) throws Exception {
        // The name is taken relative to issues/ in the app's files directory, so
        // put("backupConnect.xml", ...) writes files/issues/backupConnect.xml. mkdirs creates
        // issues/ on first use.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + name);
        f.getParentFile().mkdirs();
        // Files.write truncates an existing file, so a second put of the same name replaces the
        // first.
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
    }

    /**
     * Reads the app's own string resource, so the assertions follow the app's wording rather than
     * a copy of it.
     */
    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void refusedConnectShowsServerInfo() throws Exception {
        // lg 0 is the refused case. The dialog must show the i text right after the
        // error_server_connect message and a space.
        put("backupConnect.xml", "<connect><lg>0</lg><i>Service paused for maintenance</i></connect>");
        offline(true);
        launch(PHONE);
        Dialog dlg = latestDialog();
        assertNotNull("no error shown", dlg);
        // contains rather than equals, because the dialog's text also holds its title and button.
        assertTrue(texts(dlg.getWindow().getDecorView()).contains(
                str(R.string.error_server_connect) + " Service paused for maintenance"));
    }

    @Test
    public void savedIssueListOffline() throws Exception {
        // The test expects getBannerTapUrl to return the bagpu address, not the bau one.
        put("backupConnect.xml", "<connect><lg>1</lg><i>OK</i><bil>" + API + "/Issues/List</bil><sp>1</sp>"
                + "<bau>https://app.publisher.example/banner.html</bau>"
                + "<bagpu>https://app.publisher.example/play.html</bagpu>"
                + "<al>https://app.publisher.example/app.html</al><sm>Read it</sm></connect>");
        // Four issues: Alpha is owned with ePub and PDF, Beta is unpaid (s 0) with an ePub, Gamma
        // has no format element, and Delta is owned with a PDF only.
        put("issueList.xml", "<issues>"
                + issue("a-1", "2026-06-01", "June 2026", "Alpha", 1, "<ep/><pdmd>2026-06-02T10:00:00.000+0200</pdmd>")
                + issue("b-1", "2026-05-01", "May 2026", "Beta", 0, "<emd>2026-05-02</emd>")
                + issue("c-1", "2026-04-01", "April 2026", "Gamma", 1, "")
                + issue("d-1", "2026-03-01", "March 2026", "Delta", 1, "<pd/>") + "</issues>");
        offline(true);
        IssueListActivity list = startApp(PHONE);

        ProdManager pm = ProdManager.getInstance();
        // Gamma offers no format and is left out, so three of the four remain and a lookup of its
        // guid gives -1.
        assertEquals(3, pm.getIssueList().size());
        assertEquals(-1, pm.findIssueIndexByGuid("c-1"));
        String shown = texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Alpha | June 2026 | Download ePub | Download PDF"));
        assertTrue(shown, shown.contains("Beta | May 2026 | Buy for €1.99"));
        // The pattern lets Delta's row be the last text or be followed by more. (?s) lets .* cross
        // line breaks.
        assertTrue(shown, shown.matches("(?s).*Delta \\| March 2026 \\| Download( \\|.*|$)"));
        assertFalse(shown, shown.contains("Gamma"));

        IssueManager a = pm.findIssueByGuid("a-1");
        assertEquals(IssueStatus.stMultiFormat, a.getStatus());
        assertEquals("", a.ePubFormat.serverModDate);
        // The pdmd time +0200 is normalized to UTC: 10:00 at +02:00 becomes 08:00 at +0000.
        assertEquals("2026-06-02T08:00:00.000+0000", a.pdfFormat.serverModDate);
        assertFalse("not downloaded, so no update", a.pdfFormat.hasUpdate());
        assertEquals(IssueStatus.stNotPurchased, pm.findIssueByGuid("b-1").getStatus());
        assertEquals("a date without time is unreadable", "", pm.findIssueByGuid("b-1").ePubFormat.serverModDate);
        assertEquals(IssueStatus.stPurchased, pm.findIssueByGuid("d-1").getStatus());

        assertEquals("https://app.publisher.example/play.html", pm.getBannerTapUrl());
        assertTrue(pm.isSharingEnabled());
    }

    /**
     * Builds one <i> element. The date gets a fixed midnight UTC time. With s equal to 1, spi is
     * left empty; any other s sets spi to issue_ plus the guid. formats is pasted raw before the
     * closing tag, so each caller picks the format elements.
     */
    static String issue(String guid, String date, String ds, String name, int s, String formats) {
        return "<i><g>" + guid + "</g><d>" + date + "T00:00:00.000+0000</d><ds>" + ds + "</ds><n>" + name
                + "</n><de>About " + name + "</de><ic>" + API + "/Issues/" + guid + "/ic.xml</ic><s>" + s
                + "</s><pr>https://app.publisher.example/magazineServer/files/" + guid + "/preview.png</pr><spi>"
                + (s == 1 ? "" : "issue_" + guid) + "</spi><pc>€1.99</pc>" + formats + "</i>";
    }

    @Test
    public void issueChangesAfterReconnectAndRefusal() throws Exception {
        startApp(PHONE);
        // cookieStore is a static field, hence get(null). Clearing it drops the session that the
        // app start created.
        Field f = FileLoadTask.class.getDeclaredField("cookieStore");
        f.setAccessible(true);
        ((CookieStore) f.get(null)).clear();

        // Without a session the server answers "disconnected": the app connects again and retries.
        final IssueManager free = ProdManager.getInstance().findIssueByGuid("mag-2026-04");
        // A one-slot array lets the anonymous listeners hand back either the parser or an error
        // text, which runUntil then polls.
        final Object[] got = new Object[1];
        // processIssueChangesAsync runs only from the load's onFinished, so a failure in either
        // step ends up in got[0] as a String.
        free.loadIssueChangesAsync(new TaskListener() {
            @Override
            public void onFinished() {
                free.processIssueChangesAsync(new TypedTaskListener<IssueManager.IcParser>() {
                    @Override
                    public void onFinished(IssueManager.IcParser ic) {
                        got[0] = ic;
                    }

                    @Override
                    public void onError(int code, String info) {
                        got[0] = info;
                    }
                });
            }

            @Override
            public void onError(int code, String info) {
                // The code is prefixed so that a load error can be told apart from a parse error.
                got[0] = code + " " + info;
            }
        });
        runUntil(() -> got[0] != null);
        // The String.valueOf message shows the error text when a String arrived instead of the
        // parser.
        assertTrue(String.valueOf(got[0]), got[0] instanceof IssueManager.IcParser);
        IssueManager.IcParser ic = (IssueManager.IcParser) got[0];
        assertEquals("https://app.publisher.example/magazineServer/files/mag-2026-04/content.pdf", ic.getPdfUrl());
        assertEquals("https://app.publisher.example/magazineServer/files/mag-2026-04/content.epub", ic.getEpubUrl());
        assertTrue(ic.getPdfSize() > 1000 && ic.getEpubSize() > 1000);
        // As with pdmd, the modification date comes back normalized to +0000.
        assertEquals("2026-03-30T08:00:00.000+0000", ic.getPdfModDate());

        // An issue not owned: 403 is an error and the stale ic.xml is gone.
        IssueManager paid = ProdManager.getInstance().findIssueByGuid("mag-2026-03");
        // A stale ic.xml is planted first, so the test can see that the failed load removes it.
        File stale = new File(paid.getIssueDir(), "ic.xml");
        Files.write(stale.toPath(), "<changes><pdu>old</pdu></changes>".getBytes("UTF-8"));
        final String[] err = new String[1];
        paid.loadIssueChangesAsync(new TaskListener() {
            @Override
            public void onError(int code, String info) {
                err[0] = code + " " + info;
            }
        });
        runUntil(() -> err[0] != null);
        // Expects the code and message as joined in onError above, with error_connect as the text.
        assertEquals("6 " + str(R.string.error_connect), err[0]);
        assertFalse(stale.exists());
    }

    @Test
    public void formatMissingFromIssueChangesIsDropped() throws Exception {
        // The saved list still offers an ePub the server's ic.xml no longer names.
        put("backupConnect.xml", "<connect><lg>1</lg><i>OK</i><au>" + API + "/User/Login</au></connect>");
        put("issueList.xml", "<issues>" + issue("mag-2026-01", "2026-01-01", "January 2026",
                "New Year at the Port", 1, "<ep/><pd/>") + "</issues>");
        offline(true);
        IssueListActivity list = startApp(PHONE);
        // The app started from saved answers; the network goes back on so the login and the ic.xml
        // fetch reach the server.
        offline(false);
        final String[] login = new String[1];
        AuthorizeManager.getInstance().authorizeAsync("reader@publisher.example", "secret", new TaskListener() {
            @Override
            public void onFinished() {
                login[0] = "ok";
            }

            @Override
            public void onError(int code, String info) {
                login[0] = info;
            }
        });
        runUntil(() -> login[0] != null);
        assertEquals("ok", login[0]);

        // Tapping Download ePub fetches ic.xml, which lacks the ePub, so the app shows
        // error_no_content.
        findByText(list.getWindow().getDecorView(), "Download ePub").performClick();
        runUntil(() -> latestDialog() != null
                && texts(latestDialog().getWindow().getDecorView()).contains(str(R.string.error_no_content)));
        IssueManager im = ProdManager.getInstance().findIssueByGuid("mag-2026-01");
        // The missing format is set to null, but the issue stays purchased because its PDF
        // remains.
        assertEquals(null, im.ePubFormat);
        assertEquals(IssueStatus.stPurchased, im.getStatus());
        latestDialog().dismiss();
        // Gives the list time to redraw after the dialog closes.
        run(100);
        // With one format left, the row shows a plain Download instead of the per-format buttons,
        // as Delta's row does above.
        assertTrue(texts(list.getWindow().getDecorView()).contains("New Year at the Port | January 2026 | Download"));
        assertFalse(texts(list.getWindow().getDecorView()).contains("Download ePub"));
    }

    @Test
    public void subscriptionListInSortOrder() throws Exception {
        // No app path gives a list of several: the stand-in sells one subscription.
        Class<?> type = Class.forName(ProdManager.class.getName() + "$PurchaseListParser");
        Constructor<?> make = type.getDeclaredConstructor(ProdManager.class);
        make.setAccessible(true);
        DefaultHandler parser = (DefaultHandler) make.newInstance(ProdManager.getInstance());
        // The entries arrive out of order. Their s values 3, 1 and 2 give the expected order of
        // month, quarter, year.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<list>"
                + "<sp><id>sub_year</id><t>Yearly</t><p>€99</p><s>3</s></sp>"
                + "<sp><id>sub_month</id><t>Monthly</t><p>€9.99</p><s>1</s></sp>"
                + "<sp><id>sub_quarter</id><t>Quarterly</t><p>€27</p><s>2</s></sp></list>")), parser);
        Method get = type.getDeclaredMethod("getPurchaseList");
        get.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<SubsData> subs = (ArrayList<SubsData>) get.invoke(parser);
        StringBuilder sb = new StringBuilder();
        // Every entry ends with ';', including the last, which the expected string matches.
        for (SubsData s : subs)
            sb.append(s.id).append(' ').append(s.title).append(' ').append(s.price).append(';');
        assertEquals("sub_month Monthly €9.99;sub_quarter Quarterly €27;sub_year Yearly €99;", sb.toString());
    }
}
