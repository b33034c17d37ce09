/*
 * Keeps one issue's preview image on disk in step with the server URL held by its IssueManager,
 * and turns it into scaled bitmaps. getPreviewAsync first drops a preview fetched from an outdated
 * URL, then downloads the file on the preview-load queue unless it is already marked present,
 * saving the IssueManager via FilesDatabase after each change. genScaledPreview decodes a bitmap
 * on the render queue when the file is present; otherwise the request waits in waitingQueue, which
 * is replayed after a successful download. The foreign listener is told of each finish or error
 * alongside the caller's own listener.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class IssuePrevData {
    private static final String TAG = "IssuePrevData";

    private static final String filename = "fprev.jpg";

    private static final String pixelFileName = "fprev";

    private IssueManager im;
    private volatile boolean loading;
    private volatile boolean failed;
    private TaskListener foreignListener;
    /**
     * Pending scaled-preview requests keyed by listener, each with its requested width and height.
     */
    private HashMap<GenScaledPreviewListener, Pair<Integer, Integer>> waitingQueue = new HashMap<>();

    public IssuePrevData(IssueManager im) {
        this.im = im;
    }

    public void getPreviewAsync(final TaskListener listener) {
        Log.d(TAG, String.format("getPreviewAsync() /im: %s", im.toString()));

        // A file marked present but fetched from a different URL than the server now reports is
        // stale. The new URL is recorded and the flag cleared and saved, and only then is the old
        // file deleted and a fresh download started.
        if (im.prevFileOK && !im.prevUrl.equals(im.serverPrevUrl)) {
            im.prevUrl = im.serverPrevUrl;
            im.prevFileOK = false;
            FilesDatabase.getInstance().saveIssueAsync(im, new TaskListener() {
                @Override
                public void onFinished() {
                    im.deleteIssuePrevAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            getPreviewContinueAsync(listener);
                        }
                    });
                }
            });
        } else {
            getPreviewContinueAsync(listener);
        }
    }

    private void getPreviewContinueAsync(final TaskListener listener) {
        Log.d(TAG, String.format("getPreviewContinueAsync() /im: %s", im.toString()));
        // A file already marked present completes at once, without touching the waiting queue.
        if (im.prevFileOK) {
            if (foreignListener != null)
                foreignListener.onFinished();
            if (listener != null)
                listener.onFinished();
        } else {

            FileLoadTask task = new FileLoadTask("GET", im.serverPrevUrl, getPath(), null, true);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    // State is saved before waiting requests are replayed, because each replayed
                    // request goes through FilesDatabase.loadIssueAsync before checking
                    // prevFileOK.
                    im.prevUrl = im.serverPrevUrl;
                    im.prevFileOK = true;
                    FilesDatabase.getInstance().saveIssueAsync(im, new TaskListener() {
                        @Override
                        public void onFinished() {
                            loading = false;
                            if (foreignListener != null)
                                foreignListener.onFinished();
                            executeWaitingQueue();
                            if (listener != null)
                                listener.onFinished();
                        }
                    });
                }
                @Override
                public void onError(int code, String errorInfo) {
                    // On error the waiting queue is not replayed, so its requests remain pending.
                    loading = false;
                    failed = true;
                    if (foreignListener != null)
                        foreignListener.onError(code, errorInfo);
                    if (listener != null)
                        listener.onError(code, errorInfo);
                }
            });

            loading = true;
            AsyncTaskQueue.getPreviewLoadInstance().addTask(task, false);
        }
    }

    private void executeWaitingQueue() {
        Log.d(TAG, String.format("executeWaitingQueue() /size: %d /im: %s", waitingQueue.size(), im.toString()));
        // Iterates a snapshot of the entries so that genScaledPreview adding to waitingQueue
        // cannot disturb the loop.
        Set<Map.Entry<GenScaledPreviewListener, Pair<Integer, Integer>>> entries =
                new HashSet<>(waitingQueue.entrySet());

        for (Map.Entry<GenScaledPreviewListener, Pair<Integer, Integer>> entry: entries) {
            genScaledPreview(entry.getValue().first, entry.getValue().second, entry.getKey());
        }
        waitingQueue.clear();
    }

    public void genScaledPreview(final int width, final int height, final GenScaledPreviewListener listener) {
        Log.d(TAG, String.format("genScaledPreview(%d) /im: %s", height, im.toString()));
        if (listener != null) {
            // A null listener makes the call a no-op; otherwise prevFileOK is checked only inside
            // the loadIssueAsync callback.
            FilesDatabase.getInstance().loadIssueAsync(im, new TaskListener() {
                @Override
                public void onFinished() {
                    if (im.prevFileOK) {
                        QueueAsyncTask task = new QueueAsyncTask() {
                            // Written on the background thread and read in onPostExecute on the
                            // main thread.
                            private volatile Bitmap bmp;

                            @Override
                            protected Void doInBackground(Void... voids) {
                                Log.d(TAG, String.format("genScaledPreview() /doInBackground() /im: %s", im.toString()));

                                bmp = BitmapData.loadFromFile(width, height, IssuePrevData.this.getPixelPath(height), IssuePrevData.this.getPath());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                Log.d(TAG, String.format("genScaledPreview() /onPostExecute() /im: %s", im.toString()));
                                listener.onFinished(bmp);
                                super.onPostExecute(aVoid);
                            }
                        };
                        AsyncTaskQueue.getBitmapRenderInstance().addTask(task, false);
                    } else {
                        // Preview file not ready yet; defer until the download completes
                        Log.d(TAG, String.format("genScaledPreview() /add to waitingQueue /im: %s", im.toString()));
                        // One pending request per listener: if a listener asks for 100x150 and
                        // then 200x300 before the download ends, only 200x300 is replayed.
                        if (waitingQueue.containsKey(listener)) {
                            waitingQueue.remove(listener);
                        }
                        waitingQueue.put(listener, new Pair<>(width, height));
                    }
                }
            });
        }
    }

    public void setListener(TaskListener listener) {
        this.foreignListener = listener;
    }

    /**
     * Location of the full-size downloaded preview inside the issue directory; scaled bitmaps are
     * decoded from it.
     */
    public String getPath() {
        return im.getIssueDir().getPath() + "/" + filename;
    }

    public String getPixelPath(int height) {
        return String.format(im.getIssuePrevDir().getPath() + "/" + pixelFileName, height);
    }

    /**
     * True once a download attempt has reported an error.
     */
    public boolean getFailed() {
        return failed;
    }
}
