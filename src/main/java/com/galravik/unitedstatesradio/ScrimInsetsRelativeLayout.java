/*
 * Provides a RelativeLayout that paints a scrim drawable over the areas covered by system window
 * insets, taking the drawable from the ScrimInsetsFrameLayout styleable. Nothing extra is drawn
 * until fitSystemWindows delivers insets. After that, draw paints top and bottom strips across the
 * full width and side strips between them, then restores the canvas.
 */
package com.galravik.unitedstatesradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Like {@link ScrimInsetsFrameLayout},
 * but as a subclass of {@link RelativeLayout} instead.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    /**
     * Shared by the four strips; each setBounds call takes its values before the next set
     * overwrites them.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.galravik.unitedstatesradio.R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing is turned back on by fitSystemWindows only if a drawable was read.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Draw the scrim over each inset.
        if (insets != null && scrimDrawable != null) {
            int scrollX = getScrollX();
            int scrollY = getScrollY();
 
            int saveCount = canvas.save();
        	// The scroll offset is added so the strips stay at the view's visible edges.
        	canvas.translate(scrollX, scrollY);

            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            // The top strip spans the full width with height insets.top, for example 0 to 1080 by
            // 0 to 63 for a 1080-wide view with a 63-pixel top inset.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
 
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insetsIncoming) {
        // Stored as a copy. super is not called, so no padding is applied, and returning true
        // marks the insets consumed.
        insets = new Rect(insetsIncoming);
        setWillNotDraw(scrimDrawable == null);
        // Schedules the redraw for the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Detaching clears the drawable callback set in onAttachedToWindow.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
