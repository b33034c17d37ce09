package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class BitmapData {
	private final static String TAG = "BitmapData";

	/**
	 * For example, path "/c/img" at 320x240 gives "/c/img_320x240.pixel".
	 */
	static String getEffectivePath(int width, int height, String path) {
		return String.format("%s_%dx%d.pixel", path, width, height);
	}

	private static String getEffectivePath(Bitmap bitmap, String path) {
		return getEffectivePath(bitmap.getWidth(), bitmap.getHeight(), path);
	}

	/**
	 * Returns 0 when either separator is absent.
	 */
	private static int getWidth(String path) {
		int underscoreIndex = path.lastIndexOf('_');
		int xIndex = path.lastIndexOf('x', path.lastIndexOf('.'));
		if (underscoreIndex >= 0 && xIndex >= 0) {
			return Integer.valueOf(path.substring(underscoreIndex + 1, xIndex));
		} else {
			return 0;
		}
	}

	private static int getHeight(String path) {
		int xIndex = path.lastIndexOf('x', path.lastIndexOf('.'));
		int dotIndex = path.lastIndexOf('.');
		if (xIndex >= 0 && dotIndex >= 0) {
			return Integer.valueOf(path.substring(xIndex + 1, dotIndex));
		} else {
			return 0;
		}
	}

	/**
	 * When no raw file exists for this bitmap's size, the bitmap goes back to the pool and a
	 * pooled bitmap sized from a found file is used instead. Returns null when no usable size is
	 * found.
	 */
	private static Bitmap getBitmap(Bitmap bitmap, String path) {
		String effectivePath = getEffectivePath(bitmap, path);
		if (!new File(effectivePath).exists()) {
			BitmapBag.getInstance().putBitmap(bitmap);
			bitmap = null;
			final String prefix = new File(path).getName() + "_";
			File[] files = new File(path).getParentFile().listFiles(
					(dir, name) -> name.startsWith(prefix) && name.endsWith(".pixel"));
			if (files != null && files.length > 0) {
				effectivePath = files[0].getPath();
				int w = getWidth(effectivePath);
				int h = getHeight(effectivePath);
				if (w > 0 && h > 0) {
					bitmap = BitmapBag.getInstance().getBitmap(w, h);
				}
			}
		}
		return bitmap;
	}

	public static void saveToFile(Bitmap bitmap, String path) {
		// saves bitmap data to byte buffer and then writes content of byte buffer to file;
		// bitmap: source bitmap to be saved;
		// path: file path without file extension
		Log.d(TAG, String.format("saveToFile(%s)", path));
		String effectivePath = getEffectivePath(bitmap, path);
		Log.d(TAG, String.format("saveToFile() /effectivePath: %s", effectivePath));
		// Uses 4 bytes per pixel, so 100x50 needs 20000 bytes. The pool may hand back a larger
		// buffer.
		ByteBuffer bb = ByteBufferBag.getInstance().getBuffer(bitmap.getWidth()
				* bitmap.getHeight() * 4);
		bitmap.copyPixelsToBuffer(bb);
		try (FileOutputStream out = new FileOutputStream(effectivePath)) {
			((Buffer) bb).flip();
			out.getChannel().write(bb);
		} catch (IOException e) {
			Log.d(TAG, String.format("saveToFile() /exception: %s", e.getMessage()));
		} finally {
			// Returning the buffer in finally gives it back to the pool even when the write fails.
			ByteBufferBag.getInstance().putBuffer(bb);
		}
	}

	public static void saveToFileAsync(final Bitmap bitmap, final String path,
			final TaskListener listener) {
		// saves bitmap data to byte buffer and then writes content of byte buffer to file;
		// bitmap: source bitmap to be saved;
		// path: file path without file extension
		// listener: listener of async task execution finish
		Log.d(TAG, String.format("saveToFileAsync(%s)", path));
		QueueAsyncTask task = new QueueAsyncTask() {
			protected Void doInBackground(Void... params) {
				saveToFile(bitmap, path);
				return null;
			}

			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				super.onPostExecute(result);
			};
		};
		AsyncTaskQueue.getHelperInstance().addTask(task, false);
	}

	public static Bitmap loadFromFile(Bitmap bitmap, String path) {
		// loads file data to byte buffer, and then sets bitmap data to content of byte buffer;
		// bitmap: target bitmap;
		// path: file path without file extension;
		Log.d(TAG, String.format("loadFromFile(%s)", path));
		bitmap = getBitmap(bitmap, path);
		if (bitmap != null) {
			// Clears pooled content, so a short or failed read leaves transparent pixels rather
			// than stale ones.
			bitmap.eraseColor(Color.TRANSPARENT);
			String effectivePath = getEffectivePath(bitmap, path);
			ByteBuffer bb = ByteBufferBag.getInstance().getBuffer(bitmap.getWidth()
					* bitmap.getHeight() * 4);
			try (FileInputStream in = new FileInputStream(effectivePath)) {
				in.getChannel().read(bb);
				((Buffer) bb).flip();
				if (bb.remaining() >= bitmap.getWidth() * bitmap.getHeight() * 4)
					bitmap.copyPixelsFromBuffer(bb);
			} catch (IOException e) {
			} finally {
				ByteBufferBag.getInstance().putBuffer(bb);
			}
		}
		return bitmap;
	}

	public static QueueAsyncTask loadFromFileAsync(final Bitmap bitmap, final String path,
			AsyncTaskQueue queue, final TypedTaskListener<Bitmap> listener) {
		// loads file data to byte buffer, and then sets bitmap data to content of byte buffer;
		// bitmap: target bitmap;
		// path: file path without file extension;
		// queue: AsyncTaskQueue where async task should be added
		// listener: listener of async task execution finish
		Log.d(TAG, String.format("loadFromFileAsync(%s)", path));
		QueueAsyncTask task = new QueueAsyncTask() {
			// Written on the background thread and read in onPostExecute.
			private volatile Bitmap bmp;
			protected Void doInBackground(Void... params) {
				// The result may be a different bitmap than the one passed in, or null.
				bmp = loadFromFile(bitmap, path);
				return null;
			}

			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished(bmp);
				}
				super.onPostExecute(result);
			};
		};
		queue.addTask(task, false);
		return task;
	}

	/**
	 * A 600x800 portrait image with fixedSize 400 gives 300x400. An 800x600 landscape image with
	 * imageSize 400 gives 400x300.
	 */
	public static Bitmap loadFromFile(int imageSize, int fixedSize, String folder,
			String path) {
		// decodes image scaled to imageSize width (landscape) or fixedSize height (portrait);
		// raw pixel data is cached in a file derived from folder and the scaled size
		Bitmap out = null;
		Log.d(TAG, String.format("loadFromFile(%d, %s, %s)", fixedSize, folder, path));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int w, h;
		if (o.outWidth < o.outHeight) {
			w = (int) (fixedSize / (float) o.outHeight * o.outWidth);
			h = fixedSize;
		} else {
			w = imageSize;
			h = (int) (imageSize / (float) o.outWidth * o.outHeight);
		}
		if (w > 0 && h > 0) {
			String effectivePath = getEffectivePath(w, h, folder);
			FileOutputStream fileOut = null;
			FileInputStream in = null;
			ByteBuffer bb = ByteBufferBag.getInstance().getBuffer(w * h * 4);
			try {
				if (new File(effectivePath).exists()) {
					Log.d(TAG, "loadFromFile() /exists");
					in = new FileInputStream(effectivePath);
					in.getChannel().read(bb);
					// A cache file is used only if it held all w*h*4 bytes. A shorter file leaves
					// out null.
					if (bb.position() >= w * h * 4) {
						out = BitmapBag.getInstance().getBitmap(w, h);
						((Buffer) bb).flip();
						out.copyPixelsFromBuffer(bb);
					}
				} else {
					Log.d(TAG, "loadFromFile() /gen");
					try {
						Bitmap tmp = BitmapFactory.decodeFile(path);
						// The finally block still returns the buffer on this early return.
						if (tmp == null) return null;
						out = Bitmap.createScaledBitmap(tmp, w, h, true);
						// createScaledBitmap can return the source itself when no scaling is
						// needed, so the source is recycled only if it differs.
						if (tmp != out) {
							tmp.recycle();
						}
						out.copyPixelsToBuffer(bb);
						fileOut = new FileOutputStream(effectivePath);
						((Buffer) bb).flip();
						fileOut.getChannel().write(bb);
					} catch (OutOfMemoryError e) {
						Log.d(TAG, "loadFromFile() /Exception: " + e.getMessage());
					}
				}
			} catch (IOException e) {
				// a cache file written only in part is dropped, so the next load makes it again
				if (fileOut != null)
					new File(effectivePath).delete();
			} finally {
				ByteBufferBag.getInstance().putBuffer(bb);
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.d(TAG, "loadFromFile() /Exception: " + e.getMessage());
					}
				}
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e) {
						Log.d(TAG, "loadFromFile() /Exception: " + e.getMessage());
					}
				}
			}
		}
		return out;
	}

}
