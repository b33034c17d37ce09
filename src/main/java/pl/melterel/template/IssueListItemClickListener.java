/*
 * Actions that a list item reports to its owner, each keyed by the issue's guid; the update and
 * delete actions also carry the format button.
 */
package pl.melterel.template;

/**
 * button: 1 = ePub, any other value = PDF.
 */
public interface IssueListItemClickListener {
    void onButtonUniClick(String guid, int button);
    void onButtonSubscribeClick(String guid);
    void onButtonCancelClick(String guid);
    void onCoverClick(String guid);
    void onCardClick(String guid);
    void onButtonUpdateClick(String guid, int button);
    void onButtonDeleteClick(String guid, int button);
}
