/*
 * TaskListener with an extra load-step callback; when a subclass does not handle a step, it is
 * forwarded to the parent listener if one is set.
 */
package pl.melterel.template;

public class ServerTaskListener extends TaskListener {
    private final ServerTaskListener parent;

    public ServerTaskListener() {
        this(null);
    }

    public ServerTaskListener(ServerTaskListener parent) {
        super(parent);
        this.parent = parent;
    }

    public void onLoadStepFinished(LoadStep step) {
        if (parent != null)
            parent.onLoadStepFinished(step);
    }
}
