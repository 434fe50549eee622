/*
 * Image view with pinch zoom and one-finger pan, driven through its image matrix. fitImage resets
 * the matrix whenever the bitmap or the view size changes. The scale listener and the pan both
 * edit that same matrix with post operations and then call keepInView, which shifts the image back
 * so it stays centred or covers the view. The zoom is clamped between the fitted scale and
 * MAX_ZOOM times it, and touch events are always consumed.
 */
package com.dradedor.cofidoc.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the full-screen zoom: the image starts fitted and centred, two fingers zoom it
 * (up to MAX_ZOOM times the fitted size) and one finger pans it, without leaving empty space on a
 * side that the image could cover.
 */
public class ZoomImageView extends ImageView {

    /**
     * Relative to fitScale, not absolute: with fitScale 0.5 the largest matrix scale is 2.5.
     */
    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Matrix scale at which the whole image just fits, and the lower bound of any zoom. It stays 1
     * until a drawable and a non-zero view size are both present.
     */
    private float fitScale = 1f;
    /**
     * The pointer that drives the pan. lastX and lastY hold its previous position, so each move
     * translates the image by the difference.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastX;
    private float lastY;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                // Clamps the wanted scale, then turns it into a relative factor for postScale
                // about the gesture focus. Example: fitScale 0.5, current 2.4 and gesture factor
                // 1.25 give 3.0, which is clamped to 2.5, so factor = 2.5 / 2.4 ≈ 1.04.
                float target = Math.max(fitScale, Math.min(current * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                float factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // During a pinch the finger still updates lastX and lastY but does not pan, so the
                // image does not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepInView();
                }
                lastX = x;
                lastY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The pan goes on with a finger still down, from where that finger is.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        fitScale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - imageWidth * fitScale) / 2f, (getHeight() - imageHeight * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Reads only the X scale. The matrix here is only ever scaled by equal X and Y factors, so
        // both values agree.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise keeps its
     * edges at or beyond the view's edges.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, float viewSize) {
        // Example on a 1000 px view. An image spanning 100..700 fits, so it moves by (1000 - 600)
        // / 2 - 100 = 100, to 200..800. An image spanning 50..1250 moves by -50, to 0..1200. An
        // image spanning -400..800 moves by 200, to -200..1000.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
