/*
 * A queued async task with no result value, built on TypedQueueAsyncTask.
 */
package pl.melterel.template;

public abstract class QueueAsyncTask extends TypedQueueAsyncTask<Void> {
}
