/*
 * Shows the pages of one issue's PDF in a sliding page view, with a scrubber and a toolbar that
 * hide themselves after a delay. onCreate reads the issue id, page index list and start position
 * from the intent and wires the views, and onStart loads the document asynchronously. Pages are
 * shown only once the document is ready and the layout has reported a positive size, whichever
 * comes second. Each page change updates the scrubber, saves the position for a full issue and
 * records it in a back history; Back walks that history before tearing down the slide view and
 * leaving.
 */
package pl.melterel.template;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Stack;

public class PdfViewActivity extends AppCompatActivity implements OnSizeChangedListener, ScrubberView.ScrubberListener, PageSlideView.PageSlideListener {

    private static final String TAG = "PdfViewActivity";
    private static final String KEY_PAGE_INDEX = "pageIndex";
    /**
     * Milliseconds the bars stay visible after the last timer reset.
     */
    private static final int barsDelay = 3000;

    private PageSlideView slideView;
    private CardView toolbarCard;
    private IssueManager im;
    /**
     * Page indexes from the intent; the same list goes to the scrubber, the slide view and the
     * search screen.
     */
    private volatile ArrayList<Integer> indexes;
    private int height;
    private int width;
    /**
     * Current page position as passed to the slide and scrubber views; saved across recreation
     * under KEY_PAGE_INDEX.
     */
    private int indexInList;
    /**
     * Set on the first exit so the slide view is destroyed only once; later exits just finish.
     */
    private boolean cleared;
    /**
     * True when the intent flag pdfCurrent is set; only then is the position saved on page change
     * and the issue data cleared on exit.
     */
    private boolean fullIssue;
    /**
     * Set when the asynchronous document load completes; resize does nothing before that.
     */
    private boolean initialized;
    private PdfDocument doc;
    private ScrubberView scrubberView;
    private boolean barsVisible;
    private BarsHandler barsHandler = new BarsHandler(this);
    private WebView wvRender;
    /**
     * Back history of visited positions, seeded with the start position; the same position is
     * never pushed twice in a row.
     */
    private Stack<Integer> history = new Stack<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_view);
        // Without loaded app data and with no full load in progress, the screen is not built and
        // the app restarts instead.
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            restart();
        } else {
            Utils.setFullScreen(PdfViewActivity.this);
            AsyncTaskQueue.getPdfRenderInstance().renew();
            im = ProdManager.getInstance().findIssueByGuid(getIntent().getStringExtra("issueGuid"));
            if (im != null) {
                indexes = getIntent().getIntegerArrayListExtra("indexes");
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPdf);
                setSupportActionBar(toolbar);
                toolbar.setNavigationIcon(R.drawable.arrow_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                slideView = (PageSlideView) findViewById(R.id.slidePdf);
                slideView.setPageSlideListener(this);
                // A position saved during recreation takes precedence over the intent's start
                // position.
                if (savedInstanceState != null) {
                    indexInList = savedInstanceState.getInt(KEY_PAGE_INDEX);
                } else {
                    indexInList = getIntent().getIntExtra("pdfShowIndex", 0);
                }
                history.push(indexInList);
                fullIssue = getIntent().getBooleanExtra("pdfCurrent", false);
                scrubberView = (ScrubberView) findViewById(R.id.scrubPdf);
                scrubberView.setData(im.pdfFormat.getThumbs(), indexes);
                scrubberView.setScrubberListener(this);
                scrubberView.setIndex(indexInList);
                toolbarCard = (CardView) findViewById(R.id.cardPdf);
                // Bars start hidden and appear on the first page tap.
                showBars(false);
                wvRender = (WebView) findViewById(R.id.wvPdfRender);
                CustomRelativeLayout layout = (CustomRelativeLayout) findViewById(R.id.layPdfMain);
                layout.setOnSizeChangedListener(this);
                if (!Utils.isTablet) {
                    getSupportActionBar().setTitle(im.dateStr);
                }
                if (!Utils.isTablet) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                restart();
            }
        }
    }

    private void restart() {
        finish();
        CustomApplication.restart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_PAGE_INDEX, indexInList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void sizeChanged(Object sender, final int newWidth, final int newHeight) {
        Log.d(TAG, String.format("sizeChanged(%d, %d)", newWidth, newHeight));
        // Only a real size change is acted on; the new size is stored and applied 50 ms later
        // through the slide view's queue.
        if (newWidth != width || newHeight != height) {
            slideView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    width = newWidth;
                    height = newHeight;
                    resize();
                }
            }, 50);
        }
    }

    /**
     * Called from both the size callback and the load callback, and only the later call passes
     * both guards. For example, a 1080x1920 size reported before the load finishes takes effect
     * only when the load listener calls resize.
     */
    private void resize() {
        Log.d(TAG, "resize()");
        if (initialized) {
            if (width > 0 && height > 0) {
                slideView.setData(indexes, doc, width, height);
                slideView.show(indexInList);
            }
        }
    }

    @Override
    public void onMovePrev() {
        slideView.movePrev();
    }

    @Override
    public void onMoveNext() {
        slideView.moveNext();
    }

    @Override
    public void onMoveTo(int index) {
        slideView.show(index);
    }

    @Override
    public void onSetTimer() {
        setBarsTimer();
    }

    private void toggleBars() {
        showBars(!barsVisible);
    }

    /**
     * Showing restarts the hide timer and reapplies full screen. Hiding only changes visibility,
     * so a pending timer message later just hides again.
     */
    private void showBars(boolean show) {
        scrubberView.showBar(show);
        toolbarCard.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            setBarsTimer();
            Utils.setFullScreen(PdfViewActivity.this);
        }
        barsVisible = show;
    }

    @Override
    public void onPageChanged(final int index) {
        Log.d(TAG, String.format("onPageChanged(%d)", index));
        indexInList = index;
        scrubberView.setIndex(index);
        // The position is pushed only after the save finishes, or at once when this is not a full
        // issue. Comparing with the top keeps history [3] as [3] when page 3 is reported again.
        setLastIndexAsync(new TaskListener() {
            @Override
            public void onFinished() {
                if (history.peek() != index) history.push(index);
            }
        });
    }

    @Override
    public void onPageClick() {
        toggleBars();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pdf_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menuPdfHome:
                exit();
                return true;
            // Opens search over the same issue and index list, flagged as PDF format.
            case R.id.menuPdfSearch: {
                slideView.clearRender();
                Intent intent = new Intent();
                intent.setClass(this, SearchViewActivity.class);
                intent.putExtra("issueGuid", im.guid);
                intent.putIntegerArrayListExtra("indexes", indexes);
                intent.putExtra("format", "PDF");
                startAppActivity(intent);
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startAppActivity(Intent intent) {
        Log.d(TAG, "StartAppActivity()");
        slideView.clearRender();
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        Stat.getInstance().activityStarted();
        // The load runs on every start; its listener sets doc and initialized, then calls resize
        // so the pages appear if a size is already known.
        im.pdfFormat.getIssueAsync(wvRender, new TaskListener() {
            @Override
            public void onFinished() {
                doc = im.pdfFormat.getDocument();
                initialized = true;
                resize();
            }
        });
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart()");
        AsyncTaskQueue.getPdfRenderInstance().renew();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        Stat.getInstance().activityStopped();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // With more than one entry, Back drops the current position and shows the previous one,
        // e.g. [0,4,7] becomes [0,4] and position 4 is shown; with one entry it leaves the screen.
        if (history.size() > 1) {
            history.pop();
            slideView.show(history.peek());
        } else {
            exit();
        }
    }

    private void exit() {
        Log.d(TAG, "exit()");
        // The slide view is destroyed before finishing. For a full issue the issue's PDF data is
        // also cleared asynchronously, and finish waits for that.
        if (!cleared) {
            cleared = true;
            slideView.destroy(new OnDestroyListener() {
                @Override
                public void destroyed() {
                    if (fullIssue) {
                        im.pdfFormat.clearAsync(new TaskListener() {
                            @Override
                            public void onFinished() {
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    private void setLastIndexAsync(final TaskListener listener) {
        Log.d(TAG, "setLastIndexAsync()");
        if (fullIssue) {
            // lastIndex is set before the asynchronous save so that the save stores the current
            // position.
            im.pdfFormat.lastIndex = indexInList;
            im.pdfFormat.saveAsync(listener);
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    public void setBarsTimer() {
        Log.d(TAG, "setBarsTimer()");
        // Removing the pending message first restarts the 3000 ms countdown instead of queuing
        // another hide.
        barsHandler.removeMessages(1);
        barsHandler.sendEmptyMessageDelayed(1, barsDelay);
    }

    /**
     * On message 1 it hides the bars, unless the scrubber is seeking, in which case the bars are
     * left shown.
     */
    private static class BarsHandler extends Handler {

        /**
         * Strong reference to the activity, used to reach its scrubber and showBars.
         */
        private PdfViewActivity activity;

        public BarsHandler(PdfViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (!(activity.scrubberView.isSeeking())) {
                        activity.showBars(false);
                    }
                    break;
            }
        }
    }
}
