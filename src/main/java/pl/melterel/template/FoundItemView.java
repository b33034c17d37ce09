/*
 * Shows one search result as a card with a title and a thumbnail whose bitmap is borrowed from
 * BitmapBag only while the card is shown. setData binds the result's index, title, image file path
 * and size. onShow starts an asynchronous load of that file into a pooled bitmap on the
 * found-render queue, and onHide gives the displayed bitmap back to the pool. Clicks report the
 * bound index to an OnFoundClickListener.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class FoundItemView extends CardView implements View.OnClickListener {

    private static final String TAG = "FoundItemView";

    private ImageView img;
    private TextView lab;

    private Bitmap bmp;

    private OnFoundClickListener listener;
    /**
     * Position of the bound result; passed to the click listener and compared in the load callback
     * to spot a view rebound to another result.
     */
    private int index;
    private String pixelPath;
    private int pixelWidth, pixelHeight;
    /**
     * True between onShow and onHide; a load that finishes while it is false gives its bitmap back
     * instead of showing it.
     */
    private boolean showing;

    public FoundItemView(Context context) {
        super(context);
        init();
    }

    public FoundItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the found_item layout into this card and makes the whole card the click target.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.found_item, this);
        lab = (TextView) findViewById(R.id.labFound);
        img = (ImageView) findViewById(R.id.imgFound);
        setOnClickListener(this);
    }

    /**
     * Only stores the image's path and size; nothing is loaded until onShow.
     */
    public void setData(int idx, String title, String path, int width, int height) {

        Log.d(TAG, String.format("setData(%d, %s, %s, %d, %d)", idx, title, path, width, height));

        index = idx;
        pixelPath = path;
        pixelWidth = width;
        pixelHeight = height;
        lab.setText(title);
    }

    public void setOnFoundClickListener(OnFoundClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, String.format("onClick() /index: %d", index));
        if (listener != null)
            listener.onClick(index);
    }

    public void onShow() {

        // Captured so the callback can tell whether setData rebound the view to another result
        // during the load.
        final int loadIndex = index;
        showing = true;

        // bmp is set only when the load has finished, so onHide never gives back the bitmap the
        // load still writes into; a load finishing hidden gives it back itself.
        Bitmap target = BitmapBag.getInstance().getBitmap(pixelWidth, pixelHeight);

        BitmapData.loadFromFileAsync(target, pixelPath, AsyncTaskQueue.getFoundRenderInstance(), new TypedTaskListener<Bitmap>() {
            @Override
            public void onFinished(Bitmap data) {
                // the view may have been rebound or hidden while the bitmap was loading
                if (loadIndex == index && showing) {
                    bmp = data;
                    img.setImageBitmap(data);
                } else if (data != null)
                    BitmapBag.getInstance().putBitmap(data);
            }
        });
    }

    /**
     * Clears the ImageView before returning the bitmap so the view stops drawing a bitmap the pool
     * may hand out again.
     */
    public void onHide() {
        if (bmp != null) {
            img.setImageBitmap(null);
            BitmapBag.getInstance().putBitmap(bmp);
            bmp = null;
        }
        showing = false;
    }

    public interface OnFoundClickListener {
        void onClick(int idx);
    }
}
