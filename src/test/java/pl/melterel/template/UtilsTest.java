/*
 * Checks helper classes on their own. Utils.extractZip unpacks archives that zip() builds with
 * path-escaping entry names. BitmapData falls back across sizes and handles a truncated file.
 * ArtData.containsText searches an HTML page. The text-size preference is read both through
 * AppPref and the settings screen. The first three tests write their input under the application's
 * files directory and look for results in the same folder.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.ListPreference;
import android.webkit.WebSettings;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** ePub unpacking, thumbnail files, article search and the reader's text size setting. */
public class UtilsTest extends AppHarness {
    /**
     * The parent of the extraction folders, so an escaped entry would land here, where the tests
     * look for it.
     */
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void extractZipSkipsEntriesOutsideFolder() throws Exception {
        File out = new File(dir, "epub");
        out.mkdirs();
        // The entries climb out directly, climb out after entering a subfolder, use a backslash,
        // and reach the sibling epub2, whose name starts with "epub" and so only passes a
        // prefix-only check.
        File zip = zip("ok.epub", "META-INF/container.xml", "../evil1.txt", "OEBPS/../../evil2.txt",
                "..\\evil3.txt", "../epub2/evil4.txt");
        // true: the valid entry is unpacked even though the escaping ones are skipped.
        assertTrue(Utils.extractZip(zip.getPath(), out.getPath()));
        assertTrue(new File(out, "META-INF/container.xml").isFile());
        for (String evil : new String[] {"evil1.txt", "evil2.txt", "evil3.txt", "epub2/evil4.txt"})
            assertFalse(evil, new File(dir, evil).exists());

        File none = new File(dir, "none");
        assertFalse("nothing written inside",
                Utils.extractZip(zip("bad.epub", "../evil5.txt").getPath(), none.getPath()));
        assertFalse(new File(dir, "evil5.txt").exists());
    }

    private File zip(String name, String... entries) throws Exception {
        File f = new File(dir, name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // Each entry gets the same small XML body; only the names matter here.
                z.write("<x/>".getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void thumbnailOfAnotherSizeOrCutShort() throws Exception {
        startApp(PHONE);
        // A 4x3 red bitmap, so any pixel read back, such as (3, 2), should be red.
        Bitmap saved = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.RED);
        String path = new File(dir, "th_0").getPath();
        BitmapData.saveToFile(saved, path);

        // no file at the asked size: the file of another size is used
        Bitmap found = BitmapData.loadFromFile(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), path);
        assertEquals(4, found.getWidth());
        assertEquals(3, found.getHeight());
        assertEquals(Color.RED, found.getPixel(3, 2));

        // a file cut short leaves the pixels clear
        new FileOutputStream(path + "_4x3.pixel").close();
        assertEquals(Color.TRANSPARENT, BitmapData.loadFromFile(found, path).getPixel(0, 0));
    }

    @Test
    public void articleSearchIgnoresTagsAndCase() throws Exception {
        File page = new File(dir, "harbour.html");
        Files.write(page.toPath(), ("<html><head><title>Harbour</title></head><body><h1>In the harbour</h1>"
                + "<p>The <b>Lighthouse</b>\n keeper's diary, <a href=\"tides.html\">spring tides</a></p>"
                + "</body></html>").getBytes("UTF-8"));
        ArtData art = new ArtData(null, "a1", "harbour.html", page.getPath(), "Harbour", "News", "", 0);
        // Matches across the closing b tag and the newline plus space before keeper's, ignoring
        // case.
        assertTrue(art.containsText("lighthouse KEEPER'S"));
        // Matches across the comma and the opening a tag before "spring".
        assertTrue(art.containsText("Diary, spring"));
        assertFalse("tag attributes are not text", art.containsText("tides.html"));
        assertFalse(art.containsText("<b>"));
        // An empty query matches nothing.
        assertFalse(art.containsText(""));
    }

    @Test
    public void textSizeDefaultAndSettingsChoice() throws Exception {
        // Sets up the application before AppPref is read.
        Utils.initApplication();
        AppPref pref = AppPref.getInstance();
        // TextSize order runs SMALLEST, SMALLER, NORMAL, LARGER, LARGEST, so NORMAL is 2, the
        // value the screen below shows.
        assertEquals(WebSettings.TextSize.NORMAL.ordinal(), pref.getTextSize());
        assertTrue(pref.getFirstStart());
        assertEquals("", pref.getEmail());

        // The settings screen keeps the same default and the reader reads what the user picks.
        PrefsViewActivity prefs = Robolectric.buildActivity(PrefsViewActivity.class).setup().get();
        ListPreference size = (ListPreference) prefs.findPreference("textSize");
        assertEquals("2", size.getValue());
        // The first row of the settings list opens the text-size choice dialog.
        Shadows.shadowOf(prefs.getListView()).performItemClick(0);
        run(100);
        AlertDialog dlg = (AlertDialog) latestDialog();
        // "Larger" sits at position 3, matching LARGER's ordinal, so the stored size reads back as
        // 3.
        dlg.getListView().performItemClick(findByText(dlg.getListView(), "Larger"), 3, 3);
        run(100);
        assertFalse(dlg.isShowing());
        assertEquals(3, pref.getTextSize());
    }
}
