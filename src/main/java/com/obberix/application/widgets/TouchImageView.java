package com.obberix.application.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred, zoomed in by pinching (up to MAX_ZOOM times the fitted size)
 * and moved by dragging while zoomed. The image never zooms out below the fitted size, and an edge
 * never comes inside the view while the image is larger than the view on that side.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;

    /**
     * Current size relative to the fitted one.
     */
    private float mZoom = 1f;
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is cut so that the zoom stays between 1 and MAX_ZOOM.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;

                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    /**
     * Picasso and setImageBitmap both end here. A new image starts fitted. The super constructor
     * calls this before the fields are set, while there is nothing to fit yet.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mScaleDetector != null) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Fits the whole image into the view, centred, at zoom 1.
     */
    private void fit() {
        mZoom = 1f;
        mMatrix.reset();

        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && width > 0 && height > 0) {
            mMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }

        setImageMatrix(mMatrix);
    }

    /**
     * Centres the image on a side where it is smaller than the view, and otherwise moves it back
     * so that it covers the view on that side.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        float dx;
        if (bounds.width() <= width) {
            dx = (width - bounds.width()) / 2 - bounds.left;
        } else {
            dx = Math.max(Math.min(0, -bounds.left), width - bounds.right);
        }

        float dy;
        if (bounds.height() <= height) {
            dy = (height - bounds.height()) / 2 - bounds.top;
        } else {
            dy = Math.max(Math.min(0, -bounds.top), height - bounds.bottom);
        }

        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        // The last point follows the first finger still down; a finger going up or down restarts
        // the drag from where the fingers are, so the image does not jump.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(index);
        float y = event.getY(index);

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress() && mZoom > 1f) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            keepInside();
        }

        mLastX = x;
        mLastY = y;
        return true;
    }
}
