/*
 * Checks PdfDocument on a two-page PDF built in memory. The test covers page count and sizes, a
 * render of page 0 that must contain more than blank white, and findText, which matches regardless
 * of case and only within the pages it is given. The PDF is opened first from a temp file and then
 * from the same bytes in memory. pdf() writes each object in turn and records its byte offset for
 * the cross-reference table the library reads.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** PdfDocument over the native library PdfGlobal loads, on a two-page PDF made here. */
public class PdfDocumentTest extends AppHarness {

    @Test
    public void readsRendersAndSearchesPages() throws Exception {
        // Must run before any PdfDocument is made.
        PdfGlobal.init();
        // Sizes and texts pair up by index: page 0 is 200x300 with the first text, and page 1 is
        // 300x200 with the second.
        byte[] pdf = pdf(new int[][] {{200, 300}, {300, 200}}, "Harbour at dawn", "The lighthouse keeper");
        File file = File.createTempFile("PdfDocumentTest", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), pdf);
        PdfDocument doc = new PdfDocument(file.getPath(), null);

        assertEquals(2, doc.getPageCount());
        assertEquals(new PointF(200, 300), doc.getPageSize(0));
        assertEquals(new PointF(300, 200), doc.getPageSize(1));

        Bitmap bmp = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
        doc.renderPage(bmp, 0, 0, 0, 100, 150, 0, 0);
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 100; x++)
                colours.add(bmp.getPixel(x, y));
        // Requires the white background plus at least two other colours, which a blank or
        // single-colour render would not give.
        assertTrue(colours.toString(), colours.size() > 2 && colours.contains(0xFFFFFFFF));

        ArrayList<Integer> both = new ArrayList<>(Arrays.asList(0, 1));
        // The result lists the matching page indexes in order. The uppercase query still finds
        // page 1's lowercase text.
        assertEquals(Arrays.asList(1), doc.findText("LIGHTHOUSE", both));
        // h occurs on both pages, in Harbour and in lighthouse.
        assertEquals(Arrays.asList(0, 1), doc.findText("h", both));
        // Only page 0 is searched, so the lighthouse on page 1 is not reported.
        assertEquals(Arrays.asList(), doc.findText("lighthouse", new ArrayList<>(Arrays.asList(0))));
        assertEquals(Arrays.asList(), doc.findText("zebra", both));
        doc.close();

        PdfDocument mem = new PdfDocument(pdf);
        assertEquals(2, mem.getPageCount());
        assertEquals(Arrays.asList(0), mem.findText("harbour", both));
        mem.close();
    }

    /** A PDF whose page i has size sizes[i] and one line of Helvetica text near its top. */
    static byte[] pdf(int[][] sizes, String... texts) throws Exception {
        // Entry i becomes object i + 1: the catalog is 1, the Pages node 2 and the font 3.
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        // Holds the place of object 2, the Pages node, which can be written only once all its kids
        // are known.
        objs.add(null);
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < texts.length; i++) {
            // The text starts 10 units from the left and 30 below the top. For a 300-high page the
            // baseline is at y 270, since PDF y grows upward.
            String s = "BT /F1 14 Tf 10 " + (sizes[i][1] - 30) + " Td (" + texts[i] + ") Tj ET";
            // /Length counts characters, which equals bytes here because the content is ASCII
            // written as ISO-8859-1.
            objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
            // After the stream is added, objs.size() is that stream's object number. For the first
            // page, the stream is object 4 and this page object 5.
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes[i][0] + " " + sizes[i][1]
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + objs.size() + " 0 R >>");
            // Now that the page is added, objs.size() is the page's own object number.
            kids.append(objs.size()).append(" 0 R ");
        }
        objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + texts.length + " >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entry 0 is the free-list head, so the count is the number of objects plus one.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objs.size(); i++) {
            // Each offset is taken before its object is written. The padded entry is exactly 20
            // bytes with its trailing space and newline.
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // startxref must give the byte offset of the xref keyword, which is everything written so
        // far.
        int start = out.size();
        out.write((xref + "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
