/*
 * A scrubber overlay for stepping through a list of items, with previous/next buttons and a seek
 * bar whose positions map through an index list set by setData. While the user drags the bar, it
 * shows a title card, plus a thumbnail loaded asynchronously into a pooled bitmap when a sized
 * ThumbSource is given. On release it reports the final position to the ScrubberListener, hides
 * the preview and brings the buttons in line through setIndex. setData must run before any drag,
 * because the progress handler reads the index list.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

public class ScrubberView extends RelativeLayout
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "ScrubberView";

	/**
	 * Callbacks for moves made through this view; every button or drag move is followed by
	 * onSetTimer.
	 */
	public static interface ScrubberListener {
		void onMoveNext();

		void onMovePrev();

		void onMoveTo(int index);

		void onSetTimer();
	}

	private ImageButton btnNext;
	private ImageButton btnPrev;
	/**
	 * True from the first user-driven progress change until onStopTrackingTouch; the thumbnail
	 * callback reads it to decide whether to show the preview.
	 */
	private boolean seeking;
	/**
	 * Equals indexes.size(), so seek positions run from 0 to count - 1.
	 */
	private int count;
	private int index;

	private CardView cardBottom;
	private CardView cardTitle;
	private TextView labTitle;
	private CardView cardPrev;
	private SeekBar seek;
	private ImageView imgPrev;
	private ThumbSource src;
	/**
	 * Maps a seek position to an item index; the label without thumbnails shows that item index
	 * plus one.
	 */
	private ArrayList<Integer> indexes;
	private boolean showThumbs;
	/**
	 * The thumbnail currently shown; freeBitmap hands it back to the BitmapBag pool.
	 */
	private Bitmap bmp;
	private TypedQueueAsyncTask<Bitmap> task;
	private ScrubberListener listener;
	private View viewShadow;

	public ScrubberView(Context context) {
		super(context);
		init();
	}

	public ScrubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Inflating with this view as root attaches the layout's children here, so the
		// findViewById calls below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.scrubber, this);
		btnPrev = findViewById(R.id.btnScrubPrev);
		btnPrev.setOnClickListener(this);
		btnNext = findViewById(R.id.btnScrubNext);
		btnNext.setOnClickListener(this);

		cardPrev = findViewById(R.id.cardScrubPrev);
		// The preview cards start hidden and appear only during a user drag.
		cardPrev.setVisibility(INVISIBLE);
		cardTitle = findViewById(R.id.cardScrubTitlePanel);
		cardTitle.setVisibility(INVISIBLE);
		labTitle = findViewById(R.id.labScrubTitle);

		cardBottom = findViewById(R.id.cardScrubBottom);
		// consume touches so they don't pass through the bottom bar
		cardBottom.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				return true;
			}
		});
		cardBottom.setVisibility(INVISIBLE);
		seek = findViewById(R.id.seekScrub);
		seek.setOnSeekBarChangeListener(this);
		imgPrev = findViewById(R.id.imgScrubPrev);

		viewShadow = findViewById(R.id.viewScrubShadow);

		// count is still 0 here, so 0 > 0 and 0 < -1 are both false and both buttons start
		// disabled.
		setIndex(0);
	}

	/**
	 * A list of 10 items gives a seek max of 9; thumbnails are shown only when src is non-null.
	 */
	public void setData(ThumbSource src, ArrayList<Integer> indexes) {
		Log.d(TAG, "setData()");
		this.src = src;
		this.indexes = indexes;
		showThumbs = src != null;
		count = indexes.size();
		seek.setMax(count - 1);
	}

	public void setScrubberListener(ScrubberListener listener) {
		this.listener = listener;
	}

	public void showBar(boolean show) {
		Log.d(TAG, "showBar()");
		// GONE makes the hidden bar take no layout space, unlike the INVISIBLE it starts with.
		cardBottom.setVisibility(show ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick()");
		// The local index changes before the listener hears about the move, so a reader that
		// reports the new position at once leaves it there; onSetTimer always follows the move.
		switch (v.getId()) {
			case R.id.btnScrubPrev:
				setIndex(index - 1);
				if (listener != null) {
					listener.onMovePrev();
				}
				if (listener != null) {
					listener.onSetTimer();
				}
				break;
			case R.id.btnScrubNext:
				setIndex(index + 1);
				if (listener != null) {
					listener.onMoveNext();
				}
				if (listener != null) {
					listener.onSetTimer();
				}
				break;
		}
	}

	/**
	 * With count 5 and index 4, prev is enabled and next is disabled. Disabled buttons are dimmed
	 * to alpha 64 on the 0–255 scale.
	 */
	public void setIndex(int index) {
		Log.d(TAG, String.format("setIndex(%d)", index));
		boolean enabled = index > 0;
		btnPrev.setEnabled(enabled);
		btnPrev.setAlpha(enabled ? 255 : 64);

		enabled = index < count - 1;
		btnNext.setEnabled(enabled);
		btnNext.setAlpha(enabled ? 255 : 64);

		// A programmatic setProgress reports fromUser as false, so it does not open the preview.
		seek.setProgress(index);

		this.index = index;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.d(TAG, String.format("onProgressChanged(%d, %s)", progress, String.valueOf(fromUser)));
		if (fromUser) {
			seeking = true;
			// The pooled bitmap is requested at the source's size, so the thumbnail path needs a
			// positive width and height.
			if (showThumbs && src.getWidth() > 0 && src.getHeight() > 0) {
				BitmapData.loadFromFileAsync(BitmapBag.getInstance().getBitmap(src.getWidth(), src.getHeight()),
											 src.getPixelFilePath(indexes.get(progress)),
											 AsyncTaskQueue.getBitmapRenderInstance(),
											 new TypedTaskListener<Bitmap>() {
												 @Override
												 public void onFinished(Bitmap bitmap) {
													 // Each drag step loads a new bitmap, so the previous
													 // one goes back to the pool before it is replaced.
													 freeBitmap();
													 bmp = bitmap;
													 imgPrev.setImageBitmap(bitmap);
													 // A load that finishes after release still sets the
													 // image, but with seeking false the cards stay
													 // hidden.
													 if (seeking) {
														 cardTitle.setVisibility(VISIBLE);
														 labTitle.setText(src.getText(indexes.get(progress)));
														 cardPrev.setVisibility(VISIBLE);
														 viewShadow.setVisibility(VISIBLE);
													 }
												 }
											 });
			} else {
				cardTitle.setVisibility(VISIBLE);
				// Without thumbnails, the label shows a 1-based number: item index 4 is shown as
				// "5".
				labTitle.setText(String.valueOf(indexes.get(progress) + 1));
				viewShadow.setVisibility(VISIBLE);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStartTrackingTouch()");
	}

	/**
	 * The ImageView is cleared first so it no longer draws a bitmap that is being returned to the
	 * pool.
	 */
	private void freeBitmap() {
		Log.d(TAG, "freeBitmap()");
		imgPrev.setImageBitmap(null);
		if (bmp != null) {
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStopTrackingTouch()");
		// A pending load task is cancelled; otherwise the shown thumbnail is released to the pool.
		if (task != null) {
			task.cancel();
			task = null;
		} else {
			freeBitmap();
		}
		if (listener != null) {
			listener.onMoveTo(seekBar.getProgress());
		}
		cardTitle.setVisibility(INVISIBLE);
		cardPrev.setVisibility(INVISIBLE);
		viewShadow.setVisibility(INVISIBLE);
		if (listener != null) {
			listener.onSetTimer();
		}
		// The buttons are synced to the final position, and seeking is cleared last, so isSeeking
		// stays true during the listener calls above.
		setIndex(seekBar.getProgress());
		seeking = false;
	}

	public boolean isSeeking() {
		return seeking;
	}
}
