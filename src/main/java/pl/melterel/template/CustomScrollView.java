/*
 * A FrameLayout that holds one AbsoluteLayout of children and scrolls it, either by finger drag or
 * by a timed animation. Touch events arrive through onTouch or dispatch and go to processEvent,
 * which turns raw finger movement into deltas for myScrollBy. smoothScrollTo instead drives two
 * integer animators whose updates feed myScrollTo. Both paths share the float x/y position, clamp
 * it through constrain against the content size from calculateSize and the viewport size from
 * setSize, and then call scrollTo. Touch input is ignored while the animation runs, and an axis
 * stays at 0 unless enableScrolling turned it on.
 */
package pl.melterel.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

public class CustomScrollView extends FrameLayout implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener
{
    public interface CustomScrollFinishedListener
    {
        void onScrollFinished(CustomScrollView customScrollView);
    }

    private static final String TAG = "CustomScrollView";
    /**
     * When false, constrainX pins x to 0, and dispatch drops events unless vertical scrolling is
     * on.
     */
    private boolean scrollHorizontlally;
    private boolean scrollVertically;
    /**
     * Kept as floats so fractional drag deltas add up between moves; they are cast to int only for
     * scrollTo and the getters.
     */
    private float x;
    private float y;
    /**
     * Far right and bottom edges of the children's boxes, set by calculateSize.
     */
    private int conWidth;
    private int conHeight;
    /**
     * Viewport size given through setSize rather than measured, so clamping uses these values even
     * before layout.
     */
    private int width;
    private int height;
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context here.
     */
    private AbsoluteLayout layContainer = new AbsoluteLayout(getContext());
    private boolean scrollingEnabled = true;
    private CustomScrollFinishedListener listener;
    /**
     * A value of -1 means no finger position is recorded yet.
     */
    private float lastRawX = -1f;
    private float lastRawY = -1f;
    private AnimatorSet aset = new AnimatorSet();
    /**
     * The range is replaced by smoothScrollTo on every run; only the interpolator and listener set
     * in init persist.
     */
    private ValueAnimator vax = ValueAnimator.ofInt(0, 1);
    private ValueAnimator vay = ValueAnimator.ofInt(0, 1);

    public CustomScrollView(Context context)
    {
        super(context);
        init();
    }

    public CustomScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Both animators share this object as update listener, and onAnimationUpdate tells them apart
     * by identity, so they must remain distinct instances.
     */
    private void init()
    {
        addView(layContainer);
        vax.setInterpolator(new DecelerateInterpolator());
        vax.addUpdateListener(this);
        vay.setInterpolator(new DecelerateInterpolator());
        vay.addUpdateListener(this);
        aset.playTogether(vax, vay);
        aset.addListener(this);
    }

