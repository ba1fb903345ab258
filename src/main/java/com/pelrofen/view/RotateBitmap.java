/*
 * Pairs a bitmap with a rotation in degrees and reports its size as it appears after rotation. For
 * odd multiples of 90 the width and height swap, so a 400x300 bitmap at 90 reports 300x400.
 */
package com.pelrofen.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotateBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotateBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public RotateBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Only this constructor reduces the angle modulo 360; setRotation stores it as given.
        this.rotation = rotation % 360;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            // Moves the bitmap center to the origin, rotates, then moves it to the center of the
            // rotated bounds; for 400x300 at 90 that is (-200,-150), then (150,200). Integer
            // halving truncates odd sizes.
            matrix.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2, getHeight() / 2);
        }
        return matrix;
    }

    public boolean isOrientationChanged() {
        return (rotation / 90) % 2 != 0;
    }

    public int getHeight() {
        if (isOrientationChanged()) {
            return bitmap.getWidth();
        } else {
            return bitmap.getHeight();
        }
    }

    public int getWidth() {
        if (isOrientationChanged()) {
            return bitmap.getHeight();
        } else {
            return bitmap.getWidth();
        }
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
