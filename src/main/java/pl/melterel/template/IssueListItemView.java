package pl.melterel.template;

import android.content.Context;

/**
 * Regular grid item of the issue list.
 */
public class IssueListItemView extends IssueListBaseItem {
    public IssueListItemView(Context context) {
        super(context, R.layout.ui_issue_item);
    }
}
