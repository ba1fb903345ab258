package com.pelrofen.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a RotateBitmap turned by its rotation, fitted into the view keeping its
 * aspect and centred; that base matrix is the image matrix.
 */
public class BaseImageView extends ImageView {
    private static final float HANDLE_RADIUS_DP = 12f;

    protected RotateBitmap image = new RotateBitmap(null);

    public BaseImageView(Context context) {
        super(context);
        // Only with MATRIX does setImageMatrix take effect; other scale types make ImageView
        // compute its own matrix.
        setScaleType(ScaleType.MATRIX);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
        image = bitmap;
        setImageBitmap(bitmap.getBitmap());
        resetBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refits after every layout, so a new view size refits the bitmap.
        resetBaseMatrix();
    }

    /** Bitmap pixels to view coordinates. */
    public Matrix getDisplayMatrix() {
        // A copy, so callers can change it without moving the image.
        return new Matrix(getImageMatrix());
    }

    /** The radius of the corner handles, which the region needs as padding round it. */
    public float getOffset() {
        // 12 dp: 24 px at density 2.
        return HANDLE_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    /** Waits for the next layout while the view has no size. */
    private void resetBaseMatrix() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (image.getBitmap() == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Uses the rotated size. A 200x100 bitmap in a 400x400 view: min(2, 4) = 2, shifted (0,
        // 100).
        float scale = Math.min((float) viewWidth / image.getWidth(),
                (float) viewHeight / image.getHeight());
        // Rotation goes first so that the scale and centring act on the turned image.
        Matrix matrix = image.getRotateMatrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - image.getWidth() * scale) / 2,
                (viewHeight - image.getHeight() * scale) / 2);
        setImageMatrix(matrix);
    }
}
