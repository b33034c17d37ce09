/*
 * Shows the articles of one issue in a swipeable ePub scroll view, and can switch to a paged PDF
 * view built from a file downloaded by URL. onCreate checks that app data is present, reads the
 * issue and article positions from the intent and wires the listeners, while onStart loads the
 * issue content and shows the ePub mode. setPdfMode swaps which content view, scrubber data and
 * scrubber listener are active, and frees the other view's content. Separate back stacks for
 * articles and PDF pages let Back step through visited positions before leaving or returning to
 * ePub mode. Toolbar, card and scrubber bars are shown on tap and hidden again by a delayed
 * handler message.
 */
package pl.melterel.template;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.facebook.appevents.AppEventsLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Stack;

public class ArtViewActivity extends AppCompatActivity {

    private static final String TAG = "ArtViewActivity";

    /**
     * Saved-state key for the current article position, so a recreated activity resumes there
     * instead of at the intent's start position.
     */
    private static final String KEY_ART_INDEX = "artIndex";

    /**
     * Milliseconds the bars stay visible before BarsHandler hides them (message 1).
     */
    private static final int barsDelay = 3000;
    /**
     * Milliseconds to wait after an article tap before toggling bars, so a gallery opening or a
     * jump reported by the scroll view can suppress the toggle.
     */
    private static final long toggleBarDelay = 200;

    /**
     * Position of the current item in the scroll view, not an issue article number; restored from
     * saved state and stored as the ePub last index.
     */
    private int indexInArtList;

