/*
 * Makes an image view behave as a button: it is clickable from construction, and each time its
 * drawable state changes, its alpha follows the pressed state, 0.6 while pressed and 1.0
 * otherwise.
 */
package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image used as a button: clickable, and dimmed while pressed.
 */
public class UIImageView extends AppCompatImageView {

    public UIImageView(Context context) {
        this(context, null);
    }

    public UIImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.6f : 1.0f);
    }
}
