package pl.melterel.template;

/**
 * Callbacks of an asynchronous operation. Every callback a subclass does not override is passed on
 * to the parent given at construction, if any.
 */
public class TaskListener {
    private final TaskListener parent;

    public TaskListener() {
        this(null);
    }

    public TaskListener(TaskListener parent) {
        this.parent = parent;
    }

    public void onFinished() {
        if (parent != null)
            parent.onFinished();
    }

    public void onError(int code, String info) {
        if (parent != null)
            parent.onError(code, info);
    }

    public void onCanceled() {
        if (parent != null)
            parent.onCanceled();
    }

    public void onProgress(int pos, int max) {
        if (parent != null)
            parent.onProgress(pos, max);
    }
}
