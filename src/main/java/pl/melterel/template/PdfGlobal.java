/*
 * Loads two native libraries once, when the class is first initialized, and switches the native
 * library's global state on and off through init and destroy. The initialized flag makes a
 * repeated init, or a destroy without init, do nothing.
 */
package pl.melterel.template;

import android.util.Log;

class PdfGlobal {

    private static final String TAG = "PdfGlobal";
    private static boolean initialized;

    static {
        Log.d(TAG, "System.loadLibrary(stlport_shared)");
        System.loadLibrary("stlport_shared");
        Log.d(TAG, "System.loadLibrary(custpdfium)");
        System.loadLibrary("custpdfium");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init() {
        Log.d(TAG, "init()");
        if (!initialized) {
            Log.d(TAG, "NativeMethods.initLibrary()");
            NativeMethods.initLibrary();
            initialized = true;
        }
    }

    public static void destroy() {
        Log.d(TAG, "destroy()");
        if (initialized) {
            Log.d(TAG, "NativeMethods.destroyLibrary()");
            NativeMethods.destroyLibrary();
            initialized = false;
        }
    }
}
