/*
 * Shows a paged document as a horizontal strip of three reused PageView children (previous,
 * current, next) inside a CustomScrollView, placed side by side with absolute layout params.
 * setData supplies the page list and size, and show() jumps to a page or hands neighbouring
 * indexes to an animated move. Touches pass through dispatch, and on ACTION_UP decideScroll
 * chooses next, previous or snap-back. When a turning animation ends, onScrollFinished rotates the
 * three views, updates pageIndex, lays them out again, jumps the scroll back to the current page
 * and queues render tasks.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PageSlideView extends RelativeLayout implements CustomScrollView.CustomScrollFinishedListener, PageView.OnPageClickListener {
	
	private static final String TAG = "PageSlideView";
	
	public static interface PageSlideListener {
		public void onPageChanged(int index);
		public void onPageClick();
	};
	
	private final static long scrollDuration = 300;
	// Render queue slots for left/current/right page, per scroll direction
	private final static int taskIndex[][] =             {{1, 0, 2},
	                                                      {2, 0, 1}};

	/**
	 * A value of -1 means nothing is shown yet, so show() skips its neighbouring-page shortcut.
	 */
	private int pageIndex = -1;
	private Direction direction;
	private PdfDocument doc;
	private CustomScrollView scr;
	private PageView lp, cp, rp;
	private PageSlideListener listener;
	private ArrayList<Integer> pageIndexes;
    private int pageCount;
	private int width, height;
	/**
	 * Drag distance in pixels past the current page position that a released touch must exceed to
	 * turn the page.
	 */
	private int scrollZone;
	
	public PageSlideView(Context context) {
		super(context);
		scr = new CustomScrollView(getContext());
		lp = new PageView(getContext());
		cp = new PageView(getContext());
		rp = new PageView(getContext());
		scrollZone = getResources().getDimensionPixelSize(R.dimen.scroll_zone);
		direction = Direction.dirForward;
		init();
	}

	public PageSlideView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scr = new CustomScrollView(getContext());
		lp = new PageView(getContext());
		cp = new PageView(getContext());
		rp = new PageView(getContext());
		scrollZone = getResources().getDimensionPixelSize(R.dimen.scroll_zone);
		direction = Direction.dirForward;
		init();
	}
	
	private void init()
	{
		if (!isInEditMode()) {
			addView(scr, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		
			scr.addChild(lp);
			scr.addChild(cp);
			scr.addChild(rp);
			lp.setOnPageClickListener(this);
			cp.setOnPageClickListener(this);
			rp.setOnPageClickListener(this);
		}
	}
	
	public void setData(ArrayList<Integer> pageIndexes, PdfDocument doc, int width, int height)
	{
		// Updates happen only when the document or size changes; a new page list with the same
		// document and size is ignored.
		if ((doc != this.doc) || (width != this.width) || (height != this.height))
		{
			this.pageIndexes = pageIndexes;
			this.doc = doc;
			this.width = width;
			this.height = height;
			this.pageCount = pageIndexes.size();
			
			scr.enableScrolling(true, false);
			scr.setSize(width, height);
		}
	}
	
	public void setPageSlideListener(PageSlideListener listener)
	{
		this.listener = listener;
	}
	
	private void setPageIndex(int index)
	{
		Log.d(TAG, String.format("setPageIndex(%d)", index));
		
		pageIndex = index;
		if (listener != null)
			listener.onPageChanged(pageIndex);
	}
	
	private void setViews()
	{
		Log.d(TAG, String.format("setViews()"));
		
		int scrollWidth = 0;
		if ((width > 0) && (height > 0))
		{
			// A left page exists only when pageIndex > 0. For example, pageIndex 3 puts lp at x=0,
			// cp at width and rp at 2*width, while pageIndex 0 puts cp at 0 and rp at width.
			if ((pageIndex > 0) && (pageIndex <= pageCount))
			{
				setAbsoluteLayoutParams(lp, width, height, scrollWidth, 0);
				scrollWidth += width;
				lp.setData(this, pageIndexes.get(pageIndex-1), width, height);
			}
			else
				setAbsoluteLayoutParams(lp, 0, 0, 0, 0);

			setAbsoluteLayoutParams(cp, width, height, scrollWidth, 0);
			scrollWidth += width;
			if (pageIndex < pageCount)
				cp.setData(this, pageIndexes.get(pageIndex), width, height);
	
			if (pageIndex < pageCount - 1)
			{
				setAbsoluteLayoutParams(rp, width, height, scrollWidth, 0);
				rp.setData(this, pageIndexes.get(pageIndex+1), width, height);
			}
			else
				setAbsoluteLayoutParams(rp, 0, 0, 0, 0);
			
			// Called after all three params are set so the scroll range matches the one, two or
			// three visible pages.
			scr.calculateSize();
		}
	}
	
	private void setAbsoluteLayoutParams(View v, int width, int height, int x, int y)
	{
		v.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
	}
	
	private void renderViews()
	{
		Log.d(TAG, String.format("renderViews()"));
		
		BitmapQueueAsyncTask[] previewTasks = new BitmapQueueAsyncTask[3];
		BitmapQueueAsyncTask[] contentTasks = new BitmapQueueAsyncTask[3];
		
		// Preview tasks are queued with flag true and content tasks with false; only the current
		// page gets renderContent(true).
		previewTasks[taskIndex[direction.ordinal()][0]] = lp.renderPreview(true);
		previewTasks[taskIndex[direction.ordinal()][1]] = cp.renderPreview(true);
		previewTasks[taskIndex[direction.ordinal()][2]] = rp.renderPreview(true);

		contentTasks[taskIndex[direction.ordinal()][0]] = lp.renderContent(false);
		contentTasks[taskIndex[direction.ordinal()][1]] = cp.renderContent(true);
		contentTasks[taskIndex[direction.ordinal()][2]] = rp.renderContent(false);
		
		AsyncTaskQueue.getPdfRenderInstance().addTasks(previewTasks, true);
		AsyncTaskQueue.getPdfRenderInstance().addTasks(contentTasks, false);
	}

	public void clearRender()
	{
		Log.d(TAG, String.format("clearRender()"));
		
		lp.renderPreview(false);
		cp.renderPreview(false);
		rp.renderPreview(false);
		lp.renderContent(false);
		cp.renderContent(false);
		rp.renderContent(false);
	}
	
	public void show(int index)
	{
		Log.d(TAG, String.format("show(%d)", index));
		
		if (pageIndex != -1)
		{
			if (index == pageIndex - 1)
			{				
				movePrev();
				return;
			}
			else if (index == pageIndex + 1)
			{				
				moveNext();
				return;
			}
		}
		
		setPageIndex(index);
		
		// Render state is cleared before relayout because a jump can give all three views new
		// pages.
		clearRender();
		setViews();
		ground();
		renderViews();
	}
	
	public void movePrev()
	{
		Log.d(TAG, "movePrev()");
		
		if (pageIndex > 0)
		{
			// Position 0 is always the left page, because a left page exists whenever pageIndex >
			// 0.
			scr.smoothScrollTo(0, 0, scrollDuration, this);
			direction = Direction.dirBackward;
		}
	}
	
	public void moveNext()
	{	
		Log.d(TAG, "moveNext()");
		
		if (pageIndex < pageCount-1)
		{
			// Targets the right page's x: 2*width when a left page sits before the current one,
			// otherwise width.
			scr.smoothScrollTo(pageIndex > 0 ? width*2 : width, 0, scrollDuration, this);
			direction = Direction.dirForward;
		}
	}
	
	private void moveNowhere()
	{
		Log.d(TAG, String.format("moveNowhere()"));
		
		// A null listener means onScrollFinished is not called, so no rotation happens.
		scr.smoothScrollTo(pageIndex > 0 ? width : 0, 0, scrollDuration, null);
	}
	
	private void ground()
	{
		Log.d(TAG, "ground()");
		
		// The jump has no animation and is needed after every relayout, since the current page's x
		// moves from 0 to width once pageIndex leaves 0.
		scr.myScrollTo(getCpPos(), 0);
	}
	
	public void onPageClick(Object sender)
	{
		if (listener != null)
			listener.onPageClick();
	}
	
	public void onPrevPage() {
		movePrev();
	}
	
	public void onNextPage() {
		moveNext();
	}
	
	public void onScaleBegin()
	{
		scr.setScrollingEnabled(false);
		// Realigns the strip on the current page before zooming starts.
		ground();
	}
	
	public void onScaleEnd()
	{
		scr.setScrollingEnabled(true);
	}
	
	@Override
	public void onScrollFinished(CustomScrollView scr)
	{
		Log.d(TAG, "onScrollFinished()");
		
		int cpPos = getCpPos();
		int scrollPos = scr.getScrollPosX(); 
		// Ending right of the current page means the next page is on screen. The old left view is
		// reused as the new right one, so only one view gets new data from setViews. An equal
		// position does nothing.
		if (scrollPos > cpPos)
		{
			lp.renderPreview(false);
			cp.clearZoom();
			
			PageView lpTmp = lp;
			lp = cp;
			cp = rp;
			rp = lpTmp;

			setPageIndex(pageIndex + 1);
			setViews();
			ground();
			renderViews();
		}
		else if (scrollPos < cpPos)
		{
			rp.renderPreview(false);
			cp.clearZoom();
			
			PageView rpTmp = rp;
			rp = cp;
			cp = lp;
			lp = rpTmp;
			
			setPageIndex(pageIndex - 1);
			setViews();
			ground();
			renderViews();
		}
	}
	
	private int getCpPos() {
		return pageIndex > 0 ? width : 0;
	}

	private void decideScroll() 
	{
		Log.d(TAG, "decideScroll()");
		
		int cpPos = getCpPos();
		int scrollPos = scr.getScrollPosX(); 
		// While the current page is scaling, a release never turns the page and only snaps back.
		if (!cp.isScallingInProgress() && scrollPos > cpPos + scrollZone)
			moveNext();
		else if (!cp.isScallingInProgress() && scrollPos < cpPos - scrollZone)
			movePrev();
		else {
			moveNowhere();
		}
	}
	
	public void dispatch(MotionEvent event)
	{
		Log.d(TAG, String.format("dispatch(%s)", AppConfig.getMotionActionDescription(event.getAction())));
		
		scr.dispatch(event);
		
		// The decision is made only on ACTION_UP, so any other action, such as a cancel, leaves
		// the strip wherever it stopped.
		if (event.getAction() == MotionEvent.ACTION_UP)
			decideScroll();
	}
	
	public PdfDocument getDocument()
	{
		return doc;
	}
	
	public void destroy(OnDestroyListener listener)
	{
		Log.d(TAG, "destroy()");
		
		clearRender();
		// After this, getDocument returns null, and the next setData call with a document applies
		// even if the size is unchanged.
		doc = null;
		
		AsyncTaskQueue.getPdfRenderInstance().destroy(listener);
	}
}
