/*
 * Lifecycle callbacks of a list page refresh, each given the page that is refreshing.
 */
package pl.melterel.template;

public interface RefreshListener {
    void onStart(IssueListPageView sender);
    void onRefreshList(IssueListPageView sender);
    void onFinished(IssueListPageView sender);
}
