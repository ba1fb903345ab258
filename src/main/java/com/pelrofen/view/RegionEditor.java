package com.pelrofen.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * The crop quadrilateral of an ImageEditView: four corners (x,y pairs clockwise from top-left) in
 * view coordinates, kept within the image's rectangle, with handles to drag them.
 */
public class RegionEditor {
    /** How far, in bitmap pixels, an edge drag may start outside the bitmap. */
    static float margin = 20f;

    private final BaseImageView view;
    /** 0: only the corners are drag points; else each edge's midpoint is one too. */
    private final int flag;
    private final RectF bounds = new RectF();
    /**
     * The live corners, changed by each drag.
     */
    private float[] points = new float[8];
    /**
     * The corners at the last commit, drawn while the region is hidden.
     */
    private float[] committed = new float[8];
    /**
     * Set by hitTest; movePoint and moveEdge act only on the kind of handle it found.
     */
    private int hit = 0;
    private boolean visible = true;
    private boolean outlineVisible = false;
    private boolean pointsVisible = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RegionEditor(BaseImageView view, int flag) {
        this.view = view;
        this.flag = flag;
    }

    public void applyBounds(RectF imageBounds, float[] points) {
        bounds.set(imageBounds);
        setPoints(points);
        commit();
    }

    public float[] getPoints() {
        // A copy, so callers cannot move the corners behind the editor's back.
        return points.clone();
    }

    public float[] getPointsCopy() {
        return getPoints();
    }

    public void setPoints(float[] points) {
        // Expects 8 values; fewer make later index reads fail.
        this.points = points.clone();
    }

    /** Raises negative values to 0. */
    static void clampToBounds(float[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.max(0, values[i]);
        }
    }

    /**
     * 1 to 4 for a corner handle, 5 to 8 for an edge's midpoint (5 from corner 1 to 2, 6 from 2
     * to 3, 7 from 3 to 4, 8 from 4 to 1), 0 for nothing. The hit is kept for the moves.
     */
    public int hitTest(float x, float y) {
        // Twice the handle radius, so the finger need not land on the drawn circle.
        float reach = 2 * view.getOffset();
        hit = 0;
        // Corners are tried first, so a corner wins over a midpoint in reach of both, and a lower
        // corner over a higher one.
        for (int i = 0; i < 4 && hit == 0; i++) {
            if (Math.hypot(x - points[2 * i], y - points[2 * i + 1]) <= reach) {
                hit = i + 1;
            }
        }
        for (int i = 0; i < 4 && hit == 0 && flag != 0; i++) {
            float[] mid = midpoint(i);
            if (Math.hypot(x - mid[0], y - mid[1]) <= reach) {
                hit = i + 5;
            }
        }
        return hit;
    }

    /** The hit corner, or null when no corner is hit. */
    public Point getActivePoint() {
        if (hit < 1 || hit > 4) {
            return null;
        }
        // Truncated toward zero: 299.7 gives 299.
        return new Point((int) points[2 * hit - 2], (int) points[2 * hit - 1]);
    }

    public void movePoint(float dx, float dy) {
        if (hit >= 1 && hit <= 4) {
            moveCorner(hit - 1, dx, dy);
        }
    }

    public void moveEdge(float dx, float dy) {
        if (hit >= 5 && hit <= 8) {
            moveCorner(hit - 5, dx, dy);
            // (hit - 4) % 4 is the next corner: hit 5 moves corners 0 and 1, hit 8 moves 3 and 0.
            // Each end is clamped on its own, so at the border the edge can change its slope.
            moveCorner((hit - 4) % 4, dx, dy);
        }
    }

    /** Moves all four corners alike, as far as the image's rectangle lets the whole region go. */
    public void moveRegion(float dx, float dy) {
        for (int i = 0; i < 8; i += 2) {
            // Narrows dx and dy with every corner, so the shape never changes. Corners at x 100 to
            // 300 in 0 to 400 let dx 150 through only as 100.
            dx = Math.max(bounds.left - points[i], Math.min(bounds.right - points[i], dx));
            dy = Math.max(bounds.top - points[i + 1], Math.min(bounds.bottom - points[i + 1], dy));
        }
        for (int i = 0; i < 4; i++) {
            moveCorner(i, dx, dy);
        }
    }

    private void moveCorner(int corner, float dx, float dy) {
        // Each axis is clamped separately, so a corner slides along the border instead of
        // stopping.
        points[2 * corner] = Math.max(bounds.left, Math.min(bounds.right, points[2 * corner] + dx));
        points[2 * corner + 1] =
                Math.max(bounds.top, Math.min(bounds.bottom, points[2 * corner + 1] + dy));
    }

    /** Ends a drag: the corners become the shape that the outline shows. */
    public void commit() {
        committed = points.clone();
    }

    /** The corners make a convex quadrilateral with area. */
    public boolean isRegionAvailable() {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4, k = (i + 2) % 4;
            // Cross product of edge i→j and edge j→k. For the square (100,100),(300,100),(300,300)
            // it is 200·200 − 0·0 = 40000.
            float turn = (points[2 * j] - points[2 * i]) * (points[2 * k + 1] - points[2 * j + 1])
                    - (points[2 * j + 1] - points[2 * i + 1]) * (points[2 * k] - points[2 * j]);
            // Zero means three corners in a line; a sign change means a dent or crossing edges.
            // Either winding direction passes, because sign starts at 0.
            if (turn == 0 || sign * Math.signum(turn) < 0) {
                return false;
            }
            sign = (int) Math.signum(turn);
        }
        return true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOutlineVisible(boolean outlineVisible) {
        this.outlineVisible = outlineVisible;
    }

    public void setPointsVisible(boolean pointsVisible) {
        this.pointsVisible = pointsVisible;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** Visible: the edges with their handles. Hidden: only the committed outline, if shown. */
    public void draw(Canvas canvas) {
        if (!visible && !outlineVisible) {
            return;
        }
        // Hidden: the committed shape, not the live one.
        float[] shape = visible ? points : committed;
        paint.setStyle(Paint.Style.STROKE);
        // Edges a quarter of the handle radius wide; midpoint handles are half a radius.
        paint.setStrokeWidth(view.getOffset() / 4);
        path.reset();
        path.moveTo(shape[0], shape[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(shape[i], shape[i + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
        if (!visible || !pointsVisible) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(points[2 * i], points[2 * i + 1], view.getOffset(), paint);
            if (flag != 0) {
                float[] mid = midpoint(i);
                canvas.drawCircle(mid[0], mid[1], view.getOffset() / 2, paint);
            }
        }
    }

    /** The midpoint of the edge from corner i to the next one. */
    private float[] midpoint(int i) {
        int j = (i + 1) % 4;
        return new float[]{(points[2 * i] + points[2 * j]) / 2, (points[2 * i + 1] + points[2 * j + 1]) / 2};
    }
}
