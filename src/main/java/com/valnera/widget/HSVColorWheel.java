/*
 * Square color picker that draws a hue and saturation disc at full brightness, with a ring-shaped
 * thumb the user drags over it. onSizeChanged derives the disc radius from the view size and thumb
 * size and renders the disc once into a bitmap; onDraw scales that bitmap into place and draws the
 * thumb. Touches move the thumb, which checkXY clamps to the disc rim, and drive OnChangeListener.
 * getColor and setColor convert between the thumb position and a color, using the same angle and
 * distance mapping as the bitmap.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valnera.app.suncsmart.R;

/**
 * 自定义颜色选择器
 */
public class HSVColorWheel extends View {
    /**
     * Edge length of the square view in pixels. Half of it, rounded down by integer division, is
     * the disc centre on both axes.
     */
    private int mSide;
    /**
     * Disc radius. It leaves half a thumb of margin on each side, so a thumb on the rim stays
     * inside the view.
     */
    private int mRadius;
    private float mThumbSize;

    private Bitmap mBitmap;
    private Paint mThumbPaint;
    private PointF mThumbPointF;
    /**
     * True between the start and stop tracking callbacks, so stop is reported only for a gesture
     * that was started.
     */
    private boolean mDown = false;

    private OnChangeListener mListener;

    public interface OnChangeListener {
        void onChangedColor(HSVColorWheel view, boolean user);

        void onStartTrackingTouch(HSVColorWheel view);

        void onStopTrackingTouch(HSVColorWheel view);
    }

    public HSVColorWheel(Context context) {
        this(context, null);
    }

