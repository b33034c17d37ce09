/*
 * AsyncTask base for tasks run through an AsyncTaskQueue, with no parameters, Integer progress and
 * a typed result. On completion the queue starts its next task, so setQueue must be called before
 * that; cancel marks the task and removes it from its queue.
 */
package pl.melterel.template;

import android.os.AsyncTask;
import android.util.Log;

public abstract class TypedQueueAsyncTask<Result> extends AsyncTask<Void, Integer, Result> {
    protected static String TAG = "TypedQueueAsyncTask";


    protected AsyncTaskQueue queue;
    protected boolean canceled;


    public void setQueue(AsyncTaskQueue queue) {
        this.queue = queue;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Subclasses overriding onPostExecute must call super, or the queue does not move on.
        queue.startNextTask(this);
    }

    protected void cancel() {
        Log.d(TAG, "cancel()");
        canceled = true;

        if (queue != null)
            queue.removeTask(this);
    }

    public boolean isCanceled() {
        return canceled;
    }
}
