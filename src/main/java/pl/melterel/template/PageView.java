/*
 * Shows one PDF page that can be zoomed and panned, and draws it from up to three bitmaps of
 * rising quality. setData sizes the page to the view, renderPreview and renderContent build
 * background tasks that render the page at one fifth and at full fit size, and touch gestures
 * change the shared pan offset x, y and the zoom scale. Every change restarts a short handler
 * delay; when it expires, sharp() renders just the visible zoomed area at screen resolution.
 * onDraw prefers that sharp bitmap, then the content bitmap, then the preview, and every bitmap is
 * borrowed from and returned to BitmapBag.
 */
package pl.melterel.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

class PageView extends View implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

	private final static String TAG = "PageView";

	public interface OnPageClickListener {
		void onPrevPage();

		void onNextPage();

		void onPageClick(Object sender);
	}

	/**
	 * Set only through renderContent and renderPreview; while both are false, pinch zoom is
	 * ignored and sharp() renders nothing.
	 */
	private boolean renderingConentEnabled;
	private boolean renderingPreviewEnabled;

	private volatile int pageIdx = -1;
	private PageSlideView psv;
	private OnPageClickListener listener;

	/**
	 * Low-resolution render at 1/previewScale of the fit size, stretched back up in onDraw.
	 */
	private volatile Bitmap prevBmp;

	private volatile Bitmap bmp;
	/**
	 * Page size that fills the view on both axes in portrait (the larger fit factor), and the size
	 * of the sharp bitmap.
	 */
	private volatile int sharpPdfWidth, sharpPdfHeight;
	private volatile Bitmap sharpBmp;

	private boolean previewRendered;
	private boolean contentRendered;
	private boolean sharpRendered;

	private BitmapQueueAsyncTask previewTask;
	private BitmapQueueAsyncTask contentTask;
	private volatile BitmapQueueAsyncTask sharpTask;

	/**
	 * Page size that fits inside the view at scale 1; x and y are bounded in these units times
	 * scale.
	 */
	private volatile int pdfWidth, pdfHeight;
	/**
	 * width is the view width given to setData; height is the view height in portrait, or the
	 * fitted page height in landscape.
	 */
	private int width, height;

	private int x, y; // have to correspond to pdf coordinates
	private boolean scallingInProgress;

	private GestureDetector detector = new GestureDetector(getContext(), new PageGestureListener());
	private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new PageScaleGestureListener());

	/**
	 * -1 marks that no pointer position is recorded yet, so the first MOVE after a reset only
	 * records a position.
	 */
	private float lastRawX = -1, lastRawY = -1;
	/**
	 * Sign of the last move delta, reused by onFling because fling velocities carry no pan
	 * convention of their own.
	 */
	private int lastXDir, lastYDir; // directions of last dX,dY

	private PageHandler handler = new PageHandler(this);

	private static final float maxScale = 8f;
	private static final float navMarginWidthMm = 22f;
	private static final long sharpDelay = 50;
	private static final long afterScaleDelay = 100;
	private float scale = 1;
	private static final int previewScale = 5;
	private AnimatorSet aset = new AnimatorSet();
	private ValueAnimator vax = ValueAnimator.ofInt(0, 1);
	private ValueAnimator vay = ValueAnimator.ofInt(0, 1);

	private static final int moveNone = 0;
	private static final int moveHorizontal = 1;
	private static final int moveVertical = 2;
	private int moveDirection = moveNone;
	/**
	 * The first moveCumulationCount MOVE events are only summed, so the scroll axis is chosen from
	 * a few events instead of one noisy delta.
	 */
	private int moveStep = 0;
	private static final int moveCumulationCount = 2;
	private int moveCumulatedDx = 0, moveCumulatedDy = 0;

	/**
	 * View height passed to setData; constrainY uses it to bound vertical scrolling in landscape.
	 */
	private int parentHeight;

	private Paint whiteBackPaint = new Paint();
	/**
	 * Remembers the position asked for while a sharp render was already running, so the result can
	 * be checked against it when it finishes.
	 */
	private SharpRequest sharpRequest=new SharpRequest();
	
	private final static long flingDuration=300;


	/**
	 * Holds one pending sharp position; active becomes true on each set and false on clear.
	 */
	private static class SharpRequest{
		
		public int x,y;
		public float scale;
		public boolean active;
		
		public void setRequest(int x, int y,float scale){			
			this.x = x;
			this.y = y;
			this.scale =scale;
			active=true;
		}
		
		public boolean isActive(){
			return active;
		}
		
		/**
		 * An overload and not Object.equals; it compares with exact equality, so any change in
		 * scale counts as a different request.
		 */
		public boolean equals(int x,int y, float scale){
			return x==this.x && y==this.y && scale==this.scale;
		}
		
		public void clear() {
			active=false;
		}	
		
	}
	
	private class PageScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private float startSpan;
		private float startScale;
		private float prevScale;
		private float prevFocusX, prevFocusY;

		/**
		 * Stores the span, scale and focus at the start, because onScale computes the new scale
		 * relative to startSpan and the new pan relative to the previous step.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			startSpan = detector.getCurrentSpan();
			startScale = scale;
			prevScale = scale;
			prevFocusX = detector.getFocusX();
			prevFocusY = detector.getFocusY();

			scallingInProgress = true;
			psv.onScaleBegin();
			return true;
		}

		public boolean onScale(ScaleGestureDetector detector) {

			if (renderingPreviewEnabled || renderingConentEnabled) {
				// The scale follows the ratio of finger spans and is clamped to 1..maxScale; for
				// example, a span growing from 200 to 400 at scale 1 gives scale 2.
				scale = constrainScale(startScale * detector.getCurrentSpan() / startSpan);
				// Keeps the page point under the focus fixed: with x 0, focus 540 and scale going
				// from 1 to 2, x becomes (0+540)*2-540 = 540.
				x = constrainX((int) ((x + prevFocusX) * (scale / prevScale) - detector.getFocusX()));
				y = constrainY((int) ((y + prevFocusY) * (scale / prevScale) - detector.getFocusY()));
				prevScale = scale;
				prevFocusX = detector.getFocusX();
				prevFocusY = detector.getFocusY();

				// Drops the sharp bitmap, which is for the old position, so onDraw falls back to
				// the content or preview bitmap at the new scale.
				cancelSharp();
				invalidate();
				resetSharpDelay();
			}

			return true;

		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {		
			// scallingInProgress stays true for afterScaleDelay more milliseconds, so a fling or
			// drag produced as the fingers lift does not pan the page.
			handler.removeMessages(PageHandler.afterScaleDelayMsg);
			handler.sendEmptyMessageDelayed(PageHandler.afterScaleDelayMsg, afterScaleDelay);
		}

	}

	private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Taps in a 22 mm band at either edge of the screen turn the page, and taps elsewhere
			// report a click; the test uses raw screen X against the view width.
			int navMarginPx = Utils.mmToPix(navMarginWidthMm);

			if (listener != null) {
				if (e.getRawX() <= navMarginPx) {
					listener.onPrevPage();
				} else if (e.getRawX() >= width - navMarginPx) {
					listener.onNextPage();
				} else {
					listener.onPageClick(PageView.this);
				}
			}
			
			return true;
			
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!scallingInProgress) {
				// When zoomed, both axes fling; at scale 1 only a view wider than parentHeight
				// scrolls, and then only vertically.
				if (scale > 1f) {
					fling(Math.abs(velocityX) * lastXDir, Math.abs(velocityY) * lastYDir);
				} else if (width > parentHeight) {// paging
					fling(0, Math.abs(velocityY) * lastYDir);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			clearZoom();
			return true;
		}

	}

	public PageView(Context context, AttributeSet attr) {
		super(context, attr);

		init();
	}

	public PageView(Context context) {
		super(context);

		init();
	}

	private void init() {

		whiteBackPaint.setColor(Color.WHITE);
		whiteBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		setOnTouchListener(this);

		vax.setInterpolator(new DecelerateInterpolator());
		vax.addUpdateListener(this);

		vay.setInterpolator(new DecelerateInterpolator());
		vay.addUpdateListener(this);

		aset.playTogether(vax, vay);
		aset.addListener(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Both detectors see every event before processEvent, so tap, fling and pinch callbacks
		// run ahead of the drag handling for the same event.
		detector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);

		processEvent(event);

		// stop propagation if scraolling vertically
		if (scale == 1 && moveDirection!=moveVertical) {
			// At scale 1, events go to the parent paging view unless this drag was locked to
			// vertical scrolling; when zoomed, the page keeps all events.
			psv.dispatch(event);
		}

		// Any touch pushes the sharp render back by sharpDelay, so it only starts once input has
		// paused.
		resetSharpDelay();

		return true;
	}

	private void processEvent(MotionEvent event) {

		if (event.getAction() != MotionEvent.ACTION_DOWN && lastRawX != -1f && lastRawY != -1f) {

			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				// The delta is last minus current, so dragging the finger left gives a positive dx
				// and raises x, showing content further right.
				int dx = (int) (lastRawX - event.getRawX());
				int dy = (int) (lastRawY - event.getRawY());

				lastXDir = (int) Math.signum(dx);
				lastYDir = (int) Math.signum(dy);

				lastRawX = event.getRawX();
				lastRawY = event.getRawY();

				if (!scallingInProgress) {

					if (moveStep < moveCumulationCount) {
						moveCumulatedDx += dx;
						moveCumulatedDy += dy;
						moveStep++;
						// The first moves are swallowed; only once moveCumulationCount of them
						// have been summed does the page start to follow the finger.
						return;
					}

					if (moveDirection == moveNone && width > parentHeight && scale == 1) {
						// The axis is locked once per gesture and only in the unzoomed,
						// wider-than-tall layout; a tie goes to horizontal.
						moveDirection = Math.abs(moveCumulatedDx) >= Math.abs(moveCumulatedDy) ? moveHorizontal: moveVertical;
					}
					// horizontal moves are left to the parent
					if (moveDirection == moveHorizontal) {
						// A horizontal lock leaves the page still, so the parent that also
						// receives these events handles the swipe.
						dx = 0;
						dy = 0;
					}
					x = constrainX(x + dx);
					y = constrainY(y + dy);

					cancelSharp();
					invalidate();

				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// On lift, all drag state resets, so the next gesture starts over with the
				// accumulation steps.
				lastRawX = -1f;
				lastRawY = -1f;
				moveDirection = moveNone;
				moveStep = 0;
				moveCumulatedDx = 0;
				moveCumulatedDy = 0;
			}
			
		} else {
			// Covers ACTION_DOWN and any event that arrives while no position is recorded; it only
			// stores the starting point.
			lastRawX = event.getRawX();
			lastRawY = event.getRawY();
		}

	}

	public void setData(PageSlideView psv, int pageIdx, int pageWidth, int pageHeight) {
		Log.d(TAG, String.format("setData(%d, %d, %d)", pageIdx, pageWidth, pageHeight));

		this.psv = psv;

		// only reset when the data changed
		if (pageIdx != this.pageIdx || pageWidth != this.width || pageHeight != this.parentHeight) {

			// Pending renders are cancelled and finished bitmaps are freed before the sizes
			// change, since they were made for the old size.
			cancelContent();
			cancelPreview();
			cancelSharp();
			
			this.pageIdx = pageIdx;
			this.width = pageWidth;
			this.parentHeight = pageHeight;


			PdfDocument document = psv.getDocument();

			if (document != null) {

				PointF ps = document.getPageSize(pageIdx);

				if (pageWidth < pageHeight) {// portrait
					// Example: for a 1080x1920 view and a 595x842 page, the smaller factor 1.815
					// gives 1080x1528, and the larger factor 2.280 gives 1356x1920 for the sharp
					// size.
					float fitFactor = Math.min(pageWidth / ps.x, pageHeight / ps.y);
					pdfWidth = (int) (ps.x * fitFactor);
					pdfHeight = (int) (ps.y * fitFactor);
					height = pageHeight;

					fitFactor = Math.max(pageWidth / ps.x, pageHeight / ps.y);
					sharpPdfWidth = (int) (ps.x * fitFactor);
					sharpPdfHeight = (int) (ps.y * fitFactor);
					height = pageHeight;
				} else {
					// Wider-than-tall views fit the page width only, so the page can be taller
					// than the view; height then becomes the page height and vertical panning
					// scrolls it.
					float fitFactor = pageWidth / ps.x;
					pdfWidth = pageWidth;
					pdfHeight = (int) (ps.y * fitFactor);
					sharpPdfWidth = pdfWidth;
					sharpPdfHeight = pdfHeight;
					height = pdfHeight;
				}

				initPos();

			}

		}

	}

	public void setOnPageClickListener(OnPageClickListener l) {
		this.listener = l;
	}

	/**
	 * Called by the handler when a sharp render is still running; it records the current position
	 * for that render to compare against when it finishes.
	 */
	public void setRequest() {
		sharpRequest.setRequest(x,y,scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		canvas.drawARGB(255, 255, 255, 255);

		// some of them are negative or zero before clamping
		int pdfDw = (int) (width - pdfWidth * scale) / 2;
		int pdfDh = (int) (height - pdfHeight * scale) / 2;				
		
		pdfDw = Math.max(pdfDw, 0);
		pdfDh = Math.max(pdfDh, 0);		
		
		// The clip is no wider or taller than the view, so the scaled bitmaps are cut at the view
		// edges.
		int clipRight = (int) (Math.min(width, sharpPdfWidth * scale));
		int clipBottom = (int) (Math.min(height, sharpPdfHeight * scale));

		canvas.save();
		canvas.clipRect(pdfDw, pdfDh, pdfDw + clipRight, pdfDh + clipBottom);


		if (sharpBmp != null && sharpRendered) { // render only sharp

			// The pan offset was already given to the sharp render, so only the centring offset is
			// applied here and the bitmap is drawn unscaled.
			canvas.translate(pdfDw, pdfDh);
			canvas.drawBitmap(sharpBmp, 0, 0, null);

		} else {

			// Content and preview are drawn at fit size, so the canvas is moved by the pan and
			// then scaled to the zoom.
			canvas.translate(pdfDw - x, pdfDh - y);
			canvas.scale(scale, scale);

			if (renderingConentEnabled && bmp != null && contentRendered) { // render content				
				canvas.drawBitmap(bmp, 0, 0, null);
			} else if (renderingPreviewEnabled && prevBmp != null && previewRendered) { // render preview				
				// The preview is previewScale times smaller; with pdfWidth 1080 and a 216-pixel
				// preview, pf is 5.
				float pf = pdfWidth / (float) prevBmp.getWidth();
				canvas.scale(pf, pf);
				canvas.drawBitmap(prevBmp, 0, 0, null);
			}
		}

		canvas.restore();
	}

	private void fling(float dx, float dy) {

		Log.d(TAG, String.format("fling(%.0f, %.0f) /pageIdx: %d", dx, dy, pageIdx));

		stopAnimation();

		// Panning covers one sixth of the fling velocity, within the pan bounds; for example, 3000
		// px/s moves 500 pixels over flingDuration.
		int nextX = constrainX((int) (x + dx / 6));
		int nextY = constrainY((int) (y + dy / 6));

		// No animation starts when the bounds already stop the motion on both axes.
		if (nextX != x || nextY != y) {

			vax.setIntValues(x, nextX);
			vay.setIntValues(y, nextY);

			aset.setDuration(flingDuration);
			aset.setupStartValues();
			aset.start();
			
		}

	}

	private void stopAnimation() {

		Log.d(TAG, String.format("stopAnimation() /pageIdx: %d", pageIdx));

		if (aset.isRunning()) {
			aset.cancel();
		}
	}

	/**
	 * vax and vay share this listener and each moves one axis; their end values were bounded in
	 * fling(), so no further bounding happens here.
	 */
	public void onAnimationUpdate(ValueAnimator animation) {
		if (animation == vax) {
			x = (Integer) animation.getAnimatedValue();
		} else {
			y = (Integer) animation.getAnimatedValue();
		}

		resetSharpDelay();
		invalidate();

	}

	public void onAnimationCancel(Animator animation) {
	}

	public void onAnimationRepeat(Animator animation) {
	}

	public void onAnimationStart(Animator animation) {
	}

	public void onAnimationEnd(Animator animation) {

		Log.d(TAG, String.format("onAnimationEnd() /pageIdx: %d", pageIdx));

		resetSharpDelay();
	}

	/**
	 * Runs the delayed work: starting a sharp render once input pauses, and ending the scale state
	 * after a pinch.
	 */
	private static class PageHandler extends Handler {

		private static final int afterScaleDelayMsg = 3;
		private static final int sharpDelayMsg = 2;

		private PageView pv;

		public PageHandler(PageView pv) {
			this.pv = pv;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case sharpDelayMsg:
				// Only one sharp render runs at a time; while one is active, the current position
				// is stored as a request, and that render starts another when it finishes with a
				// different result.
				if (pv.sharpTask==null || pv.sharpTask.isCanceled()) {
					pv.sharp();
				} else {
					pv.setRequest();
				}
				break;
			case afterScaleDelayMsg:			
				// pv.psv must be set before any scale gesture, which setData does.
				pv.psv.onScaleEnd();			
				pv.scallingInProgress = false;
				break;
			}

		}

	}

	private float constrainScale(float s) {
		return Math.max(1, Math.min(s, maxScale));
	}

	private int constrainX(int X) {
		// x stays within 0..pdfWidth*(scale-1), the part of the zoomed page beyond one page width;
		// at scale 1 this range is just 0.
		return  (int)Math.max(Math.min(X, pdfWidth*scale-pdfWidth),0);
	}

	private int constrainY(int Y) {
				
		int r;
		
		/*
		 * if Y, which is expected new position in PDF coordinates (based on touch move event) is not in bounds, change it to fit
		 * 
		 */
		
		if(width<parentHeight){// paging
			// In portrait, y is bounded like x; otherwise the bound is the zoomed page height
			// minus the view height, so even at scale 1 a page taller than the view can be
			// scrolled.
			r=(int) Math.max(Math.min(Y,pdfHeight*scale-pdfHeight),0);						
		} else {			
			r= (int) Math.max(Math.min(Y,pdfHeight*scale-parentHeight),0);
		}

		return r;
		
	}

	private void resetSharpDelay() {
		Log.d(TAG, String.format("resetSharpDelay() /pageIdx: %d", pageIdx));
		handler.removeMessages(PageHandler.sharpDelayMsg);
		handler.sendEmptyMessageDelayed(PageHandler.sharpDelayMsg, sharpDelay);
	}

	/**
	 * Keeps a bitmap of the right size; otherwise it returns the old one to BitmapBag and takes a
	 * new w by h bitmap from it.
	 */
	private Bitmap allocateBitmap(Bitmap b, int w, int h) {
		Log.d(TAG, String.format("allocateBitmap(%d, %d) /pageIdx: %d", w, h, pageIdx));
		if (b != null && b.getWidth() == w && b.getHeight() == h) {
			return b;
		} else {
			if (b != null) {
				BitmapBag.getInstance().putBitmap(b);
			}
			return BitmapBag.getInstance().getBitmap(w, h);
		}
	}

	private void freeBitmap(Bitmap b) {
		Log.d(TAG, String.format("freeBitmap() /pageIdx: %d", pageIdx));
		if (b != null) {
			BitmapBag.getInstance().putBitmap(b);
		}
	}

	/*
	 * Start rendering preview and/or content
	 */

	public BitmapQueueAsyncTask renderContent(boolean start) {

		Log.d(TAG, String.format("renderContent(%s), pageIdx: %d", String.valueOf(start), pageIdx));

		BitmapQueueAsyncTask tsk = null;

		// Only a change of state does anything, and the task is returned without being started;
		// unlike sharp(), this method does not add it to AsyncTaskQueue.
		if (psv != null) {
			if (start && !renderingConentEnabled) {

				tsk = doRenderContent();

			} else if (!start && renderingConentEnabled) {

				cancelContent();
				// Zoom is reset only when neither kind of rendering remains enabled.
				if (!renderingPreviewEnabled) {
					clearZoom();
				}

				invalidate();

			}

			renderingConentEnabled = start;
		}

		return tsk;
	}

	private BitmapQueueAsyncTask doRenderContent() {
	
		Log.d(TAG, String.format("doRenderContent(), pageIdx: %d", pageIdx));

		contentTask = new BitmapQueueAsyncTask() {

			private volatile Bitmap allocatedBmp;

			protected void onPreExecute() {

				// The field is cleared here because the bitmap now belongs to the task;
				// onPostExecute either puts it back or frees it if the task was cancelled.
				allocatedBmp = allocateBitmap(bmp, pdfWidth, pdfHeight);
				bmp = null;

			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				
				Log.d(TAG, String.format("doRenderContent().doInBackground(), pageIdx: %d", pageIdx));
				psv.getDocument().renderPage(allocatedBmp, pageIdx, 0, 0, pdfWidth, pdfHeight, 0, 0);
				return allocatedBmp;
			}

			@Override
			protected void onPostExecute(Bitmap b) {
				
				Log.d(TAG, String.format("doRenderContent().onPostExecute(), pageIdx: %d", pageIdx));
				
				if (!canceled) {
					
					bmp = b;
					contentRendered = true;
					contentTask = null;
					invalidate();
					
				} else {
					freeBitmap(b);
					bmp = null;
				}

				super.onPostExecute(b);
			}

		};

		return contentTask;
	}
	
	/*
	 * Start rendering preview and/or content
	 */

	public BitmapQueueAsyncTask renderPreview(boolean start) {

		Log.d(TAG, String.format("renderPreview(%s), pageIdx: %d", String.valueOf(start), pageIdx));

		BitmapQueueAsyncTask tsk = null;

		// Does nothing until the layout params give the view a positive width and height.
		if (psv != null && getLayoutParams().width > 0 && getLayoutParams().height > 0) {
			if (start && !renderingPreviewEnabled) {

				tsk = doRenderPreview();

			} else if (!start && renderingPreviewEnabled) {

				cancelPreview();
				if (!renderingConentEnabled) {
					clearZoom();
				}

				invalidate();

			}

			renderingPreviewEnabled = start;
		}

		return tsk;

	}

	private BitmapQueueAsyncTask doRenderPreview() {

		Log.d(TAG, String.format("doRenderPreview(), pageIdx: %d", pageIdx));

		previewTask = new BitmapQueueAsyncTask() {

			private volatile Bitmap allocatedBmp;
			private volatile int w, h;

			protected void onPreExecute() {

				// Integer division; for example, a 1080x1528 fit size gives a 216x305 preview.
				w = pdfWidth / previewScale;
				h = pdfHeight / previewScale;

				allocatedBmp = allocateBitmap(prevBmp, w, h);
				prevBmp = null;

			}

			@Override
			protected Bitmap doInBackground(Void... params) {

				Log.d(TAG, String.format("doRenderPreview().doInBackground(), pageIdx: %d", pageIdx));
				psv.getDocument().renderPage(allocatedBmp, pageIdx, 0, 0, w, h, 0, 0);
				return allocatedBmp;
			}

			@Override
			protected void onPostExecute(Bitmap b) {
				
				Log.d(TAG, String.format("doRenderPreview().onPostExecute(), pageIdx: %d", pageIdx));
				
				if (!canceled) {
					
					prevBmp = b;
					previewRendered = true;
					previewTask = null;
					invalidate();
					
				} else {
					freeBitmap(b);
					prevBmp = null;
				}

				super.onPostExecute(b);
			}

		};

		return previewTask;
	}

	private void initPos() {
		x = y = 0;
		scale = 1;
	}

	public void clearZoom() {

		Log.d(TAG, String.format("clearZoom() /pageIdx: %d", pageIdx));

		cancelSharp();
		initPos();
		invalidate();
	}

	private void sharp() {
		sharp(x, y, scale);
	}

	private void sharp(final int x, final int y, final float scale) {

		Log.d(TAG, String.format("sharp() /pageIdx: %d", pageIdx));

		// At scale 1 the content bitmap is already at screen resolution, so any sharp bitmap is
		// dropped instead of rendered.
		if (scale <= 1 || !renderingConentEnabled && !renderingPreviewEnabled) {
			cancelSharp();
		} else {

			sharpTask = new BitmapQueueAsyncTask() {

				private volatile Bitmap allocatedBmp;

				protected void onPreExecute() {

					// The bitmap has the fill size, while renderPage gets the negated pan offset
					// and the zoomed page size, so only the visible area is drawn into it.
					allocatedBmp = allocateBitmap(sharpBmp, sharpPdfWidth, sharpPdfHeight);
					sharpBmp = null;

				}

				@Override
				protected Bitmap doInBackground(Void... params) {
					Log.d(TAG, String.format("sharp().doInBackground() /pageIdx: %d", pageIdx));
					psv.getDocument().renderPage(allocatedBmp, pageIdx, -x, -y, Math.round(pdfWidth * scale), Math.round(pdfHeight * scale), 0, 0);
					return allocatedBmp;
				}

				@Override
				protected void onPostExecute(final Bitmap b) {
					
					Log.d(TAG, String.format("sharp().onPostExecute() /pageIdx: %d", pageIdx));

					if (canceled) {
						
						freeBitmap(b);
						sharpBmp=null;
						
					} else if (sharpRequest.isActive() && !sharpRequest.equals(x, y, scale)){
						
						freeBitmap(b);
						sharpBmp=null;
						sharpRequest.clear();
						handler.removeMessages(PageHandler.sharpDelayMsg);
						handler.sendEmptyMessage(PageHandler.sharpDelayMsg);
						
					} else {
						
						sharpBmp = b;
						sharpRendered = true;
						sharpRequest.clear();		
						invalidate();
						
					}
					
					// A newer render may have taken the place of this one; that one stays.
					if (sharpTask == this)
						sharpTask = null;
					super.onPostExecute(b);
				}
			};

			// Added through AsyncTaskQueue with false as its second argument, so it runs in the
			// same queue as the other page renders.
			AsyncTaskQueue.getPdfRenderInstance().addTask(sharpTask, false);
		}
	}

	private void cancelContent() {
		Log.d(TAG, String.format("cancelContent() /pageIdx: %d", pageIdx));
		contentRendered = false;
		// A pending task owns the bitmap and frees it in onPostExecute when cancelled; otherwise
		// the finished bitmap is freed here.
		if (contentTask != null) {
			contentTask.cancel();
			contentTask = null;
		} else {
			freeBitmap(bmp);
			bmp = null;
		}
	}

	private void cancelPreview() {
		Log.d(TAG, String.format("cancelPreview() /pageIdx: %d", pageIdx));
		previewRendered = false;
		if (previewTask != null) {
			previewTask.cancel();
			previewTask = null;
		} else {
			freeBitmap(prevBmp);
			prevBmp = null;
		}
	}

	private void cancelSharp() {
		Log.d(TAG, String.format("cancelSharp() /pageIdx: %d", pageIdx));
		sharpRendered = false;
		// The bitmap is freed here only when no uncancelled sharp task is in flight; otherwise the
		// cancelled task frees its own bitmap when it finishes.
		if (sharpTask != null && !sharpTask.isCanceled()) {
			sharpTask.cancel();
		} else {
			freeBitmap(sharpBmp);
			sharpBmp = null;
		}
	}

	public boolean isScallingInProgress() {
		return scallingInProgress;
	}

}
