/*
 * Usage statistics collector reached through one shared instance, which getInstance creates on
 * demand and clear closes and drops. Callers report events to add with one of the action codes,
 * and getActionDesc turns each code into a name for the log line. Activities report their start
 * and stop through activityStarted and activityStopped.
 */
package pl.melterel.template;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Statistics collector; its operations currently only log their calls.
 */
public class Stat {
	//Stat types
	public static final int statOtherOpened = 1;
	/**
	 * Codes passed to add; getActionDesc names each one, and any other value is logged as
	 * statUnknown.
	 */
	public static final int statApplicationActivate = 10;
	public static final int statApplicationDeactivate = 20;
	public static final int statFlipPageOpened = 100;
	public static final int statFlipMiniSectionPageOpened = 101;
	public static final int statArticlePageOpened = 110;
	public static final int statPDFPageOpened = 120;
	public static final int statTimelineOpened = 200;

	private static final String TAG = "Stat";

	/**
	 * Null until the first getInstance call, and again after clear.
	 */
	private static Stat stat;

	private OutputStreamWriter out;
	private Date today;
	private int index;
	private File statDir;
	private String currFileName;
	private File[] files;
	private final int lastDays = 7;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this fits in an int before it is widened to
	 * long.
	 */
	private final long oneDay = 1000 * 60 * 60 * 24;
	private boolean startedFlag;
	private boolean deactivatedFlag;
	private final String resFileName = "save.txt";
	/**
	 * Created when the instance is constructed and bound to that thread's Looper.
	 */
	private Handler handler = new Handler();

	private Stat() {
	}

	/**
	 * Created on the first call; after clear, the next call builds a new instance.
	 */
	public static Stat getInstance() {
		if (stat == null) {
			stat = new Stat();
		}
		return stat;
	}

	/**
	 * The instance is closed before the reference is dropped.
	 */
	public static void clear() {
		if (stat != null) {
			stat.close();
			stat = null;
		}
	}

	public void init() {
		Log.d(TAG, "init()");
	}

	public void open() {
		Log.d(TAG, "open()");
	}

	private void ensureNewFile() {
		Log.d(TAG, "ensureNewFile()");
	}

	public void add(int appSubAction, String data) {
		Log.d(TAG, String.format("add(%s, %s)", getActionDesc(appSubAction), data));
	}

	public void close() {
		Log.d(TAG, "close()");
	}

	public void sendAsync(final TaskListener listener) {
		Log.d(TAG, "sendAsync()");
	}

	/**
	 * Joins the statistics directory path and "save.txt" with "/".
	 */
	private String getStatPath() {
		return statDir.getPath() + "/" + resFileName;
	}

	private void sendFileAsync(final TaskListener listener) {
		Log.d(TAG, "sendFileAsync()");
	}

	private void sendNextFileAsync(TaskListener listener) {
		Log.d(TAG, "sendNextFileAsync()");
	}

	/**
	 * Activity calls this method after they start.
	 */
	public void activityStarted() {
		Log.d(TAG, "activityStarted()");
	}


	/**
	 * Activity calls this method before they stop.
	 */
	public void activityStopped() {
		Log.d(TAG, "activityStopped()");
	}

	/**
	 * Codes outside the known set map to "statUnknown", so add can log any value.
	 */
	private String getActionDesc(int action) {
		switch (action) {
			case statOtherOpened:
				return "statOtherOpened";
			case statApplicationActivate:
				return "statApplicationActivate";
			case statApplicationDeactivate:
				return "statApplicationDeactivate";
			case statFlipPageOpened:
				return "statFlipPageOpened";
			case statFlipMiniSectionPageOpened:
				return "statFlipMiniSectionPageOpened";
			case statArticlePageOpened:
				return "statArticlePageOpened";
			case statPDFPageOpened:
				return "statPDFPageOpened";
			case statTimelineOpened:
				return "statTimelineOpened";
			default:
				return "statUnknown";
		}
	}
}
