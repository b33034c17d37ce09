/*
 * Builds a version 8 files database by hand with raw SQL, starts the app so it opens and upgrades
 * that file, and then checks what survives through ProdManager and FilesDatabase. The test is one
 * sequence over shared state. The issues found after the start are reused for the merge, status
 * and queued-save checks, so the order of the steps matters. The row helper writes one ISSUE row
 * per call, and its two file flags decide which formats the app is expected to report for that
 * issue.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A version 8 database (per-issue download flags) opened by the app after the update to 9. */
public class FilesDatabaseTest extends AppHarness {

    @Test
    public void upgradeToVersion9KeepsDownloads() throws Exception {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("files.db");
        // openOrCreateDatabase does not create missing directories, so the databases folder must
        // exist before the file is created.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // createFilesTable, then the columns of versions 3 to 8
        old.execSQL("CREATE TABLE ISSUE(is_guid TEXT PRIMARY KEY, is_modtime TEXT, is_prevfileok TEXT, "
                + "is_zipfileok INTEGER, is_thumbsrendered INTEGER, is_prevurl TEXT DEFAULT '', "
                + "is_pdffileok INTEGER DEFAULT 0, is_hascover INTEGER DEFAULT 0, is_price TEXT DEFAULT '', "
                + "is_date TEXT DEFAULT '', is_date_str TEXT DEFAULT '', is_name TEXT DEFAULT '', "
                + "is_desc TEXT DEFAULT '', is_icurl TEXT DEFAULT '', is_subscribed INTEGER DEFAULT 0, "
                + "is_productid TEXT DEFAULT '', is_moddate TEXT DEFAULT '', is_last_index INTEGER DEFAULT 0)");
        old.execSQL("CREATE UNIQUE INDEX idx_issue_primary ON ISSUE(is_guid)");
        old.execSQL("CREATE TABLE ARTICLE(ar_isguid TEXT, ar_href TEXT, ar_path TEXT, ar_index INTEGER, "
                + "ar_title TEXT, ar_section TEXT, ar_url TEXT, ar_id TEXT, PRIMARY KEY (ar_isguid, ar_index))");
        // both files once: the ePub wins; its date is older than the server's
        row(old, "mag-2026-04", "2026-04-01", "Spring by the Sea", 1, 1, "2025-12-01T10:00:00.000+0100", "", 3);
        // an issue the server no longer lists, its PDF on the device
        row(old, "old-2025-12", "2025-12-01", "Harbour Lights", 0, 1, "2025-12-01T08:00:00.000+0000", "€3.99", 7);
        row(old, "old-2025-11", "2025-11-01", "Autumn Nets", 0, 0, "", "€3.99", 0);
        // Setting user_version to 8 makes the app see an old file and run its upgrade when it
        // opens it. Closing the handle releases the file before the app opens it.
        old.setVersion(8);
        old.close();

        IssueListActivity list = startApp(PHONE);
        ProdManager pm = ProdManager.getInstance();

        // This row was written with both flags set. It is expected back as a multi-format issue
        // whose ePub is downloaded and whose PDF has no data, so is_zipfileok is read as the ePub
        // flag.
        IssueManager spring = pm.findIssueByGuid("mag-2026-04");
        assertEquals(IssueStatus.stMultiFormat, spring.getStatus());
        assertEquals(IssueFormatStatus.fstDownloaded, spring.ePubFormat.getStatus());
        // The stored time carried a +0100 offset and is expected back with +0000, one hour
        // earlier, so the upgrade rewrites it to a zero offset.
        assertEquals("2025-12-01T09:00:00.000+0000", spring.ePubFormat.modDate);
        assertEquals(3, spring.ePubFormat.lastIndex);
        assertTrue("older than the server's date", spring.ePubFormat.hasUpdate());
        assertEquals(IssueFormatStatus.fstNoData, spring.pdfFormat.getStatus());
        // The list item must agree with the formats: read and update for the ePub, delete, and
        // download for the PDF.
        String shown = texts(list.getWindow().getDecorView());
        assertTrue(shown,
                shown.contains("Spring by the Sea | April 2026 | Read ePub | Update | Delete | Download PDF"));

        // The server no longer lists this issue, but its PDF flag is set, so it is rebuilt from
        // its stored row alone. Its name, price, last index and preview URL all come from the
        // columns written by row.
        IssueManager kept = pm.findIssueByGuid("old-2025-12");
        assertEquals("Harbour Lights", kept.issName);
        assertNull(kept.ePubFormat);
        assertEquals(IssueStatus.stDowloaded, kept.getStatus());
        assertEquals(7, kept.pdfFormat.lastIndex);
        assertFalse("the one stored date is both local and server date", kept.pdfFormat.hasUpdate());
        assertEquals("€3.99", kept.storePrice);
        assertEquals("https://app.publisher.example/old-2025-12.png", kept.serverPrevUrl);
        // With neither file flag set, the row yields no issue, so the index lookup returns -1.
        assertEquals(-1, pm.findIssueIndexByGuid("old-2025-11"));

        // both formats of an issue the caller's list lacks: one issue holding both
        IssueManager.EPubFormat epub = new IssueManager.EPubFormat(kept);
        epub.downloaded = true;
        epub.save();
        ArrayList<IssueManager> found = new ArrayList<>();
        FilesDatabase.getInstance().getDownloadedIssues(list, found);
        List<IssueManager> same = found.stream().filter(im -> im.guid.equals("old-2025-12")).collect(toList());
        assertEquals(1, same.size());
        assertTrue(same.get(0).ePubFormat != null && same.get(0).pdfFormat != null);

        // status: downloading before preparing before the format buttons
        spring.pdfFormat.changeStatus(IssueFormatStatus.fstPreparing);
        assertEquals(IssueStatus.stPreparing, spring.getStatus());
        spring.ePubFormat.changeStatus(IssueFormatStatus.fstDownloading);
        assertEquals(IssueStatus.stDownloading, spring.getStatus());
        spring.ePubFormat.changeStatus(IssueFormatStatus.fstDefault);
        spring.pdfFormat.changeStatus(IssueFormatStatus.fstDefault);
        assertEquals(IssueStatus.stMultiFormat, spring.getStatus());
        assertEquals(IssueFormatStatus.fstDownloaded, spring.ePubFormat.getStatus());

        // cleared while a format save waits in the queue: the save does nothing and reports back
        CountDownLatch busy = new CountDownLatch(1);
        hold(AsyncTaskQueue.getDatabaseInstance(), busy, false);
        // A one-element array lets the anonymous listener set a flag that the test body can read.
        boolean[] saved = {false};
        kept.pdfFormat.saveAsync(new TaskListener() {
            @Override
            public void onFinished() {
                saved[0] = true;
            }
        });
        FilesDatabase.clear();
        busy.countDown();
        runUntil(() -> saved[0]);
    }

    /**
     * Inserts one ISSUE row with the columns the upgrade reads. zip and pdf fill the ePub and PDF
     * flags, modDate fills the stored modification time, and lastIndex fills is_last_index.
     */
    private static void row(SQLiteDatabase db, String guid, String date, String name, int zip, int pdf,
            String modDate, String price, int lastIndex) {
        ContentValues cv = new ContentValues();
        cv.put("is_guid", guid);
        cv.put("is_modtime", "");
        cv.put("is_prevfileok", 1);
        cv.put("is_zipfileok", zip);
        cv.put("is_pdffileok", pdf);
        cv.put("is_thumbsrendered", 1);
        cv.put("is_prevurl", "https://app.publisher.example/" + guid + ".png");
        cv.put("is_price", price);
        cv.put("is_date", date);
        // The first seven characters, the year and month of a year-month-day date, fill
        // is_date_str.
        cv.put("is_date_str", date.substring(0, 7));
        cv.put("is_name", name);
        cv.put("is_subscribed", 1);
        cv.put("is_moddate", modDate);
        cv.put("is_last_index", lastIndex);
        // insertOrThrow makes a duplicate guid fail the test at once, where insert would only
        // return -1.
        db.insertOrThrow("ISSUE", null, cv);
    }
}
