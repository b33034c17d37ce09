/*
 * Static helpers for an Android app, plus the startup and teardown sequence that brings its
 * singletons up and down. initApplication must run first, on the thread that will later receive
 * posted work: it creates the shared Handler, calls init() to cache the screen metrics and memory
 * limit, and uses those to size the bitmap and byte-buffer caches. Other helpers handle zip
 * extraction, file I/O, tag stripping, UTC date formatting, WebView and full-screen setup, and a
 * single shared progress dialog. No helper depends on another's state except mmToPix, which needs
 * the metrics that isTablet stores.
 */
package pl.melterel.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Pattern used by both dateToUTC overloads; Z reads and writes an RFC 822 offset such as
     * +0200.
     */
    private static final String dFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Screen diagonal in inches, cached by isTablet; 0 means it has not been measured yet.
     */
    private static double diagonalSize;
    /**
     * Filled by isTablet and read by mmToPix, so mmToPix needs init() to have run first.
     */
    private static DisplayMetrics dm;

    /**
     * Created in initApplication; until then runOnUIThread has no handler to post to.
     */
    private static Handler handler;

    public static boolean isTablet;

    private static boolean isInitialized;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenSize;

    /**
     * Product of the width and height, each rounded up to a power of two; it feeds the BitmapBag
     * size limit.
     */
    private static int powerScreenSize;
    private static long maxMem;

    /**
     * Runs only once; later calls return at once because isInitialized stays true. The local dm
     * shadows the static field, so only isTablet fills the field.
     */
    public static void init() {
        if (!isInitialized) {
            Context context = CustomApplication.getContext();

            isTablet = isTablet(context);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            screenSize = screenWidth * screenHeight;
            powerScreenSize = getNextHighestPO2(dm.widthPixels) * getNextHighestPO2(dm.heightPixels);
            maxMem = Runtime.getRuntime().maxMemory();
            isInitialized = true;
        }
    }

    /**
     * Returns the file's text, or an empty string when the file does not exist.
     */
    public static String getDeviceId()
    {
        String text = "";
        File file = new File("/mnt/inet/id.txt");
        if(file.exists()) text = getTextFromFile(file.getPath());
        return text;
    }

    /**
     * Falls back to an empty string when the package manager cannot find this package.
     */
    public static String getVersionName(Context context) {
        String ret;

        try
        {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.d(TAG, "getVersionName() /Exception: " + ex.getMessage());
            ret = "";
        }
        return ret;
    }

    public static int getVersionCode(Context context) {
        int ret = 0;
        try
        {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.d(TAG, "getVersionCode() /Exception: " + ex.getMessage());
        }
        return ret;
    }


    /**
     * For example, name 1.2 and code 12 give "1.2 (12)".
     */
    public static String getFullVersion(Context context) {
        return String.format("%s (%d)", getVersionName(context), getVersionCode(context));
    }

    /**
     * Returns true if at least one file entry was copied in full. It returns false for an archive
     * that holds only directories or only skipped entries. Directory entries are not created
     * themselves; the parent folders of each file are made on demand.
     */
    public static boolean extractZip(String ZipFileName, String OutDirName) {
        boolean ret = false;
        byte[] buffer = new byte[65536];
        ZipInputStream zis = null;

        try
        {
            zis = new ZipInputStream(new FileInputStream(ZipFileName));
            String basePath = new File(OutDirName + "/").getCanonicalPath();
            // The trailing separator stops a sibling folder such as out2 from passing the prefix
            // check meant for out.
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry())
            {
                if (!ze.isDirectory())
                {
                    String fileName = ze.getName();
                    fileName = fileName.replace("\\", "/");
                    File newFile = new File(OutDirName + "/" + fileName);
                    // An entry whose resolved path falls outside the output folder is logged and
                    // skipped; with output /x/out, the entry ../a.txt resolves to /x/a.txt and is
                    // skipped.
                    if (!newFile.getCanonicalPath().startsWith(basePath))
                    {
                        Log.d(TAG, "extractZip() /Skipped entry: " + fileName);
                        continue;
                    }
                    newFile.getParentFile().mkdirs();

                    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(OutDirName + "/" + fileName));
                    try
                    {
                        for (int n = zis.read(buffer); n != -1; n = zis.read(buffer))
                            fos.write(buffer, 0, n);
                        ret = true;
                    }
                    catch (Exception ex)
                    {
                        // A failure while copying one entry is logged, and the loop goes on to the
                        // next entry.
                        Log.d(TAG, "extractZip() /Exception: " + ex.toString());
                    }
                    finally { fos.close(); }
                }
            }
        }
        catch (IOException ex)
        {
            Log.d(TAG, "extractZip() /Exception: " + ex.toString());
        }
        finally
        {
            try
            {
                if (zis != null) zis.close();
            }
            catch (IOException ex)
            {
                Log.d(TAG, "extractZip() /Exception: " + ex.toString());
            }
        }
        return ret;
    }

    /**
     * When keepDir is true, the contents are removed but dir itself is kept. Subfolders are
     * always removed, because the recursion passes false.
     */
    public static void deleteDir(File dir, boolean keepDir)
    {
        if(dir.exists())
        {
            File[] files = dir.listFiles();
            if(files != null)
            for(File item : files)
                if(item.isFile()) item.delete();
                else if(item.isDirectory()) deleteDir(item, false);

            if(!keepDir) dir.delete();
        }
    }

    /**
     * Sizes the buffer from available() and does a single read, then decodes the bytes as UTF-8.
     * Any IOException is logged and gives an empty string.
     */
    public static String getTextFromFile(String fileName)
    {
        String ret = "";
        try
        {
            FileInputStream ifs = new FileInputStream(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(ifs, "UTF-8");

            char[] buffer = new char[ifs.available()];
            int size = inputStreamReader.read(buffer);
            inputStreamReader.close();
            ret = new String(buffer, 0, size);
        }
        catch (IOException ex)
        {
            Log.d(TAG, String.format("getTextFromFile() /Exception: %s", ex.toString()));
        }
        return ret;
    }

    /**
     * Replaces each tag with one space and trims the text between tags. The result itself is not
     * trimmed: "<p> Hi </p><b>x</b>" gives " Hi  x ", and "a<b" gives "a <b".
     */
    public static String removeTags(String html)
    {
        int lastPos = 0, pos = html.indexOf('<');

        StringBuilder builder = new StringBuilder(html.length());

        while (pos >= 0)
        {
            builder.append(html.substring(lastPos, pos).trim());

            builder.append(' ');
            // indexOf returns -1 when no '>' follows, so lastPos becomes 0; the check below
            // catches this.
            lastPos = html.indexOf('>', pos) + 1;
            if (lastPos == 0)
            {
                lastPos = pos; // an unclosed bracket and what follows it stay as text
                break;
            }
            pos = html.indexOf('<', lastPos);
        }

        builder.append(html.substring(lastPos).trim());

        return builder.toString();
    }

    /**
     * Copies the whole source in one channel transfer; the destination is created or truncated.
     * IOExceptions go to the caller instead of being logged.
     */
    public static void CopyFile(String from, String to) throws IOException {
        FileInputStream fis;
        FileChannel inChannel = null, outChannel = null;
        try {
            fis = new FileInputStream(from);
            try {
                inChannel = fis.getChannel();
                outChannel = new FileOutputStream(to).getChannel();

                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                if (inChannel != null)
                    inChannel.close();
            }
        } finally {
            if (outChannel != null) outChannel.close();
        }
    }

    /**
     * Turns on JavaScript and plugins and sets a high render priority. It also removes overscroll
     * glow, fading edges and both scrollbars.
     */
    public static void setWebViewParams(WebView mWebView) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setFadingEdgeLength(0);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Overwrites the file with the text in UTF-8; try-with-resources closes the writer and then
     * the stream. Errors are only logged.
     */
    public static void saveTextToFile(String fileName, String text) {
        Log.d(TAG, String.format("saveTextToFile(%s)", fileName));
        try (FileOutputStream ofs = new FileOutputStream(fileName);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(ofs, "UTF-8"))
        {
            outputStreamWriter.write(text);
        }
        catch (IOException ex)
        {
            Log.d(TAG, "saveTextToFile() /Exception: " + ex.toString());
        }
    }

    /**
     * Parses the input and prints the same instant in UTC: 10:00:00.000+0200 becomes
     * 08:00:00.000+0000. Text that does not match dFormat gives an empty string.
     */
    public static String dateToUTC(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(dFormat);
        String ret;
        try {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            ret = sdf.format(sdf.parse(date));
        } catch (ParseException e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Formats the instant in UTC with the same pattern the String overload uses.
     */
    public static String dateToUTC(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(dFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * The diagonal in inches is the square root of (w/xdpi)² + (h/ydpi)². For example, 1200x1920
     * at 224 dpi gives about 5.36 and 8.57 inches, a diagonal of about 10.1, which counts as a
     * tablet because it is over 6.6.
     */
    private static boolean isTablet(Context context) {
        if (diagonalSize == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            diagonalSize = Math.sqrt((dm.widthPixels / dm.xdpi * dm.widthPixels / dm.xdpi) + (dm.heightPixels / dm.ydpi * dm.heightPixels / dm.ydpi));
        }
        return (diagonalSize > 6.6);
    }

    /**
     * Converts millimetres to inches and then to pixels, truncating the result: 10 mm at 320 xdpi
     * gives 125.98, so it returns 125.
     */
    public static int mmToPix(float mm) {
        return (int) ((mm) / 25.4f * dm.xdpi);
    }

    /**
     * The order matters: init() must come before the bag sizing, because it supplies screenSize,
     * powerScreenSize and maxMem. The Handler is bound to the calling thread's Looper.
     */
    public static void initApplication() {
        Log.d(TAG, "initApplicationAsync()");
        handler = new Handler();

        AppConfig.init();
        Fonts.init();
        PdfGlobal.init();

        init();

        AppPref.getInstance().init();
        FilesDatabase.getInstance().init();
        ProdManager.getInstance().init();
        PurchaseManager.getInstance().init();
        AuthorizeManager.getInstance().init();

        // For a 1080x1920 screen with a 256 MiB heap, 2,073,600*6 + 2048*2048 = 16,635,904 is
        // below 16,777,216, so the smaller value is used. The byte bag gets min(24,883,200,
        // 33,554,432).
        long maxBagSize = Math.min(screenSize * 6 + powerScreenSize, maxMem / 16);
        BitmapBag.getInstance().setMaxSize(maxBagSize);
        ByteBufferBag.getInstance().setMaxSize(Math.min(screenSize * 3 * 4, maxMem / 8));
        Stat.getInstance().init();
        ErrorReporter.getInstance().init();
    }

    /**
     * Teardown waits until AsyncTaskQueue reports that all tasks are destroyed. It then clears the
     * singletons and notifies the listener if one was given, which may be null.
     */
    public static void clearApplicationAsync(final TaskListener listener) {
        Log.d(TAG, "clearApplicationAsync()");
        AsyncTaskQueue.destroyAll(new OnDestroyListener() {
            @Override
            public void destroyed() {
                Stat.clear();

                ByteBufferBag.clear();
                BitmapBag.clear();
                AuthorizeManager.clear();
                PurchaseManager.clear();
                ProdManager.clear();
                FilesDatabase.clear();
                ErrorReporter.clear();
                AppPref.clear();
                PdfGlobal.destroy();

                if (listener != null) listener.onFinished();
            }
        });
    }

    /**
     * True only when this class and every listed subsystem report that they are initialized.
     */
    public static boolean isIsInitialized() {
        return Fonts.isInitialized() && PdfGlobal.isInitialized() && isInitialized && AppPref.isInitialized() && FilesDatabase.isInitialized() &&
                ProdManager.isInitialized() && PurchaseManager.isInitialized() && AuthorizeManager.isInitialized();
    }

    /**
     * True only when an active network exists and reports that it is connected.
     */
    public static boolean hasConnection(Context context) {
        Log.d(TAG, "hasConnection()");
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) return true;
        return false;
    }

    public static void setFullScreen(Activity activity) {

        // Hide the system bars; the flags used depend on the API level
        final View decorView = activity.getWindow().getDecorView();
        // New flags are ORed onto the current ones, so flags that are already set are kept.
        int uiOptions = decorView.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            uiOptions |=
                    View.SYSTEM_UI_FLAG_IMMERSIVE |// Set the immersive mode
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | //hide status bar
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On this branch, content is laid out under the bars, but the bars are not hidden.
            uiOptions |=
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        else
        {
            uiOptions |=
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The delay is in milliseconds; the runnable runs on the thread that called initApplication.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
            handler.postDelayed(runnable, delay);
    }

    public static void runOnUIThread(Runnable runnable) {
            runOnUIThread(runnable, 0);
    }

    /**
     * Holds at most one progress dialog at a time, shared by all callers.
     */
    public static class Busy
    {
        private static BusyDialog dlg;

        public static void show(Context context, String status)
        {
            // Only the first show creates the dialog; later calls just update its status text.
            // Dialog.show runs onCreate, so the views are bound before setData runs.
            if(dlg == null)
            {
                dlg = new BusyDialog(context);
                // The dialog cannot be dismissed with Back; only hide() closes it.
                dlg.setCancelable(false);
                dlg.show();
            }

            dlg.setData(status);
        }

        public static void hide()
        {
            if(dlg != null)
            {
                dlg.dismiss();
                // Clearing the reference lets the next show build a new dialog.
                dlg = null;
            }
        }

        private static class BusyDialog extends Dialog
        {
            public BusyDialog(Context context)
            {
                super(context);
            }

            private TextView labText;
            private ProgressBar pbWheel,
                    pbLine;

            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);

                // Must come before setContentView, or the window feature cannot be changed.
                requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The transparent window background lets the busy layout's own background show
                // through.
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                setContentView(R.layout.busy);

                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = getContext().getResources().getDimensionPixelSize(R.dimen.busyWidth);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(params);

                labText = (TextView) findViewById(R.id.labBusyText);
                labText.setTypeface(Fonts.robotoRegular);
                pbWheel = (ProgressBar) findViewById(R.id.pbBusyWheel);
                pbLine = (ProgressBar) findViewById(R.id.pbBusyLine);
            }

            public void setData(String status)
            {
                labText.setText(status);
                pbWheel.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the bar's space in the layout, which GONE would not.
                pbLine.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Subtracting one and spreading the top set bit into every lower bit gives all ones, and
     * adding one gives the next power of two: 1000 becomes 999, then 1023, then 1024. An exact
     * power stays the same, so 1024 gives 1024.
     */
    private static int getNextHighestPO2(int n)
    {
        n -= 1;
        n = n | (n >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        return (n | (n >> 32)) + 1;
    }
}
