/*
 * Called with the issue manager and its previous status once that status changes.
 */
package pl.melterel.template;

public interface IssueStatusChangedListener {
    void onStatusChanged(IssueManager sender, IssueStatus oldStatus);
}
