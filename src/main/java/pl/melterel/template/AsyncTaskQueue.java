/*
 * Runs background tasks through eight shared, named queues. Each queue takes tasks in list order,
 * hands them to its own executor and caps how many run at once. Adding a task claims a run slot if
 * one is free and starts the head of the list. startNextTask then passes that slot from a finished
 * task to the next pending one, and gives it back when the list is empty. Destroying a queue drops
 * pending tasks, cancels running ones and reports through a listener once the last slot is freed.
 * destroyAll does this queue by queue, then forgets every instance so the getters build fresh
 * ones.
 */
package pl.melterel.template;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskQueue {
    private static final String TAG = "AsyncTaskQueue";

    private String name;
    private Executor executor;
    /**
     * Most tasks allowed to run together; fixed at construction.
     */
    private volatile int parallelCount;
    /**
     * Pending tasks, always taken from index 0.
     */
    private ArrayList<TypedQueueAsyncTask<? extends Object>> tasks = new ArrayList<>();
    private ArrayList<TypedQueueAsyncTask<? extends Object>> runningTasks = new ArrayList<>();
    /**
     * Number of claimed run slots, not the size of runningTasks. A slot is claimed before its task
     * is taken and stays claimed while startNextTask hands it on from task to task.
     */
    private volatile int runningCount = 0;
    private volatile boolean destroyed;
    /**
     * Set when destroy has to wait for running tasks, until the last slot is freed; while it or
     * destroyed is set, add calls are ignored.
     */
    private volatile boolean destroying;
    private volatile OnDestroyListener destroyListener;

    private AsyncTaskQueue(String name, Executor executor, boolean runSerially) {
        this.name = name;
        this.executor = executor;
        // Serial queues run one task at a time; others get one fewer than the processor count but
        // at least one, e.g. 8 processors give 7 and one processor gives max(0, 1) = 1.
        if (runSerially)
            parallelCount = 1;
        else
            parallelCount = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
    }

    public void addTask(TypedQueueAsyncTask<? extends Object> task, boolean addToBeginning) {
        Log.d(TAG, String.format("addTask() /name: %s", name));
        if (!destroying && !destroyed) {
            task.setQueue(this);
            if (addToBeginning)
                tasks.add(0, task);
            else
                tasks.add(task);
            // Claims a slot only when one is free; if all are busy, the new task waits for a
            // running chain to reach it.
            if (runningCount < parallelCount) {
                runningCount++;
                startNextTask(null);
            }
        }
    }

    public void addTasks(TypedQueueAsyncTask<? extends Object>[] taskArray, boolean addToBeginning) {
        Log.d(TAG, String.format("addTasks() /name: %s", name));
        if (!destroying && !destroyed) {
            int i = 0;
            // Null entries are skipped. With addToBeginning, the counter i keeps the array's order
            // at the head: [A, null, B] added before pending [X] gives [A, B, X].
            for (TypedQueueAsyncTask<? extends Object> currTask : taskArray) {
                if (currTask != null) {
                    currTask.setQueue(this);
                    if (addToBeginning) {
                        tasks.add(i, currTask);
                        i++;
                    } else
                        tasks.add(currTask);
                }
            }
            // Only one slot is claimed for the whole batch, even when several are free; further
            // slots are claimed only by later add calls.
            if (runningCount < parallelCount) {
                runningCount++;
                startNextTask(null);
            }
        }
    }

    public void removeTask(TypedQueueAsyncTask<? extends Object> task) {
        Log.d(TAG, String.format("removeTask() /name: %s", name));
        if (tasks.contains(task))
            tasks.remove(task);
    }

    /**
     * Dropping runTask and then taking the head keeps runningCount unchanged, so the slot moves to
     * the next task. With an empty list the slot is released instead, and if a destroy is waiting
     * and this was the last slot, the destroyed listener fires.
     */
    public void startNextTask(TypedQueueAsyncTask<? extends Object> runTask) {
        Log.d(TAG, String.format("startNextTask() /name: %s", name));
        if (runTask != null)
            runningTasks.remove(runTask);
        if (tasks.size() > 0) {
            TypedQueueAsyncTask<? extends Object> task = tasks.remove(0);
            runningTasks.add(task);
            task.executeOnExecutor(executor);
        } else {
            runningCount--;
            if (runningCount == 0 && destroying)
                fireDestroyed();
        }
    }

    public void destroy(OnDestroyListener listener) {
        Log.d(TAG, String.format("destroy() /name: %s", name));
        destroyListener = listener;
        // With nothing running, the queue is destroyed at once. Otherwise pending tasks are
        // cleared, running ones are cancelled, and fireDestroyed waits for startNextTask to free
        // the last slot.
        if (runningCount == 0)
            fireDestroyed();
        else {
            destroying = true;
            cancel();
        }
    }

    public void cancel() {
        Log.d(TAG, String.format("cancel() /name: %s", name));
        // runningCount is not touched here, so slots are freed only through startNextTask.
        tasks.clear();
        for (TypedQueueAsyncTask<? extends Object> task : runningTasks)
            task.cancel();
    }

    public boolean taskIsRunning(TypedQueueAsyncTask<? extends Object> task) {
        return runningTasks.contains(task);
    }

    private void fireDestroyed() {
        destroyed = true;
        destroying = false;
        if (destroyListener != null)
            destroyListener.destroyed();
    }

    /**
     * Clears both flags so a destroyed queue accepts tasks again.
     */
    public void renew() {
        destroying = false;
        destroyed = false;
    }

    /**
     * Each index below is a slot in instances, one per named queue.
     */
    private static final int queueCount = 8;
    private static final AsyncTaskQueue[] instances = new AsyncTaskQueue[queueCount];
    private static final int pdfRenderQueue = 0;
    private static final int bitmapRenderQueue = 1;
    private static final int loadQueue = 2;
    private static final int previewLoadQueue = 3;
    private static final int foundRenderQueue = 4;
    private static final int connectQueue = 5;
    private static final int databaseQueue = 6;
    private static final int helperQueue = 7;

    /**
     * Creates the queue at instanceIndex on first use; later calls return the stored one, whose
     * executor was fixed by that first call. Only the found-render index gets parallel slots;
     * every other index runs serially.
     */
    private static AsyncTaskQueue getInstance(String name, Executor executor, int
            instanceIndex) {
        if (instances[instanceIndex] == null)
            instances[instanceIndex] = new AsyncTaskQueue(name, executor, instanceIndex !=
                    foundRenderQueue);
        return instances[instanceIndex];
    }

    private static ThreadFactory defaultFactory = new AsyncQueueThreadFactory();

    public static AsyncTaskQueue getPdfRenderInstance() {
        return getInstance("pdfRenderQueue", Executors.newSingleThreadExecutor(defaultFactory),
                pdfRenderQueue);
    }

    public static AsyncTaskQueue getBitmapRenderInstance() {
        return getInstance("bitmapRenderQueue", Executors.newSingleThreadExecutor(defaultFactory),
                bitmapRenderQueue);
    }

    public static AsyncTaskQueue getLoadInstance() {
        return getInstance("loadQueue", Executors.newSingleThreadExecutor(defaultFactory),
                loadQueue);
    }

    public static AsyncTaskQueue getPreviewLoadInstance() {
        return getInstance("previewLoadQueue", Executors.newSingleThreadExecutor
                (defaultFactory), previewLoadQueue);
    }

    /**
     * The only queue built with parallel slots, so its cached pool can run several tasks at once.
     */
    public static AsyncTaskQueue getFoundRenderInstance() {
        return getInstance("foundRenderQueue", Executors.newCachedThreadPool(defaultFactory),
                foundRenderQueue);
    }

    /**
     * Though backed by a cached pool, this queue is serial and runs one task at a time.
     */
    public static AsyncTaskQueue getConnectInstance() {
        return getInstance("connectQueue", Executors.newCachedThreadPool(defaultFactory),
                connectQueue);
    }

    public static AsyncTaskQueue getDatabaseInstance() {
        return getInstance("databaseQueue", Executors.newSingleThreadExecutor(defaultFactory),
                databaseQueue);
    }

    public static AsyncTaskQueue getHelperInstance() {
        return getInstance("helperQueue", Executors.newSingleThreadExecutor(defaultFactory),
                helperQueue);
    }

    private static void clear() {
        for (int i = 0; i < queueCount; i++)
            instances[i] = null;
    }

    /**
     * Destroys instances one at a time from currentIndex upward, starting the next only from the
     * previous queue's destroyed callback. Null slots are skipped, and after index 7 all slots are
     * nulled and listener is told. E.g. with only queues 1 and 4 created: skip 0, destroy 1, skip
     * 2 and 3, destroy 4, skip 5 to 7, clear.
     */
    private static void destroyNextInstance(final int currentIndex, final OnDestroyListener
            listener) {
        if (instances[currentIndex] != null)
            instances[currentIndex].destroy(new OnDestroyListener() {
                @Override
                public void destroyed() {
                    if (currentIndex < queueCount - 1)
                        destroyNextInstance(currentIndex + 1, listener);
                    else {
                        AsyncTaskQueue.clear();
                        if (listener != null)
                            listener.destroyed();
                    }
                }
            });
        else {
            if (currentIndex < queueCount - 1)
                destroyNextInstance(currentIndex + 1, listener);
            else {
                AsyncTaskQueue.clear();
                if (listener != null)
                    listener.destroyed();
            }
        }
    }

    public static void destroyAll(final OnDestroyListener listener) {
        destroyNextInstance(0, listener);
    }

    /**
     * Unlike destroyAll, this keeps the instances and their flags; only pending and running work
     * is dropped.
     */
    public static void cancelAll() {
        for (AsyncTaskQueue instance : instances) {
            if (instance != null)
                instance.cancel();
        }
    }

    /**
     * One factory is shared by all queues, so thread numbers keep rising across them:
     * QueueAsyncTask #1, #2 and so on. Priority 3 is below Thread.NORM_PRIORITY (5).
     */
    private static class AsyncQueueThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "QueueAsyncTask #" + mCount.getAndIncrement());
            thread.setPriority(3);
            return thread;
        }
    }
}
