/*
 * Shows a pull-to-refresh grid of issues built from ProdManager's issue list providers. A size
 * callback stores the view's width and height and posts refreshList. refreshList picks one column
 * on phones, or two or three on tablets by orientation, filters the providers by the current
 * selection and installs a new IssuesAdapter. refresh runs ProdManager's full load one at a time,
 * rebuilds the list when the prices step ends, and reports start, rebuild and end to the
 * RefreshListener. The activity stored by setActivity is what refresh hands to the loader.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class IssueListPageView extends FrameLayout {
    private static final String TAG = "IssueListPageView";

    /**
     * Selection values for setSelection: allIssues keeps every provider, myIssues drops those
     * whose status is stNotPurchased.
     */
    public static final int allIssues = 0;
    public static final int myIssues = 1;

    /**
     * Tablet column counts: three when width is not smaller than height, two when it is.
     */
    private static final int horizontalColumnCount = 3;
    private static final int verticalColumnCount = 2;

    private static final String KEY_SCROLL_POS = "scrollPos";

    private CustomRelativeLayout layMain;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private GridLayoutManager layoutManager;
    private ArrayList<IssueListProvider> providers = new ArrayList<>();
    private IssuesAdapter adapter;
    private IssueListItemClickListener itemClickListener;
    private RefreshListener refreshListener;
    private boolean refreshing;
    private Activity activity;
    private int width;
    private int height;
    private int issueSelection = 0;
    /**
     * Scroll position to apply on the next refreshList; -1 means none, and it is set back to -1
     * once applied.
     */
    private int restoredScrollPosition = -1;
    /**
     * When false, a swipe gesture only cancels the spinner instead of starting a load.
     */
    private boolean refreshingEnabled = true;

    public IssueListPageView(Context context) {
        super(context);
        init();
    }

    public IssueListPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.issue_list_page, this);

        layMain = findViewById(R.id.layIssueMain);
        recyclerView = findViewById(R.id.recIssue);
        refreshLayout = findViewById(R.id.swrIssue);

        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int w, int h) {
                // Size is stored before the rebuild because getColumnCount reads it; the rebuild
                // is posted so it runs after this callback returns rather than inside the size
                // change.
                width = w;
                height = h;
                layMain.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        });

        // Span count 2 is only a starting value; refreshList resets it from getColumnCount every
        // time.
        layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first entry spans the whole row, so on tablets the main item sits alone
                // above the grid; with a span count of 1 this changes nothing.
                if (position == 0) {

                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe while a full load is already running, or while refreshing is disabled,
                // just hides the spinner again.
                if (!ProdManager.getInstance().isFullLoading() && refreshingEnabled) {
                    refresh(null);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    public void enableRefreshing() {
        refreshingEnabled = true;
    }

    public void disableRefreshing() {
        refreshingEnabled = false;
    }

    public void setItemClickListener(IssueListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSelection(int sel) {
        issueSelection = sel;
    }

    public void startRefresh() {
        Log.d(TAG, "startRefresh()");
        refreshLayout.setRefreshing(true);
    }

    public void endRefresh() {
        Log.d(TAG, "endRefresh()");
        refreshLayout.setRefreshing(false);
    }

    /**
     * Rebuilds the whole list rather than updating it: span count, filtered providers and adapter
     * are all recreated. Before the first size callback width and height are both 0, which counts
     * as landscape and gives three tablet columns.
     */
    public void refreshList() {
        Log.d(TAG, String.format("refreshList() /selection: %d", issueSelection));

        int columnCount = getColumnCount();
        layoutManager.setSpanCount(columnCount);

        // The providers list is cleared and refilled in place, and the same list object is handed
        // to each new adapter.
        providers.clear();
        for (IssueListProvider prov: ProdManager.getInstance().getIssueListProviders()) {
            // A selection other than allIssues or myIssues adds nothing, leaving the list empty.
            switch(issueSelection) {
                case allIssues:
                    providers.add(prov);
                    break;
                case myIssues:
                    if (prov.getStatus() != IssueStatus.stNotPurchased)
                        providers.add(prov);
                    break;
            }
        }

        int gap = getResources().getDimensionPixelSize(Utils.isTablet
                ? R.dimen.issueListTabletGap
                : R.dimen.issueListPhoneGap);
        adapter = new IssuesAdapter(providers, columnCount, gap, itemClickListener);
        if (recyclerView.getAdapter() != null) {
            // Passing true makes RecyclerView recycle the old adapter's views rather than reuse
            // them with the new data and column count.
            recyclerView.swapAdapter(adapter, true);
        } else {
            recyclerView.setAdapter(adapter);
        }
        // Applied only after the new adapter is set, so the position refers to the freshly built
        // list.
        if (restoredScrollPosition >= 0) {
            recyclerView.scrollToPosition(restoredScrollPosition);
            restoredScrollPosition = -1;
        }
    }

    private int getColumnCount() {
        if (Utils.isTablet) {

            // Orientation is judged from the stored size: 800x1280 gives 2 columns, while 1280x800
            // or an unmeasured 0x0 gives 3.
            if (width < height) {
                return verticalColumnCount;
            } else {
                return horizontalColumnCount;
            }
        } else {
            return 1;
        }
    }

    /**
     * Only one load runs at a time: while refreshing is true, a second call starts nothing and
     * tells its listener onFinished at once, before the running load ends. Otherwise the caller's
     * listener is wrapped so finish and error reach it only after this view has reset its own
     * state.
     */
    public void refresh(final ServerTaskListener listener) {
        Log.d(TAG, "refresh()");
        if (!refreshing) {
            refreshing = true;
            if (refreshListener != null)
                refreshListener.onStart(IssueListPageView.this);
            loadFull(activity, new ServerTaskListener(listener) {
                @Override
                public void onLoadStepFinished(LoadStep step) {
                    // Only the lsPrices step triggers a rebuild and the onRefreshList report;
                    // other steps are ignored here.
                    if (step == LoadStep.lsPrices) {

                        refreshList();

                        if (refreshListener != null)
                            refreshListener.onRefreshList(IssueListPageView.this);
                    }
                }
                @Override
                public void onFinished() {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);

                    // Only a successful load clears the need-refresh preference; onError leaves it
                    // unchanged.
                    AppPref.getInstance().setNeedRefresh(false);

                    if (refreshListener != null)
                        refreshListener.onFinished(IssueListPageView.this);
                    if (listener != null)
                        listener.onFinished();
                }
                @Override
                public void onError(int code, String errorInfo) {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);

                    // On error the RefreshListener still receives onFinished, not a separate error
                    // call; only the caller's listener gets onError.
                    CustomAlert.showErorr(getContext(), errorInfo);

                    if (refreshListener != null)
                        refreshListener.onFinished(IssueListPageView.this);
                    if (listener != null)
                        listener.onError(code, errorInfo);
                }
            });
        } else {
            if (listener != null)
                listener.onFinished();
        }
    }

    private void loadFull(Activity act, ServerTaskListener listener) {
        Log.d(TAG, "loadFullAsync()");
        ProdManager.getInstance().loadFullAsync(act, listener);
    }

    /**
     * Binds each IssueListData to a main or regular item view and sets per-position margins so the
     * gap appears between and around grid cells.
     */
    private static class IssuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "IssuesAdapter";

        private static final int VIEW_MAIN = 1;
        private static final int VIEW_ITEM = 2;

        private ArrayList<? extends IssueListData> dataSet;
        private int columnCount;
        private int gap;
        private IssueListItemClickListener listener;

        public IssuesAdapter(ArrayList<? extends IssueListData> dataSet, int columnCount, int gap, IssueListItemClickListener listener) {
            this.dataSet = dataSet;
            this.columnCount = columnCount;
            this.gap = gap;
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {

            // Only tablets use the large main view, and only at position 0; on phones every row,
            // the first included, is a regular item.
            return Utils.isTablet && (position == 0) ? VIEW_MAIN : VIEW_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch(viewType) {
                case VIEW_MAIN:
                    return new ViewHolderMain(new IssueListMainItemView(parent.getContext()));
                case VIEW_ITEM:
                    return new ViewHolderItem(new IssueListItemView(parent.getContext()));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            IssueListBaseItem iv = (IssueListBaseItem)holder.itemView;
            iv.setData(dataSet.get(position));

            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // On tablets the main item gets only a bottom margin, and each grid item gets a right
            // margin plus a left margin when it starts a row. With 3 columns, positions 1, 4 and 7
            // get the left margin, so every cell has one gap on each side without doubling.
            lp.bottomMargin = gap;
            if (Utils.isTablet) {
                if (position > 0) {
                    lp.rightMargin = gap;
                    if ((position-1) % columnCount == 0)
                        lp.leftMargin = gap;
                }
            } else {
                lp.rightMargin = gap;
                lp.leftMargin = gap;
            }
            iv.setLayoutParams(lp);

            iv.setClickListener(listener);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            IssueListBaseItem item = (IssueListBaseItem)holder.itemView;
            item.onShow();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            IssueListBaseItem item = (IssueListBaseItem)holder.itemView;
            item.onHide();
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {
        public ViewHolderItem(IssueListItemView view) {
            super(view);
        }
    }

    private static class ViewHolderMain extends RecyclerView.ViewHolder {
        public ViewHolderMain(IssueListMainItemView view) {
            super(view);
        }
    }

    public void onSaveInstanceState(Bundle bundle) {

        // If no item is fully visible this stores RecyclerView.NO_POSITION (-1), which the restore
        // path then ignores.
        bundle.putInt(KEY_SCROLL_POS, layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    public void onRestoreInstanceState(Bundle bundle) {

        // Only stored here; the scroll happens on the next refreshList. A bundle without the key
        // yields 0, which scrolls to the top.
        restoredScrollPosition = bundle.getInt(KEY_SCROLL_POS);
    }

}
