/*
 * Robolectric tests with native graphics that render the scrim-inset layouts into real bitmaps and
 * check pixel colours, and that check ScrollingTextView stays focused after another view takes
 * focus. The pixel tests share drawWithInsets, which runs the full inset, measure, layout and draw
 * sequence on a detached view.
 */
package com.galravik.unitedstatesradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ScrimInsets layouts and ScrollingTextView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Insets are left 5, top 10, right 7, bottom 20 on a 100x200 view, so the edge strips are rows
     * 0-9, rows 180-199, columns 0-4 and columns 93-99. Insets are dispatched before measure and
     * layout so the view already holds them when it draws.
     */
    private Bitmap drawWithInsets(View view) {
        view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(5, 10, 7, 20)).build());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsDrawOverTheInsetEdgesOnly() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Opaque red lets a covered pixel compare exactly equal to Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            Bitmap bitmap = drawWithInsets(layout);
            String name = layout.getClass().getSimpleName();
            // Each probe sits inside one strip: y 5 is below 10, y 190 is at least 180, x 2 is
            // below 5, and x 96 is at least 93.
            assertEquals(name + " top", Color.RED, bitmap.getPixel(50, 5));
            assertEquals(name + " bottom", Color.RED, bitmap.getPixel(50, 190));
            assertEquals(name + " left", Color.RED, bitmap.getPixel(2, 100));
            assertEquals(name + " right", Color.RED, bitmap.getPixel(96, 100));
            assertEquals(name + " middle", 0, bitmap.getPixel(50, 100));
            // x 6 lies just past the 5-pixel left inset, so this shows the scrim does not reach
            // beyond the inset width.
            assertEquals(name + " inside the left edge", 0, bitmap.getPixel(6, 100));
        }
    }

    @Test
    public void scrimLayoutWithoutDrawableDrawsNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Bitmap bitmap = drawWithInsets(new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().build()));
        // With no insetForeground attribute, even the top inset strip stays fully transparent.
        assertEquals(0, bitmap.getPixel(50, 5));
    }

    @Test
    public void scrollingTextViewKeepsFocusWhenFocusMovesAway() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        title.setFocusableInTouchMode(true);
        Button other = new Button(activity);
        other.setFocusableInTouchMode(true);
        root.addView(title, new ViewGroup.LayoutParams(100, 40));
        root.addView(other, new ViewGroup.LayoutParams(100, 40));
        activity.setContentView(root);
        title.requestFocus();
        // Focus moves from title to other, yet title must still report itself focused.
        other.requestFocus();
        assertTrue(other.hasFocus());
        assertTrue(title.isFocused());
    }
}
