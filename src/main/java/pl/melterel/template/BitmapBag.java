/*
 * Pools bitmaps for reuse under a cap counted in pixels, not bytes. getBitmap hands out a pooled
 * bitmap of the exact requested size, or a new ARGB_8888 one if none matches; putBitmap takes it
 * back, evicting the oldest entries first and recycling what cannot be kept. One shared instance
 * comes from getInstance, and its cap is 0 until setMaxSize is called.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class BitmapBag {
	private final static String TAG = "BitmapBag";
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private String name;
	/**
	 * Sum of width*height over the pooled bitmaps, compared against maxSize.
	 */
	private int size;
	private long maxSize;

	public synchronized Bitmap getBitmap(int width, int height) {		
		Log.d(TAG, String.format("getBitmap(%d, %d) /name: %s", width, height, name));
		Bitmap bitmap = findBitmap(width, height);
		if (bitmap != null) {
			bitmaps.remove(bitmap);
			size -= bitmap.getWidth() * bitmap.getHeight();
			return bitmap;
		} else {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}				
	}
	
	private synchronized Bitmap findBitmap(int width, int height) {
		for (Bitmap bitmap : bitmaps) {
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				return bitmap;
			}
		}
		return null;
	}

	public synchronized void putBitmap(Bitmap bitmap) {
		Log.d(TAG, String.format("putBitmap() /name: %s", name));
		if (bitmap != null) {
			// Evicts from the front, oldest first. Example: maxSize 1000 with 300- and 500-pixel
			// bitmaps pooled, putting a 20x20 bitmap drops the 300 one, leaving 500+400=900, which
			// fits.
			while (bitmaps.size() > 0 && size + bitmap.getWidth() * bitmap.getHeight() > maxSize) {
				Bitmap removed = bitmaps.remove(0);
				size -= removed.getWidth() * removed.getHeight();
				Log.d(TAG, String.format("putBitmap() /removed: %dx%d", removed.getWidth(), removed.getHeight()));
				recycle(removed);
			} 
			if (size + bitmap.getWidth() * bitmap.getHeight() <= maxSize) {
				bitmaps.add(bitmap);
				size += bitmap.getWidth() * bitmap.getHeight();
				Log.d(TAG, String.format("putBitmap() /size: %d /percent: %d /name: %s", 
						size,
						size * 100L / maxSize,
						name));
			} else {
				Log.d(TAG, String.format("putBitmap(%d, %d) /full /name: %s", 
						bitmap.getWidth(), bitmap.getHeight(),
						name));
				recycle(bitmap);
			}
		}
	}	
	
	/**
	 * Recycling is posted through Utils.runOnUIThread with a delay of 100 rather than done on the
	 * calling thread.
	 */
	private void recycle(final Bitmap bitmap) {
		Utils.runOnUIThread(new Runnable() {
			public void run() {
				bitmap.recycle();
			}				
		}, 100);
	}
	
	private synchronized void clearBag() {
		for (Bitmap bitmap : bitmaps) {
			recycle(bitmap);
		}
		bitmaps.clear();
		size = 0;
	}
	
	private static BitmapBag bag = null;
	
	public synchronized void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	
	private BitmapBag(String name) {
		this.name = name;
	}
	
	public static synchronized BitmapBag getInstance() {
		if (bag == null) {
			bag = new BitmapBag("bitmaps");
		}
		return bag;
	}
	
	/**
	 * Recycles every pooled bitmap and drops the instance, so the next getInstance starts with an
	 * empty pool and maxSize 0.
	 */
	public static synchronized void clear() {
		if (bag != null) {
			bag.clearBag();
			bag = null;
		}
	}

}