    /**
     * Recomputes the content size right away so clamping uses the new viewport together with the
     * current children.
     */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        calculateSize();
    }

    public void setScrollingEnabled(boolean enabled)
    {
        scrollingEnabled = enabled;
    }

    /**
     * Example: with width 300 and conWidth 1000, x at 650 plus a delta of 100 gives 750, which is
     * clamped to 700.
     */
    private void myScrollBy(float x, float y)
    {
        this.x += x;
        this.y += y;
        constrain();
        scrollTo((int) this.x, (int) this.y);
    }

    public void myScrollTo(float x, float y)
    {
        this.x = x;
        this.y = y;
        constrain();
        scrollTo((int) this.x, (int) this.y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        Log.d(TAG, String.format("onTouch(%s)", AppConfig.getMotionActionDescription(motionEvent.getAction())));
        processEvent(motionEvent);
        // Returning true consumes the gesture, so the MOVE and UP events that follow DOWN keep
        // arriving here.
        return true;
    }

    public void dispatch(MotionEvent motionEvent)
    {
        Log.d(TAG, String.format("dispatch(%s)", AppConfig.getMotionActionDescription(motionEvent.getAction())));
        // Events forwarded from elsewhere are used only when at least one axis can scroll.
        if (scrollHorizontlally || scrollVertically)
        {
            processEvent(motionEvent);
        }
    }

    private void processEvent(MotionEvent motionEvent)
    {
        // While animating or disabled, every event is dropped, including DOWN and UP.
        if (!aset.isRunning() && scrollingEnabled)
        {
            // A DOWN, or any event with no recorded point, only records the position, so the first
            // movement never jumps.
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN && lastRawX != -1f && lastRawY != -1f)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Delta is the last point minus the current one: a finger moving from raw x
                    // 500 to 480 gives dx 20, so the content scrolls 20 pixels right.
                    float dx = lastRawX - motionEvent.getRawX();
                    float dy = lastRawY - motionEvent.getRawY();
                    lastRawX = motionEvent.getRawX();
                    lastRawY = motionEvent.getRawY();
                    myScrollBy(dx, dy);
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    // UP clears the point; other actions leave it unchanged.
                    lastRawX = -1f;
                    lastRawY = -1f;
                }
            }
            else
            {
                lastRawX = motionEvent.getRawX();
                lastRawY = motionEvent.getRawY();
            }
        }
    }

    void addChild(View child, int width, int height, int left, int top)
    {
        layContainer.addView(child, new AbsoluteLayout.LayoutParams(width, height, left, top));
        calculateSize();
    }

    public void addChild(View child)
    {
        layContainer.addView(child);
        calculateSize();
    }

    private void constrain()
    {
        x = constrainX(x);
        y = constrainY(y);
    }

    /**
     * Clamps to the range 0 to conWidth minus width; with content 200 wide and a viewport of 300,
     * min gives -100 and max gives 0.
     */
    private float constrainX(float x)
    {
        x = Math.max(0, Math.min(conWidth - width, x));
        return scrollHorizontlally?x:0;
    }

    private float constrainY(float y)
    {
        y = Math.max(0, Math.min(conHeight - height, y));
        return scrollVertically?y:0;
    }

    public void enableScrolling(boolean bScrollHorizontlally, boolean bScrollVertically)
    {
        this.scrollHorizontlally = bScrollHorizontlally;
        this.scrollVertically = bScrollVertically;
    }

    /**
     * Content size reaches from the origin to the far edges of the children's boxes, so empty
     * space before the first child is counted. Every child must carry AbsoluteLayout.LayoutParams,
     * or the cast fails.
     */
    public void calculateSize()
    {
        // Rect.union copies the first non-empty box into an empty Rect and skips boxes with zero
        // or negative size, so with no children the content size stays 0 by 0.
        Rect bounds = new Rect();
        for (int i = 0; i < layContainer.getChildCount(); i++)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) layContainer.getChildAt(i).getLayoutParams();
            bounds.union(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
        }
        conWidth = bounds.right;
        conHeight = bounds.bottom;
        // The container takes the full content size so all children can be scrolled into view.
        layContainer.setLayoutParams(new FrameLayout.LayoutParams(conWidth, conHeight));
    }

    public void smoothScrollTo(int x, int y, long durationMs, CustomScrollFinishedListener listener)
    {
        Log.d(TAG, String.format("smoothScrollTo(%d, %d)", x, y));
        this.listener = listener;
        // Animations start from the truncated current position; targets are not clamped here, but
        // each update passes through myScrollTo, which clamps them.
        vax.setIntValues((int)this.x, x);
        vay.setIntValues((int)this.y, y);
        aset.setDuration(durationMs);
        aset.setupStartValues();
        aset.start();
    }

    // overrides
    @Override
    public void onAnimationStart(Animator animator)
    {

    }

    /**
     * Animator calls onAnimationEnd after a cancel as well as after a normal finish.
     */
    @Override
    public void onAnimationEnd(Animator animator)
    {
        Log.d(TAG, String.format("onAnimationEnd()"));
        // Posting runs the listener on the view's message queue after the current animation
        // callback has returned.
        post(new Runnable() {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onScrollFinished(CustomScrollView.this);
                }
            }
        });
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        Log.d(TAG, String.format("onAnimationUpdate(%d)", (Integer)valueAnimator.getAnimatedValue()));
        // Each update changes only its own axis and reads the other from the current position, so
        // the two running animators together produce a diagonal move.
        if (valueAnimator == vax)
        {
            myScrollTo((int) valueAnimator.getAnimatedValue(), getScrollPosY());
        }
        else
        {
            myScrollTo(getScrollPosX(), (int) valueAnimator.getAnimatedValue());
        }
    }

    /**
     * Truncates toward zero, matching the int cast used for scrollTo.
     */
    int getScrollPosX()
    {
        return (int)x;
    }

    int getScrollPosY()
    {
        return (int)y;
    }
}