    /**
     * Current 0-based PDF page, reset to 0 whenever a new document is shown.
     */
    private int indexInPdf;
    private ArrayList<ArtData> artList = new ArrayList<>();
    /**
     * Back stack of visited article positions; the top is the current one and the bottom entry is
     * never popped by Back.
     */
    private Stack<Integer> history = new Stack<>();
    /**
     * Back stack of visited PDF pages, kept the same way as history and reset for each document.
     */
    private Stack<Integer> pdfHistory = new Stack<>();
    private BarsHandler barsHandler = new BarsHandler(this);
    private CustomRelativeLayout layMain;
    private WebView wvRender;
    private ArtScrollView scrollView;
    private ScrubberView scrubberView;
    private PageSlideView slideView;
    private PdfProgressView progressView;
    private CardView card;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private ScrubberView.ScrubberListener pdfScrubberListener;
    private ScrubberView.ScrubberListener epubScrubberListener;
    /**
     * Volatile because it is assigned on the PDF render background thread and read on the UI
     * thread.
     */
    private volatile PdfDocument doc;
    private boolean fullIssue;
    private IssueManager im;
    private volatile ArrayList<Integer> indexes;
    /**
     * Page numbers 0..pageCount-1 of the current document, shared by the scrubber and the slide
     * view.
     */
    private volatile ArrayList<Integer> pdfIndexes = new ArrayList<>();
    private boolean barsVisible;
    private boolean pdfMode = false;
    private FileLoadTask pdfLoadtask;
    /**
     * True from the start of a download until the document is shown, the error alert is dismissed
     * or Back cancels; the render callback checks it to drop a canceled result.
     */
    private boolean pdfLoading;
    /**
     * Last layout size; resize only works once both width and height are positive.
     */
    private int width;
    private int height;
    /**
     * Set by restart so onDestroy skips clearing views that onCreate never finished setting up.
     */
    private boolean skipClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.art_view);

        // check if app is loaded
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            restart();
            return;
        } else {
            Utils.setFullScreen(this);
        }

        // get intent data
        im = ProdManager.getInstance().findIssueByGuid(getIntent().getStringExtra("issueGuid"));
        if (im != null) {
            indexes = getIntent().getIntegerArrayListExtra("indexes");
            // Saved state takes precedence over the intent's artShowIndex, which defaults to 0.
            if (savedInstanceState != null) {
                indexInArtList = savedInstanceState.getInt(KEY_ART_INDEX);
            } else {
                indexInArtList = getIntent().getIntExtra("artShowIndex", 0);
            }
            // Seed the back stack with the start position so Back has a bottom entry to fall back
            // on.
            history.push(indexInArtList);
        } else {
            restart();
            return;
        }
        fullIssue = getIntent().getBooleanExtra("artCurrent", false);

        // find view by id
        scrollView = findViewById(R.id.scrArt);
        slideView = findViewById(R.id.slideArt);
        scrubberView = findViewById(R.id.scrubArt);
        // Stays disabled until onStart has finished loading the issue.
        scrubberView.setEnabled(false);
        progressView = findViewById(R.id.pdfProgressArt);
        toolbar = findViewById(R.id.toolbarArt);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        card = findViewById(R.id.cardArt);
        // Start with bars hidden, which also makes barsVisible false for the first tap.
        showBars(false);
        wvRender = findViewById(R.id.wvArtRender);

        slideView.setPageSlideListener(new PageSlideView.PageSlideListener() {

            @Override
            public void onPageChanged(int index) {
                Log.d(TAG, String.format("onPageChanged(%d)", index));
                indexInPdf = index;
                scrubberView.setIndex(index);
                // Push only when the page differs from the top, so repeated reports of one page
                // add no extra Back steps.
                if (pdfHistory.peek() != index) {
                    pdfHistory.push(index);
                }
            }

            @Override
            public void onPageClick() {
                toggleBars();
            }
        });

        scrollView.setArticleScrollListener(new ArtScrollView.ArticleScrollListener() {

            @Override
            public void onArticleChanged(final int index) {
                Log.d(TAG, String.format("onArticleChanged(%d)", index));
                indexInArtList = index;
                scrubberView.setIndex(index);
                // set last index in ePub format
                setLastIndexAsync(new TaskListener() {
                    @Override
                    public void onFinished() {
                        if (history.peek() != index) {
                            history.push(index);
                        }
                    }
                });
            }

            @Override
            public void onArticleClick() {
                Log.d(TAG, "onArticleClick()");
                // After the 200 ms delay the tap toggles bars only when no gallery is open and no
                // jump happened; the jump flag is cleared in every case.
                scrubberView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!scrollView.isGalleryOpen() && !scrollView.getWasJump()) {
                            toggleBars();
                        }
                        scrollView.clearWasJump();
                    }
                }, toggleBarDelay);
            }

            @Override
            public void onGalleryOpened() {
                Log.d(TAG, "onGalleryOpened()");
                scrubberView.showBar(false);
                // allow rotation while gallery is open
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onGalleryClosed() {
                Log.d(TAG, "onGalleryClosed()");
                // lock portrait on phones
                if (!Utils.isTablet) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            @Override
            public void onIssueCorrupted() {
                Log.d(TAG, "onIssueCorrupted()");
                // Only a full issue clears its ePub data and closes; otherwise the event is only
                // logged.
                if (fullIssue) {
                    im.ePubFormat.clearAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            finish();
                        }
                    });
                }
            }
        });

        // scrubber listeners
        pdfScrubberListener = new ScrubberView.ScrubberListener() {

            @Override
            public void onMoveNext() {
                slideView.moveNext();
            }

            @Override
            public void onMovePrev() {
                slideView.movePrev();
            }

            @Override
            public void onMoveTo(int index) {
                slideView.show(index);
            }

            @Override
            public void onSetTimer() {
                setBarsTimer();
            }
        };
        epubScrubberListener = new ScrubberView.ScrubberListener() {

            @Override
            public void onMoveNext() {
                scrollView.moveNext();
            }

            @Override
            public void onMovePrev() {
                scrollView.movePrev();
            }

            @Override
            public void onMoveTo(int index) {
                scrollView.gotoItem(index);
            }

            @Override
            public void onSetTimer() {
                setBarsTimer();
            }
        };

        layMain = findViewById(R.id.layArtMain);
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {

            @Override
            public void sizeChanged(Object sender, int w, int h) {
                Log.d(TAG, String.format("sizeChanged(%d, %d)", w, h));
                // Only a real size change triggers work; resize runs 50 ms later and does nothing
                // outside PDF mode.
                if (w != width || h != height) {
                    width = w;
                    height = h;
                    slideView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resize();
                        }
                    }, 50);
                }
            }
        });

        // set views
        if (!Utils.isTablet) {
            actionBar.setTitle(im.dateStr);
        }

        // lock portrait on phones
        if (!Utils.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void restart() {
        // Must be set before finish so the resulting onDestroy skips clearing.
        skipClear = true;
        finish();
        CustomApplication.restart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the article position is saved; PDF mode and page are not kept across recreation.
        outState.putInt(KEY_ART_INDEX, indexInArtList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // set full screen
            Utils.setFullScreen(this);
        }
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

    private void toggleBars() {
        showBars(!barsVisible);
    }

    /**
     * Showing restarts the hide timer and reapplies full screen; hiding only hides the action bar
     * and card besides the scrubber.
     */
    private void showBars(boolean show) {
        scrubberView.showBar(show);
        // card layout
        if (show) {
            // set timer to hide bars
            setBarsTimer();
            // show action bar
            card.setVisibility(View.VISIBLE);
            actionBar.show();
            Utils.setFullScreen(this);
        } else {
            // hide action bar
            actionBar.hide();
            card.setVisibility(View.GONE);
        }
        barsVisible = show;
    }

    public void setBarsTimer() {
        Log.d(TAG, "setBarsTimer()");
        // Removing the pending message first restarts the countdown rather than stacking it: calls
        // at 0 s and 1 s hide the bars at 4 s.
        barsHandler.removeMessages(1);
        barsHandler.sendEmptyMessageDelayed(1, barsDelay);
    }

    /**
     * PDF mode gives the scrubber no thumbnails and the page list and clears the scroll view; ePub
     * mode rebuilds the scroll view from indexes, restores the article position and releases the
     * PDF document.
     */
    private void setPdfMode(boolean pdfMode) {
        Log.d(TAG, String.format("setPdfMode(%s)", String.valueOf(pdfMode)));
        if (pdfMode) {
            scrubberView.setData(null, pdfIndexes);
            scrubberView.setScrubberListener(pdfScrubberListener);
            scrubberView.setIndex(indexInPdf);
            scrollView.setVisibility(View.GONE);
            slideView.setVisibility(View.VISIBLE);
            clearScrollView();
            this.pdfMode = true;
        } else {
            scrubberView.setData(im.ePubFormat.getThumbs(), indexes);
            scrubberView.setScrubberListener(epubScrubberListener);
            scrubberView.setIndex(indexInArtList);
            scrollView.setData(this, indexes);
            scrollView.show(indexInArtList);
            scrollView.setVisibility(View.VISIBLE);
            slideView.setVisibility(View.GONE);
            // Closes the current PDF document once the slide view is destroyed, so returning to
            // PDF needs a new download.
            clearSlideView();
            this.pdfMode = false;
        }
        // rebuild menu for the current mode
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the slide view for the current size and reshows the current page, because the page
     * layout depends on width and height.
     */
    private void resize() {
        Log.d(TAG, "resize()");
        if (pdfMode && width > 0 && height > 0) {
            slideView.setData(pdfIndexes, doc, width, height);
            slideView.show(indexInPdf);
        }
    }

    /**
     * Loading is chained: the size request runs first, its result sets the progress maximum and
     * queues the download, and the finished download is parsed into a PdfDocument on the render
     * queue before PDF mode is shown.
     */
    public void openPdfFromUrl(String url) {
        Log.d(TAG, String.format("openPdfFromUrl(%s)", url));

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A URL starting with https: (any letter case) is loaded as a secure connection.
        boolean secureConnection = url.toLowerCase().startsWith("https:");
        pdfLoadtask = new FileLoadTask("GET", url,
                stream, null, secureConnection);

        // Set before any task is queued so Back during the size request or download goes to
        // cancelPdfLoading.
        pdfLoading = true;
        // show progress view
        progressView.setVisibility(View.VISIBLE);
        progressView.setTaskListener(new TaskListener() {

            @Override
            public void onCanceled() {
                // cancel loading
                cancelPdfLoading();
            }
        });

        // load file size
        FileSizeTask fileSizeTask = new FileSizeTask(url, secureConnection);
        fileSizeTask.setTaskListener(new TypedTaskListener<Integer>() {

            @Override
            public void onFinished(Integer data) {
                // set max progress
                pdfLoadtask.setMaxProgress(data);
                // download file
                pdfLoadtask.setFileLoadTaskListener(new TaskListener() {

                    @Override
                    public void onFinished() {
                        // render pdf document
                        AsyncTaskQueue.getPdfRenderInstance().renew();
                        QueueAsyncTask task = new QueueAsyncTask() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // create document
                                doc = new PdfDocument(stream.toByteArray());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // Back cancelled the loading while the document was prepared.
                                if (!pdfLoading) {
                                    super.onPostExecute(result);
                                    return;
                                }
                                // create indexes
                                pdfIndexes.clear();
                                // Build one index per page, e.g. a 3-page document gives [0, 1,
                                // 2].
                                for (int i = 0; i < doc.getPageCount(); i++) {
                                    pdfIndexes.add(i);
                                }

                                // A new document always opens at its first page with a one-entry
                                // page back stack.
                                indexInPdf = 0;

                                pdfHistory.clear();
                                pdfHistory.push(indexInPdf);

                                // show slide view
                                setPdfMode(true);

                                // Called after setPdfMode so pdfMode is true and pdfIndexes
                                // filled; if no size is known yet, the later sizeChanged callback
                                // performs it.
                                resize();

                                // hide progress view
                                pdfLoading = false;
                                progressView.setVisibility(View.GONE);

                                super.onPostExecute(result);
                            }
                        };
                        AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
                    }

                    @Override
                    public void onProgress(int progress, int max) {
                        // Converts to a percentage, e.g. 512 of 2048 bytes gives 25.
                        progressView.setProgress(progress * 100 / max);
                    }

                    @Override
                    public void onError(int status, String message) {
                        // show info
                        CustomAlert.showErorr(ArtViewActivity.this,
                                getString(R.string.error_download_pdf))
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // hide progress view
                                        pdfLoading = false;
                                        progressView.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
                AsyncTaskQueue.getLoadInstance().addTask(pdfLoadtask, false);
            }
        });
        AsyncTaskQueue.getLoadInstance().addTask(fileSizeTask, false);
    }

    /**
     * Clearing pdfLoading also makes a render callback that finishes later discard its document.
     */
    private void cancelPdfLoading() {
        Log.d(TAG, "cancelPdfLoading()");
        pdfLoading = false;
        pdfLoadtask.cancel();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        getMenuInflater().inflate(Utils.isTablet ? R.menu.art_menu_tablet
                : R.menu.art_menu_phone, menu);
        // ePub-only items (search and font size) are hidden in PDF mode; ids absent from the
        // inflated phone or tablet menu are skipped.
        int[] ids = new int[]{
                R.id.menuArtSearch,
                R.id.menuArtFontDec,
                R.id.menuArtFontDefault,
                R.id.menuArtFontInc,
                R.id.menuArtFont,
        };
        for (int id : ids) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(!pdfMode);
            }
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Text size steps run from 0 to 4: decrease is disabled at 0 and increase at 4.
            menu.findItem(R.id.menuArtFontDec).setEnabled(
                    AppPref.getInstance().getTextSize() > 0);
            menu.findItem(R.id.menuArtFontInc).setEnabled(
                    AppPref.getInstance().getTextSize() < 4);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");
        // set full screen
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.setFullScreen(ArtViewActivity.this);
            }
        }, 100);
        switch (item.getItemId()) {
            case R.id.menuArtFontDec:
                scrollView.fontDec();
                return true;
            case R.id.menuArtFontDefault:
                scrollView.fontDefault();
                return true;
            case R.id.menuArtFontInc:
                scrollView.fontInc();
                return true;
            // Home leaves PDF mode first; in ePub mode only a full issue clears its data and
            // finishes, otherwise the item is consumed with no effect.
            case R.id.menuArtHome:
                if (pdfMode) {
                    setPdfMode(false);
                } else if (fullIssue) {
                    im.ePubFormat.clearAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            finish();
                        }
                    });
                }
                return true;
            case R.id.menuArtSearch:
                Intent intent = new Intent();
                intent.setClass(this, SearchViewActivity.class);
                // Search gets the same issue and article positions and always searches the ePub
                // format.
                intent.putExtra("issueGuid", im.guid);
                intent.putIntegerArrayListExtra("indexes", indexes);
                intent.putExtra("format", "EPUB");
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        Stat.getInstance().activityStarted();
        // Runs on every start: once the issue is loaded into the render WebView, the chosen
        // articles are appended to artList and ePub mode is shown at the current position.
        im.ePubFormat.getIssueAsync(wvRender, new TaskListener() {
            @Override
            public void onFinished() {
                // setup data
                for (Integer index : indexes) {
                    artList.add(im.ePubFormat.getArtList().get(index));
                }
                setPdfMode(false);
                scrollView.show(indexInArtList);
                scrubberView.setEnabled(true);
            }
        });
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
        // The render queue is renewed when returning from the stopped state.
        AsyncTaskQueue.getPdfRenderInstance().renew();
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        if (scrollView.isGalleryOpen()) {
            scrollView.closeGallery();
        } else if (pdfLoading) {
            cancelPdfLoading();
        } else if (pdfMode && pdfHistory.size() > 1) {
            pdfHistory.pop();
            slideView.show(pdfHistory.peek());
        } else if (!pdfMode && history.size() > 1) {
            history.pop();
            scrollView.gotoItem(history.peek());
        } else if (pdfMode) {
            setPdfMode(false);
        } else if (fullIssue) {
            // clear ePub format after finish
            im.ePubFormat.clearAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    // call super back pressed
                    ArtViewActivity.super.onBackPressed();
                }
            });
        } else {
            // call super back pressed
            super.onBackPressed();
        }
    }

    /**
     * For a full issue the position is saved as the ePub last index and the listener runs after
     * the save; otherwise the listener, if any, runs immediately.
     */
    private void setLastIndexAsync(TaskListener taskListener) {
        Log.d(TAG, "setLastIndexAsync()");
        if (fullIssue) {
            // set last index for ePub format
            im.ePubFormat.lastIndex = indexInArtList;
            // save ePub format
            im.ePubFormat.saveAsync(taskListener);
        } else if (taskListener != null) {
            taskListener.onFinished();
        }
    }

    private void clearSlideView() {
        Log.d(TAG, "clearSlideView()");
        // The document is closed only after the slide view reports it is destroyed, so no page is
        // still drawn from it.
        if (doc != null) {
            slideView.destroy(new OnDestroyListener() {

                @Override
                public void destroyed() {
                    doc.close();
                    doc = null;
                }
            });
        }
    }

    private void clearScrollView() {
        Log.d(TAG, "clearScrollView()");
        scrollView.clear();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Skipped after restart, when the views were never set up.
        if (!skipClear) {
            // clear scroll view
            clearScrollView();
            // clear slide view
            clearSlideView();
        }
        super.onDestroy();
    }

    /**
     * Hides the bars when the delayed message 1 arrives; it keeps a strong reference to the
     * activity.
     */
    private static class BarsHandler extends Handler {

        private ArtViewActivity activity;

        public BarsHandler(ArtViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // While the user is dragging the scrubber the message is ignored, and the bars stay
            // until the timer is armed again.
            if (msg.what == 1 && !activity.scrubberView.isSeeking()) {
                activity.showBars(false);
            }
        }
    }

    public IssueManager getIm() {
        return im;
    }
}
