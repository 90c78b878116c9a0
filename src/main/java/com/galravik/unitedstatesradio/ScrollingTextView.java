/*
 * Keeps TextView behavior that depends on focus, such as marquee scrolling, active by always
 * reporting focus and passing only focus gains on to TextView.
 */
package com.galravik.unitedstatesradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Ticker text view with scrolling text; it always reports itself as focused.
 */

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    public ScrollingTextView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,int direction,Rect previouslyFocusedRect) {
        // Focus losses are dropped, so TextView never reacts to losing focus.
        if (focused) {
            super.onFocusChanged(focused,direction,previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are likewise ignored; gains still reach TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
