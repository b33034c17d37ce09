/*
 * Passes each new size of this layout, in pixels, to the listener set last.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes to one listener.
 */
public class CustomRelativeLayout extends RelativeLayout {
    private OnSizeChangedListener sizeListener;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null stops the callbacks.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the new width and height are forwarded; with no listener, the default, nothing is
        // called.
        if (sizeListener != null)
            sizeListener.sizeChanged(this, w, h);
    }
}
