/*
 * A process-wide singleton that is registered as a Thread.UncaughtExceptionHandler. Its handler,
 * init and send methods log their call, and sendAsync then reports completion to the listener at
 * once. It also holds helpers that build timestamp file names, parse the date back out of such a
 * name, and sort files newest first.
 */
package pl.melterel.template;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

public class ErrorReporter implements Thread.UncaughtExceptionHandler
{
    private final String TAG = "ErrorReporter";
    private final String crashName = "crash.xml";

    /**
     * Lazily created by getInstance; clear drops it so the next call builds a fresh instance.
     */
    private static ErrorReporter reporter;
    private Thread.UncaughtExceptionHandler PreviousHandler;
    private File logDir;
    private File publicDir;
    private File[] logFiles;
    private volatile int logFileIndex;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the reporter,
     * and that thread must have a Looper.
     */
    private Handler handler = new Handler();

    public static ErrorReporter getInstance()
    {
        if (reporter == null)
        {
            reporter = new ErrorReporter();
        }
        return reporter;
    }

    public static void clear()
    {
        reporter = null;
    }

    public void init()
    {
        Log.d(TAG, "init()");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        Log.d(TAG, "uncaughtException()");
    }

    /**
     * Date fields are offset: the year counts from 1900 and the month from 0, hence the +1900 and
     * +1 so the name reads year, month, day, underscore, time.
     */
    private String getFileName(Date date)
    {
        return String.format("%04d%02d%02d_%02d%02d%02d.txt",
                date.getYear() + 1900,
                date.getMonth() + 1,
                date.getDate(),
                date.getHours(),
                date.getMinutes(),
                date.getSeconds());
    }

    /**
     * Reads only the first eight characters that getFileName writes as year, month and day, and
     * undoes its offsets; the time part is not parsed.
     */
    private Date getDate(String dateTime)
    {
        return new Date(Integer.valueOf(dateTime.substring(0, 4)) - 1900,
                        Integer.valueOf(dateTime.substring(4, 6)) - 1,
                        Integer.valueOf(dateTime.substring(6, 8)));
    }

    private void saveToFile(Date errorTime, StringBuilder errorReport)
    {
        Log.d(TAG, "saveToFile()");
    }

    public String getLastReportsPath(int maxFiles)
    {
        Log.d(TAG, String.format("getLastReportsPath(%d)", maxFiles));
        return "";
    }

    public void sendAsync(TaskListener listener)
    {
        Log.d(TAG, "sendAsync()");
        // The listener is called synchronously on the caller's thread, before sendAsync returns.
        if (listener != null)
        {
            listener.onFinished();
        }
    }

    private String getCrashPath()
    {
        return logDir.getPath() + "/" + crashName;
    }

    private void sendFileAsync(TaskListener listener)
    {
        Log.d(TAG, "sendFileAsync()");
    }

    private void sendNextFileAsync(TaskListener listener)
    {

    }

    private class FileComparator implements Comparator<File>
    {
        private Collator col;

        private FileComparator()
        {
            col = Collator.getInstance();
        }

        @Override
        public int compare(File file1, File file2)
        {
            // The negated collator result sorts names in descending order, so names built by
            // getFileName come out newest first.
            return -col.compare(file1.getName(), file2.getName());
        }
    }
}
