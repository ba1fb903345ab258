/*
 * A round magnifier that shows the bitmap at one bitmap pixel per canvas unit around a touched
 * point. update maps the touch through the inverse image matrix into bitmap coordinates, places
 * the loupe in a top corner away from the finger, and makes the view visible. onDraw translates
 * the bitmap so the mapped point sits at the loupe center, rotates it about that center, clips it
 * to a circle, and adds a crosshair and a white ring. dismiss resets the center to negative
 * values, which stops drawing, and hides the view.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class MagnifierView extends View {
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private float mappedX, mappedY;
    private Bitmap bgBitmap;
    private float centerX = -1f, centerY = -1f;
    private int rotation = 0;
    private Path circlePath = new Path();

    /**
     * Static, so radius and diameter are shared by every instance; setImage sets both to its x
     * argument.
     */
    private static float radius = 60;
    private static float diameter = 60;
    /**
     * A touch inside the square from the origin to this size moves the loupe to the right side.
     * For x = 60 the threshold is 60 + 2 * 60 = 180.
     */
    private float switchThreshold;

    public void setImage(Bitmap bitmap, RectF imageBounds, float x, float y, Bitmap bgBitmap) {
        this.bitmap = bitmap;
        this.bgBitmap = bgBitmap;
        radius = x;
        diameter = x;
        switchThreshold = diameter + 2 * radius;
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public MagnifierView(Context context, Bitmap bmp) {
        super(context);
        this.bitmap = bmp;
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the background bitmap is released on detach; the main bitmap is kept.
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
        }
        bgBitmap = null;
    }

    /**
     * Recycle all bitmap.
     */
    public void recycleAllBitmap() {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Recycle background bitmap
     */
    public void recycleBGBitmap() {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A negative center marks the loupe as dismissed or not yet placed.
        if (centerX < 0 || centerY < 0) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        matrix.reset();
        // Translation brings the mapped bitmap point to the center, and the rotation then turns
        // the content about that same point.
        matrix.postTranslate(-mappedX + centerX, -mappedY + centerY);
        matrix.postRotate(rotation, centerX, centerY);

        circlePath.reset();
        circlePath.addCircle(centerX, centerY, radius - 6,
                Path.Direction.CW);

        canvas.save();
        try {
            canvas.clipPath(circlePath, Region.Op.INTERSECT);
        } catch (UnsupportedOperationException uoe) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.restore();

        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);

        canvas.drawLine(centerX - 10, centerY, centerX + 10,
                centerY, circlePaint);
        canvas.drawLine(centerX, centerY - 10, centerX,
                centerY + 10, circlePaint);

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(4.0f);
        // A 4-unit stroke centred at radius - 4 spans radius - 6 to radius - 2, so its inner edge
        // meets the clip circle.
        canvas.drawCircle(centerX, centerY, radius - 4,
                circlePaint); // thick
    }

    public void update(float x, float y, int rotation, Matrix imageMatrix) {
        float[] mappedXY = new float[2];

        mappedXY[0] = x;
        mappedXY[1] = y;

        Matrix inverted = new Matrix();
        imageMatrix.invert(inverted);
        inverted.mapPoints(mappedXY);
        mappedX = mappedXY[0];
        mappedY = mappedXY[1];
        this.rotation = rotation;

        // For a radius of 60, a touch at (100, 150) is inside 180 on both axes, so the loupe goes
        // to the top-right at (width - 65, 65); otherwise it sits top-left at (60, 65).
        if (x < switchThreshold && y < switchThreshold) {
            centerX = getWidth() - radius - 5;
            centerY = radius + 5;
        } else {
            centerX = radius;
            centerY = radius + 5;
        }

        invalidate();

        // Showing the view here means the first update after dismiss makes it visible again.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        centerX = -1.0f;
        centerY = -1.0f;
        invalidate();

        this.setVisibility(View.GONE);
    }
}
