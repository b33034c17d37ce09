package pl.melterel.template;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

// This is single article widget
public class ArtScrollView extends RelativeLayout implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * Callbacks to the host: the current index changed (by navigation or a followed local link), a
     * tap outside the gallery, the gallery state reported by page script, and a missing article
     * file once its error dialog is dismissed.
     */
    public static interface ArticleScrollListener {
        public void onArticleChanged(int artNo);
        public void onArticleClick();
        public void onGalleryOpened();
        public void onGalleryClosed();
        public void onIssueCorrupted();
    };

    private final static String TAG = "ArtScrollView";

    private WebView wv;
    private ArtViewActivity activity;

    private ArrayList<ArtData> artList;
    private int artCount;

    /**
     * Position in artList, not in the full ePub list; it starts at 0.
     */
    private int itemIndex;
    private boolean galleryOpen;    // gallery is opened
    private ArtClient artClient = new ArtClient();
    private ArtChromeClient artChromeClient = new ArtChromeClient();

    private ArticleScrollListener listener;

    private GestureDetector detector;

    /**
     * When set, the next confirmed single tap only clears it and is not reported as an article
     * click.
     */
    private boolean wasJump; // was we opened link with an article

    static private final String[] supportedFiles = new String[] {
        "3gp", "mp4", "m4a", "aac", "ts", "flac", "mp3", "mid", "xmf", "mxmf",
        "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav", "jpg", "jpeg", "gif", "giff", "png", "bmp", "webp", "webm", "pdf"
    };

    private ArrayList<String> supportedList;

    private CustomAlert dlgCorrupted;

    /**
     * Milliseconds gotoToc waits after closeGallery before switching article.
     */
    private static final long gotoItemDelay = 50;

    public ArtScrollView(Context context) {
        super(context);
        init();
    }

    public ArtScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        artList = new ArrayList<ArtData>();

        // Layout-editor previews stop here, before any WebView or preference access.
        if (this.isInEditMode()) {
            return;
        }
        setOverScrollMode(OVER_SCROLL_NEVER);

        setFadingEdgeLength(0);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        wv = new WebView(getContext());
        Utils.setWebViewParams(wv);
        // The stored size is an ordinal into WebSettings.TextSize, so it must lie within that
        // enum's range; for example, a stored 2 selects values()[2].
        wv.getSettings().setTextSize(WebSettings.TextSize.values()[AppPref.getInstance().getTextSize()]);
        // The WebView gets the touches, so routing them through onTouch lets the gesture detector
        // see swipes and taps on the page.
        wv.setOnTouchListener(this);
        wv.setWebViewClient(artClient);
        wv.setWebChromeClient(artChromeClient);

        addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        detector = new GestureDetector(getContext(), new SimpleDetector());

        setOnTouchListener(this);
    }

    /**
     * If we have filter we can show only selected articles
     *
     * @param activity owning activity
     * @param artIndexes indexes of the articles to show
     */
    public void setData(ArtViewActivity activity, ArrayList<Integer> artIndexes) {
        // artIndexes holds indexes into the ePub article list. Each index must be within that list.
        this.activity = activity;
        this.artList.clear();
        for (Integer i : artIndexes) {
            this.artList.add(activity.getIm().ePubFormat.getArtList().get(i));
        }
        artCount = artIndexes.size();
    }

    public void setArticleScrollListener(ArticleScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Exact match on the stored path; returns the first position in the filtered list, or -1 for a
     * page outside it.
     */
    private int findIndexByPath(String path) {
        for (int i = 0; i < artList.size(); i++) {
            if (artList.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    public void gotoItem(int i) {
        Log.d(TAG, String.format("gotoItem(%d)", i));

        // Asking for the current index does nothing: no reload and no listener event. Because
        // itemIndex starts at 0, gotoItem(0) on a fresh view does not load anything.
        if (i == itemIndex) {
            return;
        }

        show(i);

        genItemIndexChanged();
    }

    public void gotoToc() {
        Log.d(TAG, "gotoToc()");

        closeGallery();

        // Posted on the WebView's queue after gotoItemDelay; the target is a position in artList,
        // so it is item 1 only when hasCover is set.
        wv.postDelayed(new Runnable() {

            @Override
            public void run() {
                gotoItem(activity.getIm().hasCover ? 1 : 0);
            }

        }, gotoItemDelay);
    }

    private void genItemIndexChanged() {
        if (listener != null) {
            listener.onArticleChanged(itemIndex);
        }
    }

    private class ArtClient extends WebViewClient {
        private static final String TAG = "ArtClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d(TAG, "shouldOverrideUrlLoading() /url: " + url);

            if (url.startsWith("file://")) {
                String s = url.substring("file://".length());

                int pos = s.indexOf("#");
                if (pos >= 0) {
                    s = s.substring(0, pos);
                }
                pos = s.indexOf("?");
                if (pos >= 0) {
                    s = s.substring(0, pos);
                }

                int i = findIndexByPath(s);
                // A matched page becomes the current article and is reported directly, without
                // show(), so no statistics entry is added. The index moves only when a listener is
                // registered.
                if (i >= 0) {
                    if (listener != null) {
                        itemIndex = i;
                        listener.onArticleChanged(i);                        
                    }
                }

                // Marks the tap that followed this link so it is not also reported as an article
                // click.
                wasJump = true;

                return false;
            }
            
            // Commands match in any case; the target keeps its case. This scheme always returns
            // true, so the WebView never navigates to it.
            if (url.toLowerCase().startsWith("igz://")) {
                String s = url.toLowerCase().substring("igz://".length());
                
                if (s.startsWith("galleryopened")) {
                	galleryOpen = true;
                	if (listener != null) listener.onGalleryOpened();
                } else if (s.startsWith("galleryclosed")) {
                	galleryOpen = false;
                	if (listener != null) listener.onGalleryClosed();
                } else if (s.startsWith("loadexternal")) {
                	// The target URI is the URL-decoded text after the last '/', in its own case.
                	s = url.substring(url.lastIndexOf("/") + 1);
                    
                    // Because the target is cut at the last '/', any slashes inside it must be
                    // percent-encoded; for example, "%3A" decodes to ':'.
                    String uriStr = URLDecoder.decode(s);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));

                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app views this target; the reader stays as it is
                    }

                    wasJump = true;
                }
                
            	// Load no external page
            	return true;
            }

            // Checked before the generic handler, ignoring case: "X.PDF" matches, while
            // "a.pdf?x=1" neither ends with ".pdf" nor contains "datatype=pdf", so it goes to
            // another app instead.
            if (isPdf(url)) {
                activity.openPdfFromUrl(url);
                wasJump = true;
                return true;
            }

            // if external open proper browser or other intent
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installed app views this link; the reader stays as it is
            }

            wasJump = true;

            return true;
        }

        private boolean isPdf(String url) {
            String lowerUrl = url.toLowerCase();

            return lowerUrl.endsWith(".pdf") || lowerUrl.contains("datatype=pdf");
        }
    }

    private class SimpleDetector extends GestureDetector.SimpleOnGestureListener {
        private static final String TAG = "SimpleDetector";
        /**
         * A fling counts as horizontal only when its horizontal travel exceeds 1.4 times its
         * vertical travel: dx 150 with dy 100 passes (150 > 140), but with dy 110 it fails (150 <
         * 154).
         */
        private static final float horFactor = 1.4f;

        private final int flingDist = getResources().getDimensionPixelSize(R.dimen.flingDist);

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        	Log.d(TAG, String.format("onFling(%d, %d)",
        			(int) (e2.getX() - e1.getX()), (int) (e2.getY() - e1.getY())));

            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY()) * horFactor) {
                // The horizontal travel must also be at least flingDist pixels.
                if (Math.abs(e2.getX() - e1.getX()) < flingDist) {
                    return false; // we are too near
                }

                // moving to left
                if (velocityX < 0) {
                	moveNext();
                } else {
                	movePrev();
                }
            }

            // Always returns false, so the fling is never reported as consumed.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "onSingleTapConfirmed()");

            if (wasJump) {
                wasJump = false;
            } else {
                if (listener != null && !galleryOpen) {
                    listener.onArticleClick();
                }
            }

            return true;
        }

    }

    /**
     * Unlike gotoItem, this reloads even for the current index and does not notify the listener;
     * the index must be within artList.
     */
    public void show(int index) {
        itemIndex = index;

        setView();

        Stat.getInstance().add(Stat.statArticlePageOpened, artList.get(itemIndex).getId());
    }

    private void setView() {
        Log.d(TAG, "setViews()");

        String path = artList.get(itemIndex).getPath();

        File f = new File(path);
        if (f.exists()) {
            // The "?app=1" query is stripped again by shouldOverrideUrlLoading before paths are
            // compared.
            wv.loadUrl("file://" + path + "?app=1");
        } else {
            // Only one error dialog is shown at a time. Dismissing it clears the reference, so a
            // later missing file can show a new one, and then reports onIssueCorrupted.
            if (dlgCorrupted == null) {
                dlgCorrupted = CustomAlert.showErorr(getContext(), getContext().getString(R.string.issue_corrupted));
                dlgCorrupted.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dlgCorrupted = null;

                        if (listener != null) {
                            listener.onIssueCorrupted();
                        }
                    }

                });
            }
        }
    }

    public void movePrev() {
        Log.d(TAG, "movePrev()");
       
        // Swipes and calls made while the gallery is open are ignored.
        if (itemIndex > 0 && !galleryOpen)
        	gotoItem(itemIndex - 1);
    }

    public void moveNext() {
        Log.d(TAG, "moveNext()");

        // The upper bound comes from artCount, which setData keeps equal to the list size.
        if (itemIndex < artCount - 1 && !galleryOpen)
            gotoItem(itemIndex + 1);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the detector, but the return value is the layout's own onTouchEvent
        // result, so the detector's answer does not decide whether the event is consumed.
        detector.onTouchEvent(event);

        return this.onTouchEvent(event);
    }

    public void fontDec () {
        Log.d(TAG, "fontDec()");
        
        // Clamps at ordinal 0, applies the size to the WebView and persists it for the next init.
        int i = Math.max(AppPref.getInstance().getTextSize() - 1, 0);
        wv.getSettings().setTextSize(WebSettings.TextSize.values()[i]);
        AppPref.getInstance().setTextSize(i);
    }
    
    public void fontInc () {
        Log.d(TAG, "fontInc()");
        
        // Clamps at the last TextSize ordinal.
        int i = Math.min(AppPref.getInstance().getTextSize() + 1, WebSettings.TextSize.values().length - 1);
        wv.getSettings().setTextSize(WebSettings.TextSize.values()[i]);
        AppPref.getInstance().setTextSize(i);
    }
    
    public void fontDefault () {
        Log.d(TAG, "fontDefault()");
        
        wv.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Stores NORMAL's ordinal so that init restores the same size.
        AppPref.getInstance().setTextSize(WebSettings.TextSize.NORMAL.ordinal());
    }

    public void closeGallery() {
        Log.d(TAG, "closeGallery()");
        if (galleryOpen) {
        	// Asks the page script to close the gallery and clears the flag at once, without
        	// waiting for its galleryclosed link; onGalleryClosed is not called from here.
        	wv.loadUrl("javascript:REpub.closeGallery()");
        	galleryOpen = false;
        }
    }
    
    public boolean isGalleryOpen() {
    	return galleryOpen;
    }
    
    /**
     * Lets the host check whether a link was just handled, and clear the mark, outside the tap
     * path.
     */
    public boolean getWasJump() {
        return wasJump;
    }

    public void clearWasJump() {
        wasJump = false;
    }

    public void clear() {
        Log.d(TAG, "clear()");
        // Blanks the displayed page; itemIndex and artList are left unchanged.
        wv.clearView();
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    private class ArtChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the log; returning false leaves default handling in
            // place.
            Log.d(TAG, String.format("message: %s line: %d",
                    consoleMessage.message(),
                    consoleMessage.lineNumber()));
            
            return false;
        }
    }

}
