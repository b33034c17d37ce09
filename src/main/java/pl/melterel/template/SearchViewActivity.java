/*
 * Searches an issue's articles (EPUB) or pages (PDF), limited to the index list passed in the
 * intent, and shows the hits in a grid of thumbnails. onCreate reads the issue guid, the indexes
 * and the format from the intent, and restarts the app when data is not loaded or the issue is not
 * found. doSearch runs the search as a task on the shared PDF render queue and fills foundIndexes.
 * refreshList then rebuilds the adapter from those results. Layout size changes set the column
 * count and either repeat a search restored from saved state or redraw the list. Tapping a hit
 * opens the matching viewer with the whole hit list.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

public class SearchViewActivity
		extends AppCompatActivity
		implements TextView.OnEditorActionListener, FoundItemView.OnFoundClickListener {
	private static final String TAG = "SearchViewActivity";
	private static final String KEY_SEARCH_TEXT = "searchText";
	/**
	 * Column counts: 3 when the layout is not taller than wide, 2 when width < height.
	 */
	private static final int horizontalColumnCount = 3;
	private static final int verticalColumnCount = 2;

	private int width;
	private int height;
	/**
	 * True once a result list is shown; size changes redraw only while it is set.
	 */
	private boolean showingResult;
	/**
	 * Set from saved state and used once, by the first size callback, which repeats the search.
	 */
	private String restoredSearchText;
	/**
	 * Saved in onSaveInstanceState so a recreated activity can repeat the search.
	 */
	private String lastSearchedText;
	private IssueManager im;
	private Format format;
	/**
	 * These lists are filled by the search task on the queue's thread and read on the main thread.
	 */
	private volatile ArrayList<Integer> indexes;
	private volatile ArrayList<Integer> foundIndexes = new ArrayList<>();
	private EditText edText;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private FoundAdapter adapter;
	private ArrayList<FoundData> adapterData = new ArrayList<>();
	private CustomRelativeLayout layMain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Without loaded data and with no full load running, the screen is not built; the activity
		// finishes and the app restarts.
		if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
			restart();
		} else {
			AsyncTaskQueue.getPdfRenderInstance().renew();
			String issueGuid = getIntent().getStringExtra("issueGuid");
			im = ProdManager.getInstance().findIssueByGuid(issueGuid);
			if (im != null) {
				indexes = getIntent().getIntegerArrayListExtra("indexes");
				if (getIntent().getStringExtra("format").equals("EPUB")) {
					format = Format.fmtEPub;
				} else {
					format = Format.fmtPdf;
				}
				Toolbar tb = findViewById(R.id.toolbarSearch);
				setSupportActionBar(tb);
				tb.setNavigationIcon(R.drawable.arrow_back);
				tb.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

				if (savedInstanceState != null) {
					restoredSearchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
					// A saved search text means results were showing, so the first size pass
					// reruns the search.
					showingResult = restoredSearchText != null;
				}
				layMain = findViewById(R.id.laySearchMain);
				// Width and height are known only here, so results are drawn after layout, when
				// the column count can be computed.
				layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
					@Override
					public void sizeChanged(Object o, int w, int h) {
						width = w;
						height = h;
						if (showingResult) {
							if (restoredSearchText != null) {
								doSearch(restoredSearchText);
								restoredSearchText = null;
							} else {
								refreshList();
							}
						}
					}
				});
				edText = findViewById(R.id.edSearch);
				edText.setTypeface(Fonts.robotoRegular);
				edText.setOnEditorActionListener(this);
				recyclerView = findViewById(R.id.recSearch);
				// At this point width and height are both 0, and 0 < 0 is false, so the grid
				// starts with 3 columns; refreshList resets the span count later.
				layoutManager = new GridLayoutManager(this, getColumnCount(), GridLayoutManager.VERTICAL, false);
				recyclerView.setLayoutManager(layoutManager);

				// Phones are locked to sensor portrait; tablets may rotate.
				if (!Utils.isTablet) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			} else {
				restart();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This is null when nothing has been searched, so a restore leaves showingResult false.
		outState.putString(KEY_SEARCH_TEXT, lastSearchedText);
		super.onSaveInstanceState(outState);
	}

	private void restart() {
		finish();
		CustomApplication.restart();
	}

	private int getColumnCount() {
		return width < height ? verticalColumnCount : horizontalColumnCount;
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		Stat.getInstance().activityStarted();
		Stat.getInstance().add(Stat.statOtherOpened, "");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		Stat.getInstance().activityStopped();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart()");
		AsyncTaskQueue.getPdfRenderInstance().renew();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs 'app activate' App Event.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d(TAG, "onEditorAction()");
		// Only the keyboard's search action with a non-empty field starts a search; returning true
		// consumes that action.
		if (!edText.getText().toString().equals("") && actionId == EditorInfo.IME_ACTION_SEARCH) {
			doSearch(edText.getText().toString().trim());
			return true;
		} else {
			return false;
		}
	}

	private void doSearch(final String text) {
		Log.d(TAG, String.format("doSearch(%s)", text));
		lastSearchedText = text;
		// Until the search ends, a size change (the keyboard hiding) refreshes no list.
		showingResult = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding the keyboard causes the size change that the comment above refers to.
		imm.hideSoftInputFromWindow(edText.getWindowToken(), 0);
		Utils.Busy.show(this, getString(R.string.busy_title_search));
		// Cleared before queueing, so hits from the previous search do not mix with the new ones.
		foundIndexes.clear();
		QueueAsyncTask task = new QueueAsyncTask() {
			@Override
			protected Void doInBackground(Void... args) {
				// EPUB tests each listed article with containsText; PDF asks the document for the
				// matching indexes within the same list.
				switch (format) {
					case fmtEPub:
						for (Integer i : indexes) {
							ArtData art = im.ePubFormat.getArtList().get(i);
							if (art.containsText(text)) {
								foundIndexes.add(i);
							}
						}
						break;
					case fmtPdf:
						foundIndexes.addAll(im.pdfFormat.getDocument().findText(text, indexes));
						break;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// refreshList builds the grid and hides the busy indicator shown in doSearch.
				refreshList();
				super.onPostExecute(aVoid);
			}
		};
		AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
	}

	private void refreshList() {
		Log.d(TAG, String.format("refreshList() /found items: %d", foundIndexes.size()));
		// The span count is recomputed on each refresh, so a rotation changes the column count.
		int columnCount = getColumnCount();
		layoutManager.setSpanCount(columnCount);
		int gap = getResources().getDimensionPixelSize(R.dimen.issueListTabletGap);
		adapterData.clear();
		for (Integer i : foundIndexes) {
			adapterData.add(new FoundData(i, getItemTitle(i)));
		}
		// Thumbnails come from the ThumbSource of the same format that was searched.
		ThumbSource src = format == Format.fmtEPub ? im.ePubFormat.getThumbs() : im.pdfFormat.getThumbs();
		adapter = new FoundAdapter(adapterData, src, columnCount, gap, this);
		// Once an adapter exists, swapAdapter with false replaces it without forcing every
		// existing item view to be recycled.
		if (recyclerView.getAdapter() != null) {
			recyclerView.swapAdapter(adapter, false);
		} else {
			recyclerView.setAdapter(adapter);
		}
		// Set here so later size changes redraw the list.
		showingResult = true;
		Utils.Busy.hide();
	}

	/**
	 * EPUB items take the article title; PDF items are 1-based page numbers, so index 0 becomes
	 * "1".
	 */
	private String getItemTitle(int index) {
		switch (format) {
			case fmtEPub:
				return im.ePubFormat.getArtList().get(index).getTitle();
			case fmtPdf:
				return String.valueOf(index + 1);
		}
		return null;
	}

	/**
	 * Opens the viewer with the full hit list and the position of the tapped index: with hits [2,
	 * 7, 9], tapping 7 passes 1.
	 */
	@Override
	public void onClick(int index) {
		switch (format) {
			case fmtEPub:
				Intent articleIntent = new Intent();
				articleIntent.setClass(this, ArtViewActivity.class);
				articleIntent.putExtra("artCurrent", false);
				articleIntent.putExtra("issueGuid", im.guid);
				articleIntent.putIntegerArrayListExtra("indexes", foundIndexes);
				articleIntent.putExtra("artShowIndex", foundIndexes.indexOf(index));
				startActivity(articleIntent);
				break;
			case fmtPdf:
				Intent pdfIntent = new Intent();
				pdfIntent.setClass(this, PdfViewActivity.class);
				pdfIntent.putExtra("pdfCurrent", false);
				pdfIntent.putExtra("issueGuid", im.guid);
				pdfIntent.putIntegerArrayListExtra("indexes", foundIndexes);
				pdfIntent.putExtra("pdfShowIndex", foundIndexes.indexOf(index));
				startActivity(pdfIntent);
				break;
		}
	}

	private static class FoundViewHolder extends RecyclerView.ViewHolder {
		public FoundViewHolder(FoundItemView v) {
			super(v);
		}
	}

	private static class FoundData {
		public int index;
		public String title;

		public FoundData(int index, String title) {
			this.index = index;
			this.title = title;
		}
	}

	/**
	 * Binds found items to FoundItemView cells, sets their grid margins and tells each cell when
	 * it enters or leaves the window.
	 */
	private static class FoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private static final String TAG = "FoundAdapter";

		private ArrayList<FoundData> dataSet;
		private int columnCount;
		private int gap;
		private FoundItemView.OnFoundClickListener listener;
		private ThumbSource thumbSource;

		public FoundAdapter(ArrayList<FoundData> dataSet, ThumbSource src, int columnCount, int gap,
							FoundItemView.OnFoundClickListener listener) {
			// The list is copied, so refreshList clearing adapterData does not change an adapter
			// that is already showing.
			this.dataSet = new ArrayList<>(dataSet);
			this.thumbSource = src;
			this.columnCount = columnCount;
			this.gap = gap;
			this.listener = listener;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FoundViewHolder(new FoundItemView(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			FoundItemView v = (FoundItemView) holder.itemView;
			FoundData data = dataSet.get(position);
			v.setData(data.index,
					  data.title,
					  thumbSource.getPixelFilePath(data.index),
					  thumbSource.getWidth(),
					  thumbSource.getHeight());

			RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
																		 RecyclerView.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = gap;
			lp.rightMargin = gap;
			// Every cell gets a right and bottom gap, while only the first row gets a top gap and
			// only the first column a left gap, so each gap is a single gap wide. With 3 columns,
			// positions 0–2 get top gaps and positions 0, 3, 6 get left gaps.
			if (position < columnCount) {
				lp.topMargin = gap;
			}
			if (position % columnCount == 0) {
				lp.leftMargin = gap;
			}
			v.setLayoutParams(lp);
			v.setOnFoundClickListener(listener);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			((FoundItemView) holder.itemView).onShow();
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			((FoundItemView) holder.itemView).onHide();
		}

		@Override
		public int getItemCount() {
			return dataSet.size();
		}
	}
}
