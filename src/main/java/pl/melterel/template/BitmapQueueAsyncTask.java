/*
 * Narrows TypedQueueAsyncTask to Bitmap as its type argument and adds nothing else.
 */
package pl.melterel.template;

import android.graphics.Bitmap;

public abstract class BitmapQueueAsyncTask extends TypedQueueAsyncTask<Bitmap> {
}