    public HSVColorWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HSVColorWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A no-op default, so callbacks can fire without null checks until setOnChangeListener
        // replaces it.
        mListener = new OnChangeListener() {
            @Override
            public void onChangedColor(HSVColorWheel mView, boolean user) {
            }

            @Override
            public void onStartTrackingTouch(HSVColorWheel mView) {
            }

            @Override
            public void onStopTrackingTouch(HSVColorWheel mView) {
            }
        };

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomView);
        try {
            // Thumb diameter; it falls back to 80 px when the attribute is not set.
            mThumbSize = ta.getDimension(R.styleable.CustomView_thumbSize, 80);
        } finally {
            ta.recycle();
        }

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.WHITE);
        mThumbPaint.setStrokeWidth(4f);
        mThumbPointF = new PointF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the smaller spec size whatever the spec mode, which keeps the view square.
        mSide = Math.min(widthSize, heightSize);

        setMeasuredDimension(mSide, mSide);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSide = Math.min(w, h);
        // Example: side 400 and thumb 80 give radius (400 - 80) / 2 = 160.
        mRadius = (int) (mSide - mThumbSize) / 2;
        // Starts the thumb on the right rim, at (360, 200) for the sizes above, which is hue 0 and
        // saturation 1, pure red.
        mThumbPointF.x = mSide - mThumbSize / 2;
        mThumbPointF.y = mSide / 2;
        mBitmap = createBitmap();
    }

    /**
     * Converts the screen angle around the centre into a counterclockwise hue. Because y grows
     * downward, the atan2 result is negated, and points below the centre add 360 to stay in range.
     * A pixel right of centre gives 0, and one directly above gives 90.
     */
    private float hueForPos(float x, float y, float radius) {
        double hue;
        if ((double) y - radius < 0)
            hue = 0 - Math.atan2((double) y - radius, (double) x - radius) / Math.PI * 180;
        else
            hue = 360 - Math.atan2((double) y - radius, (double) x - radius) / Math.PI * 180;
        return (float) hue;
    }

    /**
     * Distance from the centre as a fraction of the radius: 0 at the centre and 1 on the rim.
     */
    private float satForPos(float x, float y, float radius) {
        double dx = (double) x - radius;
        double dy = (double) y - radius;
        return (float) (Math.sqrt(dx * dx + dy * dy) / radius);
    }

    private Bitmap createBitmap() {
        if (mRadius <= 0) return null;
        float[] hsv = {0f, 0f, 1f};
        // A 2r by 2r pixel array: (2r)^2 = 4r^2 entries.
        int[] pixels = new int[mRadius * mRadius * 4];

        for (int y = 0; y < mRadius * 2; y++) {
            for (int x = 0; x < mRadius * 2; x++) {
                int index = y * mRadius * 2 + x;
                float sat = satForPos(x, y, mRadius);
                // Pixels beyond the rim stay transparent, so the square bitmap shows as a disc.
                if (sat <= 1.0f) {
                    hsv[0] = hueForPos(x, y, mRadius);
                    hsv[1] = sat;
                    pixels[index] = Color.HSVToColor(255, hsv);
                } else
                    pixels[index] = Color.TRANSPARENT;
            }
        }
        return Bitmap.createBitmap(pixels, 2 * mRadius, 2 * mRadius, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This rectangle, inset by half a thumb on each side, is about 2r square, so the scaled
        // disc lines up with the centre and radius used by checkXY and getColor.
        Rect rectf = new Rect((int)mThumbSize / 2, (int)mThumbSize / 2, (int)(mSide - mThumbSize / 2), (int)(mSide - mThumbSize / 2));

        // No disc bitmap exists while the view is no larger than the thumb.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, rectf, null);
        }
        canvas.drawCircle(mThumbPointF.x, mThumbPointF.y, mThumbSize / 2, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // A disabled view still consumes the touch but ignores it.
        if (!isEnabled()) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            // A press moves the thumb and starts tracking, but the first color change is reported
            // only with a later move.
            case MotionEvent.ACTION_DOWN: {
                checkXY(x, y);

                mDown = true;
                mListener.onStartTrackingTouch(this);

                invalidate();
            }
            break;

            case MotionEvent.ACTION_MOVE:
                checkXY(x, y);

                if (mDown) {
                    mListener.onChangedColor(this, true);
                } else {
                    // A move with no recorded press starts tracking instead of reporting a change.
                    mDown = true;
                    mListener.onStartTrackingTouch(this);
                }

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Stop is reported only if tracking began. No redraw is needed, because the thumb
                // does not move here.
                if (mDown) {
                    mDown = false;
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }

        return true;
    }

    /**
     * Moves the thumb to the touch point, or outside the disc scales the offset from the centre
     * down to the radius. Example: side 400, radius 160 and a touch at (400, 200) give an offset
     * of 200, scaled to 160, so the thumb lands at (360, 200).
     */
    private void checkXY(float x, float y) {
        float lengthSquare = (x - mSide / 2) * (x - mSide / 2) + (y - mSide / 2) * (y - mSide / 2);
        if (lengthSquare  <= mRadius * mRadius) {
            mThumbPointF.x = x;
            mThumbPointF.y = y;
        } else {
            mThumbPointF.x = (float) ((x - mSide / 2) * mRadius / Math.sqrt(lengthSquare) + mSide / 2);
            mThumbPointF.y = (float) ((y - mSide / 2) * mRadius / Math.sqrt(lengthSquare) + mSide / 2);
        }
    }

    private float calculateAngle(float x, float y) {
        double angle = 0;
        if(y - mSide / 2 < 0) {
            angle = Math.atan2(y - mSide / 2, x - mSide / 2) / Math.PI * 180.0 + 270.0;
        } else if(y - mSide / 2 > 0) {
            if(x - mSide / 2 > 0) {
                angle = Math.atan2(y - mSide / 2, x - mSide / 2) / Math.PI * 180.0 + 270.0;
            } else {
                angle = Math.atan2(y - mSide / 2, x - mSide / 2) / Math.PI * 180.0 - 90.0;
            }
        } else {
            if(x - mSide / 2 < 0) {
                return 90;
            } else {
                return 270;
            }
        }

        return (float) angle;
    }

    /**
     * Reads the thumb offset from the centre, with the same hue formula as hueForPos and full
     * brightness.
     */
    public int getColor() {
        float x = mThumbPointF.x - mSide / 2;
        float y = mThumbPointF.y - mSide / 2;
        float[] select_hsv = {0f, 0f, 1f};
        double length  = Math.sqrt(x * x + y * y);
        if(y < 0) {
            select_hsv[0] = (float) (0 - Math.atan2(y, x) / Math.PI * 180);
        } else {
            select_hsv[0] = (float) (360 - Math.atan2(y, x) / Math.PI * 180);
        }
        // Positions set by touch are clamped to the rim, so this stays at or below 1.
        select_hsv[1] = (float) (length / mRadius);
        return Color.HSVToColor(select_hsv);
    }

    /**
     * Places the thumb for the color's hue and saturation and drops its brightness; the listener
     * is not called. onSizeChanged resets the thumb to the right rim, so a color set before layout
     * is lost.
     */
    public void setColor(int color) {
        float[] select_hsv = {0f, 0f, 1f};
        Color.colorToHSV(color, select_hsv);
        double angle = Math.toRadians(select_hsv[0]);

        mThumbPointF.x = (float) (mSide / 2 + mRadius * select_hsv[1] * Math.cos(angle));
        if(angle > 180) {
            mThumbPointF.y = (float) (mSide / 2 + mRadius * select_hsv[1] * Math.sin(angle));
        } else {
            // Subtracting the sine puts hue 90 above the centre, since screen y grows downward,
            // matching the mapping in hueForPos.
            mThumbPointF.y = (float) (mSide / 2 - mRadius * select_hsv[1] * Math.sin(angle));
        }
        invalidate();
    }

    /**
     * Replaces the no-op default listener.
     */
    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }
}
