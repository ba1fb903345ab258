/*
 * Drives ImageEditView with synthetic MotionEvents in view coordinates and reads the crop region
 * back in bitmap pixels (getRegion(true)) or raw pixels (false). newView sets the drag-point flag,
 * the raw size and a 400x400 layout, and records each listener callback in calls. The @Before step
 * loads the bitmap and selects the whole image; tests that need edge handles build a second view
 * with flag 1.
 */
package com.pelrofen.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 200x100 bitmap of a 400x200 raw image (scale 0.5) in a 400x400 view: shown twice its size,
 * 100 px below the top, so bitmap (x, y) is at view (2x, 2y + 100).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditViewTest {
    /**
     * Whole-image corners use the last pixel index, 399 and 199, not the width or height.
     */
    private static final int[] FULL_RAW = {0, 0, 399, 0, 399, 199, 0, 199};
    private static final int[] FULL_BITMAP = {0, 0, 199, 0, 199, 99, 0, 99};

    private final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    private final StringBuilder calls = new StringBuilder();
    private ImageEditView view;

    @Before
    public void showFullRegion() {
        view = newView(0);
        view.loadDrawBitmap(bitmap);
        view.setFullRegion(0.5f, null);
    }

    private ImageEditView newView(int flag) {
        ImageEditView editView = new ImageEditView(RuntimeEnvironment.getApplication());
        editView.setDrapPoint(flag);
        editView.setRawImageBounds(new int[]{400, 200});
        // Laid out before any bitmap is loaded, so the view already has its size when the image is
        // fitted.
        editView.layout(0, 0, 400, 400);
        editView.setOnCornorChangeListener(new ImageEditView.OnCornorChangeListener() {
            public void onCornorChanged() { calls.append("changed "); }
            public void onClickPoint(float px, float py) { calls.append("click "); }
            public void onPreMove() { calls.append("pre "); }
            public void onPostMove() { calls.append("post "); }
        });
        return editView;
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void fullRegionReadsBackInRawAndBitmapPixels() {
        assertArrayEquals(FULL_RAW, view.getRegion(false));
        assertArrayEquals(FULL_BITMAP, view.getRegion(true));
        // The float form keeps the half pixel: raw 399 at scale 0.5 is 199.5, which the int region
        // shows as 199.
        assertEquals(199.5f, view.getRegionF(true)[2], 0.01f);
        assertTrue(view.isRegionAvailable());
    }

    @Test
    public void cornerFollowsTheFingerWithinTheImage() {
        // Corner 3, bitmap (199, 99), sits at view (398, 298). Moving to view (300, 250) puts it
        // at bitmap (150, 75), and the recorded callbacks are the sequence a corner drag gives.
        drag(399, 299, 300, 250);
        assertArrayEquals(new int[]{0, 0, 199, 0, 150, 75, 0, 99}, view.getRegion(true));
        assertEquals("click pre click changed post ", calls.toString());

        // View (450, 390) would be bitmap (225, 145); the corner stops at the image's edge, (200,
        // 100), one past the last pixel index.
        drag(300, 250, 450, 390);
        assertArrayEquals(new int[]{0, 0, 199, 0, 200, 100, 0, 99}, view.getRegion(true));
    }

    @Test
    public void edgeMovesThroughTheFinger() {
        view = newView(1);
        view.loadDrawBitmap(bitmap);
        view.setFullRegion(0.5f, null);
        // The right edge's midpoint is view (398, 199), and with flag 1 it is a handle. The edge
        // ends at view x 350, bitmap 175, where the finger is, not at 349 as the 49 px step from
        // 398 would give. An edge drag reports no click.
        drag(399, 199.5f, 350, 199);
        assertArrayEquals(new int[]{0, 0, 175, 0, 175, 99, 0, 99}, view.getRegion(true));
        assertEquals("pre changed post ", calls.toString());
    }

    @Test
    public void edgeWithoutNativeAdjustmentFollowsEachMove() {
        view = newView(1);
        view.loadDrawBitmap(bitmap);
        // Raw (x, y) is view (x, y + 100) here, so the edge from raw (200, 100) to (200, 200) has
        // its midpoint at view (200, 250), where the touch starts.
        view.setRegion(new float[]{0, 0, 200, 0, 200, 100, 200, 200}, 0.5f);
        touch(MotionEvent.ACTION_DOWN, 200, 250);
        touch(MotionEvent.ACTION_MOVE, 200, 240);
        touch(MotionEvent.ACTION_MOVE, 200, 230);
        touch(MotionEvent.ACTION_UP, 200, 230);
        // Two moves of 10 px each lift both ends of the edge by 20 view px, so raw y 100 and 200
        // become 80 and 180.
        assertArrayEquals(new int[]{0, 0, 200, 0, 200, 80, 200, 180}, view.getRegion(false));
        assertEquals("pre changed post ", calls.toString());
    }

    @Test
    public void touchAfterACancelledDragMovesNothing() {
        view = newView(1);
        view.loadDrawBitmap(bitmap);
        view.setFullRegion(0.5f, null);
        touch(MotionEvent.ACTION_DOWN, 399, 199.5f);
        touch(MotionEvent.ACTION_MOVE, 350, 199);
        // CANCEL ends the drag; the snapshot taken after it must survive a later drag that starts
        // inside the region, away from every handle.
        touch(MotionEvent.ACTION_CANCEL, 350, 199);
        int[] cancelled = view.getRegion(true);
        drag(200, 200, 150, 200);
        assertArrayEquals(cancelled, view.getRegion(true));
    }

    @Test
    public void rotationKeepsTheRegionOnTheSamePixels() {
        view.setRegion(new float[]{40, 20, 360, 20, 360, 180, 40, 180}, 0.5f);
        float[] before = view.getRegionF(true);
        // Turned 90 degrees, the bitmap is 100x200 and is fitted at scale 2 into 400x400 as
        // 200x400, hence the 400 px height. The region must keep its bitmap pixels across the
        // turn.
        view.rotate(new RotateBitmap(bitmap, 90), true);
        assertArrayEquals(before, view.getRegionF(true), 0.01f);
        assertEquals(400f, view.getImageBounds().height(), 1f);
    }

    @Test
    public void cropCheckAcceptsOnlyAValidRegion() {
        assertTrue(view.isCanTrim(0));
        // An all-zero region has no area, so neither the crop check nor isRegionAvailable accepts
        // it.
        view.setRegion(new float[8], 0.5f);
        assertFalse(view.isCanTrim(90));
        assertFalse(view.isRegionAvailable());
    }

    @Test
    public void hiddenOrLockedRegionIgnoresTouches() {
        // First the region is hidden, then it is shown with its points locked; neither drag may
        // move a corner or call the listener.
        view.setRegionVisibility(false);
        assertFalse(view.isRegionVisible());
        drag(399, 299, 300, 250);
        view.setRegionVisibility(true);
        view.enableMovePoints(false);
        assertFalse(view.isDispatchEvent2Children());
        drag(399, 299, 300, 250);
        assertArrayEquals(FULL_BITMAP, view.getRegion(true));
        assertEquals("", calls.toString());
    }

    @Test
    public void drawsTheRegionOverTheFittedBitmap() {
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // The image spans view y 100 to 300. So (100, 50) above it stays transparent, (100, 200)
        // is bitmap, (200, 100) lies on the top edge, and (5, 105) is inside the first corner's
        // handle.
        newView(0).draw(canvas);
        bitmap.eraseColor(Color.WHITE);
        view.setLinePaintColor(Color.RED);
        view.draw(canvas);
        // A save count of 1 means every canvas save made while drawing was restored.
        assertEquals(1, canvas.getSaveCount());
        assertEquals(Color.WHITE, screen.getPixel(100, 200));
        assertEquals(0, screen.getPixel(100, 50));
        assertEquals(Color.RED, screen.getPixel(200, 100));
        assertEquals(Color.RED, screen.getPixel(5, 105));

        // Without points, the handle's pixel shows the white bitmap again; hiding the region still
        // leaves the edge line drawn.
        view.showDrawPoints(false);
        view.draw(canvas);
        assertEquals(Color.WHITE, screen.getPixel(5, 105));

        view.showDrawPoints(true);
        view.setRegionVisibility(false);
        view.draw(canvas);
        assertEquals(Color.WHITE, screen.getPixel(5, 105));
        assertEquals(Color.RED, screen.getPixel(200, 100));
    }

    @Test
    public void relayoutAndOrientationChangeKeepTheRegion() {
        // At 300x600 the scale is 1.5 and the image is centred 225 px down, so bitmap corner 3
        // lands near view (299, 374), where the next drag starts. The region's bitmap pixels must
        // not change with the layout.
        view.layout(0, 0, 300, 600);
        assertArrayEquals(FULL_BITMAP, view.getRegion(true));

        drag(299, 374, 250, 350);
        int[] dragged = view.getRegion(true);
        Configuration config = new Configuration(view.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        view.dispatchConfigurationChanged(config);
        // At 600x300 the bitmap fills the view at scale 3, and the dragged corner must still read
        // back at the same bitmap pixels after the orientation change.
        view.layout(0, 0, 600, 300);
        assertArrayEquals(dragged, view.getRegion(true));
    }
}
