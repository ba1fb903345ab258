/*
 * Exercises RegionEditor directly on a 200 px square inside a 400x400 bounds rectangle: which
 * handle a point hits, how moves clamp to the bounds, and which corner orders form a usable
 * region.
 */
package com.pelrofen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionEditorTest {
    private static final float[] SQUARE = {100, 100, 300, 100, 300, 300, 100, 300};

    /**
     * applyBounds also commits the points, so each editor starts as if a drag had just ended.
     */
    private RegionEditor editor(int flag, float[] points) {
        RegionEditor editor = new RegionEditor(new BaseImageView(RuntimeEnvironment.getApplication()), flag);
        editor.applyBounds(new RectF(0, 0, 400, 400), points);
        return editor;
    }

    @Test
    public void hitTestFindsCornersAndEdgeMidpoints() {
        RegionEditor edges = editor(1, SQUARE);
        // (295, 305) is about 7 px from corner 3. (300, 200) and (95, 200) are at the midpoints of
        // edges 6 and 8, which count only when the flag is not 0.
        assertEquals(3, edges.hitTest(295, 305));
        assertEquals(300, edges.getActivePoint().x);
        assertEquals(6, edges.hitTest(300, 200));
        assertNull(edges.getActivePoint());
        assertEquals(8, edges.hitTest(95, 200));
        assertEquals(0, edges.hitTest(200, 200));
        assertEquals(0, editor(0, SQUARE).hitTest(300, 200));
    }

    @Test
    public void movesStayWithinTheImage() {
        RegionEditor edges = editor(1, SQUARE);
        // The top edge moves up 150 but stops at y 0. Corner 3 then moves right 500 and stops at x
        // 400, while its y goes from 300 to 320 with no clamp.
        edges.hitTest(200, 100);
        edges.moveEdge(0, -150);
        edges.hitTest(300, 300);
        edges.movePoint(500, 20);
        float[] moved = {100, 0, 300, 0, 400, 320, 100, 300};
        for (int i = 0; i < 8; i++) {
            assertEquals(moved[i], edges.getPoints()[i], 0f);
        }
    }

    @Test
    public void onlyAConvexQuadrilateralWithAreaIsAvailable() {
        assertTrue(editor(0, SQUARE).isRegionAvailable());
        // Refused in turn: crossed edges, three corners on one line giving a zero turn, and a
        // corner pushed inward.
        assertFalse(editor(0, new float[]{100, 100, 300, 300, 300, 100, 100, 300}).isRegionAvailable());
        assertFalse(editor(0, new float[]{100, 100, 200, 100, 300, 100, 100, 300}).isRegionAvailable());
        assertFalse(editor(0, new float[]{100, 100, 300, 100, 150, 150, 100, 300}).isRegionAvailable());
    }
}
