/*
 * Callbacks of an asynchronous operation with a typed result; every default implementation does
 * nothing.
 */
package pl.melterel.template;

public class TypedTaskListener<T> {
    public void onFinished(T result) {
    }

    public void onError(int code, String info) {
    }

    public void onCanceled() {
    }

    public void onProgress(int pos, int max) {
    }
}
