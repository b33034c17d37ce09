/*
 * Read-only view of one issue for the list and its dialog. It covers the issue's identity, texts,
 * price, overall and per-format status, download phase and progress. It also registers change
 * listeners and requests a scaled preview asynchronously.
 */
package pl.melterel.template;

/**
 * What an issue item view and IssueDialog show of one issue.
 */
public interface IssueListData {
    String getGuid();
    String getName();
    String getDate();
    String getDescription();
    String getPrice();
    IssueStatus getStatus();
    boolean hasFormat(Format format);
    IssueFormatStatus getFormatStatus(Format format);
    boolean hasUpdate(Format format);
    boolean hasSingleFormat();
    String getPhase();
    int getProgress();
    void addListener(IssueListDataListener listener);
    void removeListener(IssueListDataListener listener);
    void genScaledPreview(int width, int height, GenScaledPreviewListener listener);
}
