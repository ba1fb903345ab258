/*
 * Checks that MagnifierView's update shows the view and draws the loupe on the side away from the
 * finger, that dismiss hides it and stops the drawing, and that recycleAllBitmap recycles the
 * image it was given.
 */
package com.pelrofen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierViewTest {
    /** Draws the view and tells whether the loupe covers the point (x, y). */
    private static boolean loupeAt(View view, int x, int y) {
        // The image is all red, so a red pixel can only come from the loupe. draw is called
        // directly, so the result reflects what the view paints whatever its visibility.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y) == Color.RED;
    }

    @Test
    public void loupeShowsAwayFromTheFingerUntilDismissed() {
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        MagnifierView magnifier = new MagnifierView(RuntimeEnvironment.getApplication(), image);
        magnifier.setImage(image, new RectF(0, 0, 400, 400), 60, 60, null);
        magnifier.layout(0, 0, 400, 400);
        // Starting GONE shows that update itself makes the view visible.
        magnifier.setVisibility(View.GONE);

        // With the identity matrix, a finger at the top-left puts the loupe at the top-right,
        // covering (315, 65).
        magnifier.update(20, 20, 0, new Matrix());
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        assertTrue(loupeAt(magnifier, 315, 65));
        assertFalse(loupeAt(magnifier, 80, 65));

        // With the finger at the bottom-right, the loupe moves to the top-left instead.
        magnifier.update(300, 300, 0, new Matrix());
        assertFalse(loupeAt(magnifier, 315, 65));
        assertTrue(loupeAt(magnifier, 80, 65));

        magnifier.dismiss();
        assertEquals(View.GONE, magnifier.getVisibility());
        assertFalse(loupeAt(magnifier, 80, 65));

        magnifier.recycleAllBitmap();
        assertTrue(image.isRecycled());
    }
}
