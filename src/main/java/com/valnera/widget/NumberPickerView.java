/*
 * Draws a column of values from mMinValue to mMaxValue, placed by one pixel offset, mScrollY,
 * which setValue, dragging and the settle animation all write. Dragging moves mScrollY directly. A
 * lift, a tap or a cancel turns the position into a row index, and settleAt animates to that row.
 * Only the end of a settle that was not cancelled commits the row to mValue and calls the
 * listener, so getValue keeps the old value while the rows move. setValue and a new touch both
 * cancel a running settle, which then commits nothing.
 */
package com.valnera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

/**
 * A vertical picker: the chosen value in the middle row, its neighbours above and below. Dragging
 * scrolls the rows, a fling runs on and settles on a row, a tap on a row above or below moves it to
 * the middle. The listener hears of a new value once the rows come to rest.
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    /**
     * This is the number of rows the measured height holds. onDraw also sizes its loop and its
     * fade distance from it, so changing it changes all three.
     */
    private static final int SHOWN_ROWS = 5;

    /**
     * These are optional labels indexed from mMinValue: label k names the value mMinValue + k.
     */
    private String[] mDisplayedValues;
    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mValue = 0;
    private OnValueChangeListener mOnValueChangeListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTextSize;
    private final float mRowHeight;
    private final int mTouchSlop;
    private final int mMinFling;
    /** Scroll position in pixels: row i is in the middle at i * mRowHeight. */
    private float mScrollY = 0;
    private float mDownY, mLastY;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        // A row is 2.2 times the 18sp text size in pixels, so every position calculation below
        // scales with the font size.
        mRowHeight = mTextSize * 2.2f;
        mPaint.setTextAlign(Paint.Align.CENTER);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFling = configuration.getScaledMinimumFlingVelocity();
    }

    public void setDisplayedValues(String[] displayedValues) {
        mDisplayedValues = displayedValues;
        requestLayout();
        invalidate();
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        // Raising max keeps min no larger than max, so the clamp in setValue always has a
        // non-empty range. Setting the current value again pulls it, and mScrollY, inside the new
        // bounds.
        if (mMaxValue < minValue) mMaxValue = minValue;
        setValue(mValue);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mMinValue > maxValue) mMinValue = maxValue;
        setValue(mValue);
    }

    /**
     * Shows the value at once, without telling the listener.
     */
    public void setValue(int value) {
        // A running settle would otherwise overwrite mScrollY on its next frame and commit its own
        // row when it ends.
        if (mAnimator != null) mAnimator.cancel();
        // The value is clamped, then placed exactly on its row. With min 1, max 12 and value 15,
        // mValue becomes 12 and mScrollY becomes 11 row heights.
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        mScrollY = (mValue - mMinValue) * mRowHeight;
        invalidate();
    }

    public int getValue() {
        return mValue;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    private String textFor(int value) {
        int index = value - mMinValue;
        // Without labels, or past the last label, the value shows as a decimal number. With min 1
        // and labels for 1 to 3, the value 4 shows as 4.
        if (mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length) {
            return mDisplayedValues[index];
        }
        return String.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPaint.setTextSize(mTextSize);
        // The width fits the widest of the largest number and every label, plus one text size of
        // room on each side.
        float widest = mPaint.measureText(String.valueOf(mMaxValue));
        if (mDisplayedValues != null) {
            for (String s : mDisplayedValues) widest = Math.max(widest, mPaint.measureText(s));
        }
        int width = (int) (widest + mTextSize * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (mRowHeight * SHOWN_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        mPaint.setColor(Color.argb(60, 255, 255, 255));
        canvas.drawLine(0, centerY - mRowHeight / 2, getWidth(), centerY - mRowHeight / 2, mPaint);
        canvas.drawLine(0, centerY + mRowHeight / 2, getWidth(), centerY + mRowHeight / 2, mPaint);
        // This covers eight indices around the position, so rows partly visible at the top and
        // bottom are drawn too. At mScrollY = 3.4 rows, first is 3 - 2 - 1 = 0 and last is 7.
        int first = (int) Math.floor(mScrollY / mRowHeight) - SHOWN_ROWS / 2 - 1;
        int last = first + SHOWN_ROWS + 2;
        for (int i = first; i <= last; i++) {
            int value = mMinValue + i;
            if (value < mMinValue || value > mMaxValue) continue;
            // Row i sits at the centre when mScrollY equals i row heights, and a larger mScrollY
            // moves every row up.
            float y = centerY + i * mRowHeight - mScrollY;
            // Rows shrink and fade with their distance from the middle.
            float distance = Math.min(1f, Math.abs(y - centerY) / (mRowHeight * (SHOWN_ROWS / 2 + 1)));
            // distance runs from 0 at the centre to 1 at three rows away. Over that span the text
            // scales from 1.2 to 0.8 of the base size and the alpha drops from 255 to 63.
            mPaint.setTextSize(mTextSize * (1.2f - 0.4f * distance));
            mPaint.setColor(Color.argb((int) (255 * (1f - 0.75f * distance)), 255, 255, 255));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting half of ascent plus descent puts the middle of the glyphs on y rather
            // than the baseline.
            canvas.drawText(textFor(value), centerX, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With fewer than two values there is nothing to scroll, so the gesture is left to other
        // views.
        if (!isEnabled() || mMaxValue <= mMinValue) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger that catches a moving picker stops its settle. The cancelled settle
                // commits nothing, and this gesture settles again on lift.
                if (mAnimator != null) mAnimator.cancel();
                mDownY = mLastY = event.getY();
                mDragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop still counts as a tap. mLastY advances anyway, so
                // the first drag step moves only by the distance since the last event.
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) mDragging = true;
                if (mDragging) {
                    float max = (mMaxValue - mMinValue) * mRowHeight;
                    // The rows may be dragged up to half a row past either end, and settleAt pulls
                    // them back. Moving the finger down lowers mScrollY, which brings smaller
                    // values toward the middle.
                    mScrollY = Math.max(-mRowHeight / 2, Math.min(max + mRowHeight / 2, mScrollY - (event.getY() - mLastY)));
                    invalidate();
                }
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int index;
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    // A fling runs on for about a third of a second's worth of its speed.
                    float target = Math.abs(velocity) > mMinFling ? mScrollY - velocity / 3 : mScrollY;
                    // With 100 px rows at mScrollY 250, an upward fling of -900 px/s aims at 550,
                    // which rounds to row 6 because Math.round rounds 5.5 up. Below the minimum
                    // fling speed the row is round(2.5) = 3.
                    index = Math.round(target / mRowHeight);
                } else {
                    // A tap: the tapped row comes to the middle.
                    index = Math.round((mScrollY + event.getY() - getHeight() / 2f) / mRowHeight);
                    performClick();
                }
                settleAt(index);
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel settles on the nearest row, with no fling.
                settleAt(Math.round(mScrollY / mRowHeight));
                recycleTracker();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Scrolls to row index, then takes its value and tells the listener when that changed.
     */
    private void settleAt(int index) {
        // This clamp also pulls back the half-row overscroll and any fling aimed past either end.
        final int target = Math.max(0, Math.min(mMaxValue - mMinValue, index));
        float to = target * mRowHeight;
        mAnimator = ValueAnimator.ofFloat(mScrollY, to);
        // The duration is 150 ms plus 60 ms per row travelled, capped at 600 ms: three rows take
        // 330 ms, and eight or more take 600 ms.
        mAnimator.setDuration((long) Math.min(600, 150 + Math.abs(to - mScrollY) / mRowHeight * 60));
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScrollY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // onAnimationEnd still runs after a cancel, so this flag is what keeps a cancelled
                // settle from committing its row.
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) return;
                int oldVal = mValue;
                mValue = mMinValue + target;
                // Settling back onto the same row, for example after a short drag, tells the
                // listener nothing.
                if (oldVal != mValue && mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(NumberPickerView.this, oldVal, mValue);
                }
            }
        });
        mAnimator.start();
    }
}
