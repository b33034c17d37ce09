/*
 * Wraps one natively loaded PDF document, held as a long handle, opened either from a file path
 * with a password or from an in-memory byte array. The page count is read once at construction and
 * cached, while page size, text search and rendering each pass the handle to NativeMethods.
 * Rendering opens and closes a native page within each call. close releases the whole document and
 * sets the handle to 0, which any later native call then receives.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;

public class PdfDocument {

    private static final String TAG = "PdfDocument";
    /**
     * Native document handle. close treats 0 as already closed, so a second close does nothing.
     */
    private volatile long nativeDoc;
    private volatile int pageCount;
    /**
     * Two-element buffer that the native size call fills and getPageSize reads as x then y; it is
     * reused by every call, so each call overwrites the previous values.
     */
    private volatile double[] size = new double[2];

    public PdfDocument(String filePath, String password) {
        Log.d(TAG, String.format("PdfDocument(%s)", filePath));
        nativeDoc = NativeMethods.loadDocument(filePath, password);
        pageCount = NativeMethods.getPageCount(nativeDoc);
    }

    public PdfDocument(byte[] content) {
        Log.d(TAG, String.format("PdfDocument(content[size=%d])", content.length));
        nativeDoc = NativeMethods.loadMemDocument(content, content.length);
        pageCount = NativeMethods.getPageCount(nativeDoc);
    }

    public int getPageCount() {
        Log.d(TAG, "getPageCount()");
        return pageCount;
    }

    public PointF getPageSize(int index) {
        Log.d(TAG, String.format("getPageSize(%d)", index));
        NativeMethods.getPageSizeByIndex(nativeDoc, index, size);
        return new PointF((float) size[0], (float) size[1]);
    }

    /**
     * Copies the page index list into an int array for the native search, then boxes the returned
     * indexes back into a new list sized to the result.
     */
    public ArrayList<Integer> findText(String text, ArrayList<Integer> indexes) {
        Log.d(TAG, String.format("findText(%s)", text));
        int[] pageIndexes = new int[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
            pageIndexes[i] = indexes.get(i);
        }
        int[] foundIndexes = NativeMethods.findText(nativeDoc, text, pageIndexes);
        ArrayList<Integer> list = new ArrayList<>(foundIndexes.length);
        for (int foundIndex : foundIndexes) {
            list.add(foundIndex);
        }
        return list;
    }

    public void renderPage(Bitmap bitmap, int pageIndex, int startX, int startY, int sizeX, int sizeY, int rotate, int flags) {
        Log.d(TAG, String.format("renderPage(%d, %d, %d)", pageIndex, sizeX, sizeY));
        long page = 0;
        int[] array = null;
        try {
            // Pixel count of the whole bitmap, e.g. 800x600 gives 480000, so the buffer covers
            // every bitmap pixel whatever the sizeX/sizeY render area is.
            int length = bitmap.getWidth() * bitmap.getHeight();
            Log.d(TAG, "renderPage() /NativeMethods.loadPage()");
            page = NativeMethods.loadPage(nativeDoc, pageIndex);
            // A 0 handle means the page did not load; the bitmap is then left untouched and
            // nothing is closed.
            if (page != 0) {
                array = Array.getInstance().getArray(length);
                Log.d(TAG, "renderPage() /NativeMethods.renderPage()");
                NativeMethods.renderPage(page, bitmap.getWidth(), bitmap.getHeight(), array, startX, startY, sizeX, sizeY, rotate, flags);
                // Stride equals the bitmap width, so the buffer is read as tightly packed rows
                // starting at offset 0.
                bitmap.setPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        } finally {
            // Closing in finally releases the native page even if rendering or setPixels throws.
            if (page != 0) {
                Log.d(TAG, "renderPage() /NativeMethods.closePage()");
                NativeMethods.closePage(page);
            }
        }
    }

    public void close() {
        Log.d(TAG, "close()");
        if (nativeDoc != 0) {
            NativeMethods.closeDocument(nativeDoc);
            nativeDoc = 0;
        }
    }
}
