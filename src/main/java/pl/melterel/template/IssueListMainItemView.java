package pl.melterel.template;

import android.content.Context;

/**
 * The first, full-row item of the tablet list: a larger cover and the issue's description.
 */
public class IssueListMainItemView extends IssueListBaseItem {
    public IssueListMainItemView(Context context) {
        super(context, R.layout.ui_issue_main_item);
    }
}
