/*
 * Checks that a RotateBitmap turned by 450 degrees reports the swapped 50x100 size, and that its
 * rotate matrix maps the 100x50 bitmap exactly onto (0, 0, 50, 100).
 */
package com.pelrofen.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotateBitmapTest {
    @Test
    public void sizeAndMatrixAreAsSeenAfterRotation() {
        // 450 degrees acts as a quarter turn, the same as 90.
        RotateBitmap rotated = new RotateBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 450);
        assertEquals(50, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        RectF bounds = new RectF(0, 0, 100, 50);
        rotated.getRotateMatrix().mapRect(bounds);
        assertEquals(new RectF(0, 0, 50, 100), bounds);
    }
}
