/*
 * Native entry points that open PDF documents from a path or a byte array, read page counts and
 * sizes, and search text. They also render page regions into ARGB pixel arrays. Documents and
 * pages travel as long handles, which are released through closePage and closeDocument.
 */
package pl.melterel.template;

/**
 * JNI bindings of the native PDF library (libcustpdfium, loaded by PdfGlobal).
 */
class NativeMethods {

    static native void initLibrary();

    static native void destroyLibrary();

    static native long loadDocument(String path, String password);

    static native long loadMemDocument(byte[] data, int length);

    static native int getPageCount(long doc);

    static native void getPageSizeByIndex(long doc, int index, double[] size);

    static native int[] findText(long doc, String text, int[] pageIndexes);

    static native long loadPage(long doc, int index);

    static native void renderPage(long page, int bmpWidth, int bmpHeight, int[] argb, int startX, int startY, int sizeX, int sizeY, int rotate, int flags);

    static native void closePage(long page);

    static native void closeDocument(long doc);
}
