/*
 * Callbacks fired when an issue's overall status or its download progress changes.
 */
package pl.melterel.template;

public interface IssueListDataListener {
    void onStatusChanged();
    void onProgressChanged();
}
