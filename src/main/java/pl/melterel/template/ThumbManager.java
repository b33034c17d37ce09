/*
 * Generates thumbnail images for an issue's PDF pages or ePub articles, saves them as files and
 * reports progress to a listener and to the issue manager. generateAsync loads the format first
 * and does nothing more if thumbnails are already rendered or generation is disabled. PDF pages
 * are rendered on a queued background task into one reused bitmap. Each ePub article is loaded
 * into the given WebView and drawn into a bitmap once the page signals it has loaded or a timeout
 * expires; doRenderArt and renderNextArt call each other until all articles are done. Existing
 * thumbnail files are skipped, cancel stops either loop at the next item, and the class also
 * supplies labels and file paths by position.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ThumbManager implements ThumbSource {
    private static final String TAG = "ThumbManager";


    private volatile IssueManager im;
    private ThumbHandler handler;
    private TaskListener listener;

    private WebView renderView;
    /**
     * Milliseconds after onPageFinished before an article is drawn anyway if the page never sends
     * its loaded signal.
     */
    private long renderTimeout = 2000;
    /**
     * Index of the article being rendered; starts at -1 so the first increment in renderNextArt
     * gives 0.
     */
    private int renderIndex;
    private volatile boolean canceled;

    /**
     * ePub target bitmap borrowed from BitmapBag and given back after the last article.
     */
    private volatile Bitmap thBmp;
    private volatile int width;
    private volatile int height;

    private volatile IssueManager.IssueFormat issueFormat;
    private IssueManager.PdfFormat pdfFormat;
    private IssueManager.EPubFormat ePubFormat;


    public ThumbManager(final IssueManager.IssueFormat issueFormat) {
        this.im = issueFormat.im;
        this.issueFormat = issueFormat;

        // Only the field matching the format is set and the other stays null, so the
        // format-specific methods work only for their own format.
        switch (issueFormat.format) {
            case fmtEPub:
                ePubFormat = (IssueManager.EPubFormat)issueFormat;
                break;

            case fmtPdf:
                pdfFormat = (IssueManager.PdfFormat)issueFormat;
                break;
        }
    }

    /**
     * Scales the source size to the fixed thumbnail height and keeps the aspect ratio: with
     * thumbHeight 200 and a 1000x1500 source, sf is about 0.1333, width becomes 133 and height
     * 200.
     */
    public void setSize(PointF vs) {
        Log.d(TAG, String.format("setSize(%.0f, %.0f)", vs.x, vs.y));

        final int imageHeight = im.getResources().getDimensionPixelSize(R.dimen.thumbHeight);
        final float sf = (float)imageHeight / vs.y;

        width = (int)(sf * vs.x);
        height = imageHeight;
    }

    public void generateAsync(WebView webView, TaskListener listener) {
        Log.d(TAG, String.format("generateAsync() /issue: %s", im.toString()));
        this.renderView = webView;
        this.listener = listener;
        canceled = false;

        // The handler is created once and reused by later calls.
        if (handler == null)
            handler = new ThumbHandler(this);

        issueFormat.loadAsync(new TaskListener() {
            @Override
            public void onFinished() {
                // nothing to do when thumbs are already rendered or generating is disabled
                if (issueFormat.thumbsRendered || !issueFormat.thumbsGeneratingEnabled()) {
                    if (listener != null)
                        listener.onFinished();

                    return;
                }

                im.notifyProgress(0);

                switch (issueFormat.format) {
                    case fmtEPub:
                        // The thumbnail's proportions follow the WebView's current size, which is
                        // also the area drawn in doRenderArt.
                        setSize(new PointF(renderView.getWidth(), renderView.getHeight()));
                        thBmp = BitmapBag.getInstance().getBitmap(width, height);

                        renderView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                Log.d(TAG, String.format("shouldOverrideUrlLoading(%s)", url));
                                final String protocol = "igz://webpageloaded";

                                // The page signals it has loaded by navigating to this URL; the
                                // pending timeout is dropped and drawing happens 200 ms later.
                                // Returning true keeps the WebView from navigating there.
                                if (url.toLowerCase().startsWith(protocol)) {
                                    handler.removeMessages(MSG_RENDER_ART);
                                    view.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            doRenderArt();
                                        }
                                    }, 200);

                                    return true; // override original
                                }

                                return false;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                Log.d(TAG, String.format("onPageFinished(%s)", url));
                                // Fallback: draw after renderTimeout if the loaded signal does not
                                // arrive first.
                                handler.sendEmptyMessageDelayed(MSG_RENDER_ART, renderTimeout);
                            }
                        });

                        renderIndex = -1;
                        renderNextArt();
                        break;

                    case fmtPdf:
                        QueueAsyncTask task = new QueueAsyncTask() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                final PdfDocument pdf = pdfFormat.getDocument();
                                // The first page's size sets the thumbnail size for every page.
                                setSize(pdf.getPageSize(0));

                                final Bitmap bmp = BitmapBag.getInstance().getBitmap(width, height);
                                final int pageCnt = pdf.getPageCount();

                                for (int i = 0; i < pageCnt; i++) {
                                    String thFn = getPixelFilePath(i);

                                    // Pages whose thumbnail file already exists are not rendered
                                    // again, so an interrupted run resumes where it stopped.
                                    if (!new File(BitmapData.getEffectivePath(width, height, thFn)).exists()) {
                                        pdf.renderPage(bmp, i, 0, 0, width, height, 0, 0);
                                        BitmapData.saveToFile(bmp, thFn);
                                    }

                                    // Progress is reported for skipped pages too, e.g. the third
                                    // of 12 pages gives 3 of 12, and 25 percent below.
                                    publishProgress(i + 1, pageCnt);

                                    // Cancelling is checked only after a page is finished, so the
                                    // current page is always completed.
                                    if (canceled)
                                        break;
                                }

                                BitmapBag.getInstance().putBitmap(bmp);

                                // The rendered flag is stored only when every page was processed.
                                if (!canceled) {
                                    issueFormat.thumbsRendered = true;
                                    issueFormat.save();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if (listener != null)
                                    if (!canceled)
                                        listener.onFinished();
                                    else
                                        listener.onCanceled();

                                super.onPostExecute(result);
                            }

                            @Override
                            protected void onProgressUpdate(Integer... progress) {
                                if (listener != null)
                                    listener.onProgress(progress[0], progress[1]);

                                im.notifyProgress((progress[0] * 100) / progress[1]);
                            }
                        };
                        // The PDF render queue is renewed before this task is added to it.
                        AsyncTaskQueue.getPdfRenderInstance().renew();
                        AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
                        break;
                }
            }
        });
    }

    private static final int MSG_RENDER_ART = 1;

    /**
     * Static handler holding the manager; its only message starts drawing the current article
     * after the timeout.
     */
    private static class ThumbHandler extends Handler {
        private ThumbManager tm;

        public ThumbHandler(ThumbManager tm) {
            this.tm = tm;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RENDER_ART:
                    tm.doRenderArt();
                    break;
            }
        }
    }

    private void doRenderArt() {
        Log.d(TAG, "doRenderArt()");
        // Scales the whole WebView down to the thumbnail width, e.g. a 1080 px wide view and a 133
        // px thumbnail give sf of about 0.123.
        final float sf = (float)width / (float)renderView.getWidth();
        final Canvas canvas = new Canvas(thBmp);
        canvas.scale(sf, sf);
        renderView.draw(canvas);

        // The next article is loaded only after the file is saved, so one article is rendered at a
        // time.
        BitmapData.saveToFileAsync(thBmp, getPixelFilePath(renderIndex), new TaskListener() {
            @Override
            public void onFinished() {
                if (listener != null)
                    listener.onProgress(renderIndex + 1, ePubFormat.getArtCount());

                im.notifyProgress(((renderIndex + 1) * 100) / ePubFormat.getArtCount());
                renderNextArt();
            }
        });
    }

    /**
     * Moves to the next article with no thumbnail file and loads it, or finishes when none remain.
     */
    private void renderNextArt() {
        // skip arts whose thumbs already exist
        while (++renderIndex < ePubFormat.getArtCount()) {
            String thFn = getPixelFilePath(renderIndex);

            if (!new File(BitmapData.getEffectivePath(width, height, thFn)).exists())
                break;
        }

        if (renderIndex < ePubFormat.getArtList().size()) {
            final ArtData artData = ePubFormat.getArtList().get(renderIndex);

            // Cancelling is checked before each load, so an article that is already loading is
            // still drawn.
            if (!canceled)
                renderView.loadUrl("file://" + artData.getPath() + "?app=1&lazy=1");
            else if (listener != null)
                listener.onCanceled();
        } else {
            // All articles are done: the bitmap goes back to the bag, and the flag is saved before
            // the listener is told.
            BitmapBag.getInstance().putBitmap(thBmp);

            issueFormat.thumbsRendered = true;
            issueFormat.saveAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    if (listener != null)
                        listener.onFinished();
                }
            });
        }
    }

    /**
     * Label for the thumbnail at pos; null for a format other than ePub or PDF.
     */
    @Override
    public String getText(int pos) {
        switch (issueFormat.format) {
            case fmtEPub:
                return getEpubText(pos);

            case fmtPdf:
                return getPdfText(pos);
        }

        return null;
    }

    public String getEpubText(int pos) {
        String text = null;

        if (pos >= 0 && pos < ePubFormat.getArtList().size()) {
            final ArtData artData = ePubFormat.getArtList().get(pos);
            text = artData.getTitle();
        }

        // A missing or empty title falls back to the 1-based position, e.g. pos 4 gives "5".
        return (text == null || text.length() == 0) ? String.valueOf(pos + 1) : text;
    }

    public String getPdfText(int pos) {
        return String.valueOf(pos + 1);
    }

    /**
     * Base path of the thumbnail file at pos; BitmapData derives the size-specific file path from
     * it.
     */
    @Override
    public String getPixelFilePath(int pos) {
        switch (issueFormat.format) {
            case fmtEPub:
                return getEpubPixelFilePath(pos);

            case fmtPdf:
                return getPdfPixelFilePath(pos);
        }

        return null;
    }

    public String getEpubPixelFilePath(int pos) {
        return String.format("%s/artt_%d", ePubFormat.getArtPrevDir().getPath(), pos);
    }

    public String getPdfPixelFilePath(int pos) {
        return String.format("%s/paget_%d", pdfFormat.getPagePrevDir().getPath(), pos);
    }

    /**
     * Only sets the flag; the PDF and ePub loops stop at their next check.
     */
    public void cancel() {
        Log.d(TAG, "cancel()");
        canceled = true;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
