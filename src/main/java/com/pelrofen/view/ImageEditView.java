/*
 * A touch editor for a four-corner region drawn over an image. The region is kept in three
 * coordinate spaces: raw coordinates (bitmap coordinates divided by scale), bitmap coordinates,
 * and view coordinates, which RegionEditor holds and draws. applyRegion goes from raw to view
 * coordinates through the image matrix, and getRegion/getRegionF go back through its inverse.
 * Touch events drag a corner or an edge and report progress to OnCornorChangeListener.
 * Configuration and layout callbacks snapshot the region in raw coordinates and re-apply it after
 * the image matrix changes.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.scanner.ScannerEngine;

import java.util.Arrays;

public class ImageEditView extends BaseImageView implements MyDispatchListener {
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE_POINT = 1;
    private static final int MODE_MOVE_EDGE = 2;
    private static final int MODE_MOVE_REGION = 3;

    private OnCornorChangeListener cornorChangeListener;

    private int touchMode = MODE_NONE;
    private boolean regionVisible = true;
    /**
     * Region in raw coordinates, captured when the orientation changes and applied by the next
     * changed layout.
     */
    private float[] savedRegion;
    private float savedScale;
    /**
     * Last region passed to applyRegion with show set, in raw coordinates, together with its
     * scale; reapplyRegion re-projects it after a layout.
     */
    private float[] region;
    private float regionScale;
    /**
     * Factor from raw to bitmap coordinates (raw * scale = bitmap), set by every applyRegion call.
     */
    private float scale;
    private int pendingState = 0;

    private boolean orientationChanged = false;

    private int orientation;

    /**
     * Stays null until setDrapPoint runs; most region methods check for this, but
     * isRegionAvailable and getRegionBounds do not.
     */
    private RegionEditor drawPoints;
    private int linePaintColor = 0xFF19BC9C;
    private Rect rectCache = new Rect();
    private RectF clipRect = new RectF();
    private boolean movePointsEnabled = true;
    private boolean drawPointsVisible = true;
    private int[] rawImageBounds;
    /**
     * Previous touch position in view coordinates, used to turn each move into a delta.
     */
    private float lastX, lastY;
    /**
     * Set by any drag step that changes the region; ACTION_UP checks it to commit and notify.
     */
    private boolean regionChanged = false;
    private int[] lastPoints = new int[8];
    private RectF boundsRect = new RectF();
    /**
     * Reused for every touch event and refilled from the current image matrix on each one.
     */
    private Matrix inverseMatrix = new Matrix();

    /**
     * Callbacks for a drag: onPreMove on every down, onClickPoint with the active corner while it
     * is pressed or dragged, onCornorChanged on release after a change, and onPostMove on release
     * or cancel.
     */
    public interface OnCornorChangeListener {
        void onCornorChanged();
        void onClickPoint(float px, float py);
        void onPreMove();
        void onPostMove();
    }

    /**
     * Requires setDrapPoint to have been called first, since drawPoints is used without a null
     * check.
     */
    public boolean isRegionAvailable() {
        return drawPoints.isRegionAvailable();
    }

    public void setOnCornorChangeListener(OnCornorChangeListener listener) {
        cornorChangeListener = listener;
    }

    public void setRawImageBounds(int[] bounds) {
        this.rawImageBounds = bounds;
    }

    public void setLinePaintColor(int color) {
        this.linePaintColor = color;
    }

    /**
     * Replaces any existing editor, so previously placed points are dropped until a region is
     * applied again.
     */
    public void setDrapPoint(int flag) {
        drawPoints = new RegionEditor(this, flag);
    }

    public void setRegionVisibility(boolean visible) {
        if (drawPoints != null) {
            drawPoints.setVisible(visible);
            // The outline is shown exactly when the editable points are hidden.
            drawPoints.setOutlineVisible(!visible);
            regionVisible = visible;

            invalidate();
        }
    }

    public void setRegion(float[] region, float scale) {
        applyRegion(region, scale, true);
    }

    public boolean isRegionVisible() {
        return regionVisible;
    }

    /**
     * Maps the view points back through the inverse image matrix into bitmap coordinates, clamps
     * them, and with originalPoints false also divides by scale to get raw coordinates. Without an
     * editor, eight zeros are mapped instead.
     */
    public int[] getRegion(boolean originalPoints) {
        float[] vals = new float[8];
        if (drawPoints != null) {
            vals = drawPoints.getPoints();
        }

        Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix);
        matrix.mapPoints(vals);

        // Only the integer variant clamps; getRegionF returns the unclamped points.
        RegionEditor.clampToBounds(vals);
        if (!originalPoints) {
            for (int i = 0; i < 8; i++) {
                vals[i] /= scale;
            }
        }

        int[] ret = new int[vals.length];
        for (int i = 0; i < ret.length; i++) {
            // The cast truncates toward zero, so 123.9 becomes 123.
            ret[i] = (int) vals[i];
        }

        return ret;
    }

    /**
     * Same mapping as getRegion, but without clamping and without rounding.
     */
    public float[] getRegionF(boolean originalPoints) {
        float[] vals = new float[8];
        if (drawPoints != null) {
            vals = drawPoints.getPoints();
        }

        Matrix matrix = new Matrix();
        getImageMatrix().invert(matrix);
        matrix.mapPoints(vals);

        if (!originalPoints) {
            for (int i = 0; i < 8; i++) {
                vals[i] /= scale;
            }
        }

        return vals;
    }

    /**
     * Checks the current region in raw coordinates against the raw image size for the given
     * rotation.
     */
    public boolean isCanTrim (int degree) {
        int[] bounds = getRegion(false);
        return checkCropBounds(degree, this.rawImageBounds, bounds);
    }

    /**
     * Returns true only when the native code accepts the rectangle and also returns a dewarp
     * output size. bounds holds the raw width and height. A null bounds, or a native library that
     * is not loaded, ends in one of the catches and gives false.
     */
    private static boolean checkCropBounds (int degree, int[] bounds, int[] cropBounds) {
        int[] dewarpSize = null;
        int valid = 0;
        try {
            valid = ScannerEngine.isValidRect (cropBounds, bounds[0], bounds[1]);
            // An invalid rectangle leaves dewarpSize null, so the result is false.
            if (valid == 0) {
                Log.d("ImageEditView", "valid == 0");
            } else {
                dewarpSize = ScannerEngine.nativeDewarpImagePlaneForSize (degree, bounds[0], bounds[1], cropBounds);
                Log.d("ImageEditView", "cropBounds " + Arrays.toString(cropBounds));
                if (dewarpSize != null) {
                    Log.d("ImageEditView", "size " + Arrays.toString(dewarpSize));
                }
            }
        } catch (UnsatisfiedLinkError e) {
            dewarpSize = null;
            Log.e("ImageEditView", "UnsatisfiedLinkError ", e);
        } catch (NullPointerException ne) {
            dewarpSize = null;
            Log.e("ImageEditView", "NullPointerException ", ne);
        }

        return dewarpSize != null;
    }

    @Override
    protected void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
        if (this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
            orientationChanged = true;

            // Snapshots the region in raw coordinates before the new layout changes the image
            // matrix; onLayout applies it afterwards.
            savedRegion = getRegionF(false);
            savedScale = scale;
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    /**
     * Covers the whole raw image, clockwise from the top-left. For a raw size of 4000x3000 the
     * corners are (0,0), (3999,0), (3999,2999) and (0,2999). Without rawImageBounds all eight
     * values stay zero.
     */
    public void setFullRegion(float scale, String text) {
        float[] region = new float[8];
        if (rawImageBounds != null) {
            region[0] = 0;
            region[1] = 0;
            region[2] = rawImageBounds[0] - 1;
            region[3] = 0;
            region[4] = rawImageBounds[0] - 1;
            region[5] = rawImageBounds[1] - 1;
            region[6] = 0;
            region[7] = rawImageBounds[1] - 1;
        }

        applyRegion(region, scale, true);
    }

    /**
     * Scales the raw points to bitmap coordinates, maps them to view coordinates, and hands them
     * to the editor together with the bitmap's on-screen rectangle. With show false, the region is
     * hidden and the stored region is left as it was.
     */
    private void applyRegion(float[] region, float scale, boolean show) {
        Log.e("ImageEditView", "setRegion: " + Arrays.toString(region));

        float[] mappedRegion = new float[8];
        for (int i = 0; i < 8; i++) {
            // For example, raw x 2000 with scale 0.5 gives bitmap x 1000, before the image matrix
            // is applied.
            mappedRegion[i] = region[i] * scale;
        }

        Matrix imageMatrix = new Matrix(getImageMatrix());
        imageMatrix.mapPoints(mappedRegion);

        int w = 0;
        int h = 0;
        RectF viewBounds = new RectF();
        // Without a bitmap the bounds collapse to a zero-size rectangle at the mapped origin.
        if (image.getBitmap() != null) {
            w = image.getBitmap().getWidth();
            h = image.getBitmap().getHeight();
        }
        viewBounds.set(0, 0, w, h);
        imageMatrix.mapRect(viewBounds);
        if (drawPoints != null) {
            drawPoints.applyBounds(viewBounds, mappedRegion);
        }

        if (show) {
            regionVisible = true;
            this.region = region;
            this.regionScale = scale;
        } else {
            regionVisible = false;
        }

        invalidate();

        // scale is updated even when show is false, so later conversions use the new factor.
        this.scale = scale;
    }

    /**
     * Re-projects the stored region through the current image matrix; it does nothing when the
     * region is hidden or was never set.
     */
    private void reapplyRegion() {
        if (this.regionVisible && this.region != null) {
            applyRegion(this.region, this.regionScale, true);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout (changed, left, top, right, bottom);
        // Only a layout that changed size or position can move the image matrix, so other layouts
        // keep the points as they are.
        if (!changed) {
            return;
        }

        if (this.orientationChanged) {
            // Falls back to the last applied region when the region is hidden or nothing was
            // snapshotted.
            if (!this.regionVisible || this.savedRegion == null) {
                reapplyRegion();
            } else {
                applyRegion(this.savedRegion, this.savedScale, true);
            }
            this.orientationChanged = false;
            Log.d("ImageEditView", "onLayout after orientation changed");
            return;
        }

        reapplyRegion();
    }

    /**
     * The region is read in raw coordinates before the bitmap is replaced, then projected through
     * the new matrix. animated is passed as show, so false hides the region.
     */
    public void rotate(final RotateBitmap bitmap, boolean animated) {
        float[] region = getRegionF(false);

        setImageRotateBitmapResetBase(bitmap, true);

        applyRegion(region, scale, animated);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the region is hidden, touches go to the base view.
        if (!regionVisible) {
            return super.onTouchEvent(event);
        }

        if (movePointsEnabled) {
            if (drawPoints == null) {
                // With editing enabled but no editor, the event is not consumed.
                return false;
            }

            float x = event.getX();
            float y = event.getY();
            inverseMatrix.reset();
            getImageMatrix().invert(inverseMatrix);
            float[] pXY = new float[2];

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    int pointIndex = this.drawPoints.hitTest(x, y);
                    Point point = null;
                    // hitTest results 1 to 4 select a corner and 5 to 8 an edge; any other value
                    // leaves touchMode at MODE_NONE, so the following moves do nothing.
                    if (pointIndex > 0 && pointIndex <= 4) {
                        touchMode = MODE_MOVE_POINT;
                        lastX = x;
                        lastY = y;

                        point = drawPoints.getActivePoint();
                        if (point != null){
                            pXY[0] = point.x;
                            pXY[1] = point.y;
                            inverseMatrix.mapPoints(pXY);
                        }
                        if (point != null && cornorChangeListener != null) {
                            cornorChangeListener.onClickPoint(point.x, point.y);
                        }
                    } else if (pointIndex >= 5 && pointIndex <= 8) {
                        // Only the start position is recorded here; the edge is resolved on each
                        // move.
                        touchMode = MODE_MOVE_EDGE;
                        lastX = x;
                        lastY = y;
                    }

                    // Called on every down, even when nothing was hit.
                    if (cornorChangeListener != null) {
                        cornorChangeListener.onPreMove();
                    }
                } break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == MODE_MOVE_POINT) {
                        pXY[0] = x;
                        pXY[1] = y;
                        inverseMatrix.mapPoints(pXY);

                        // Repaints only the union of the old and new bounding boxes, so both the
                        // old and the new corner position get redrawn.
                        Rect bounds = getRegionBounds();
                        drawPoints.movePoint(x - lastX, y - lastY);
                        Rect after = getRegionBounds();
                        after.union(bounds);
                        invalidate(after);

                        Point point = drawPoints.getActivePoint();
                        if (point != null) {
                            pXY[0] = point.x;
                            pXY[1] = point.y;
                            inverseMatrix.mapPoints(pXY);
                            // A move with a zero delta does not mark the region as changed.
                            if (x - lastX != 0 || y - lastY != 0) {
                                regionChanged = true;
                            }
                        }
                        lastX = x;
                        lastY = y;
                        if (point != null && cornorChangeListener != null) {
                            cornorChangeListener.onClickPoint(point.x, point.y);
                        }
                        return true;

                    } else if (touchMode == MODE_MOVE_EDGE) {
                        pXY[0] = x;
                        pXY[1] = y;
                        inverseMatrix.mapPoints(pXY);

                        float[] tempPoints = drawPoints.getPointsCopy();
                        // The corners are mapped to bitmap coordinates and then divided by scale
                        // and rounded, so the native code works in raw pixels, like the touch
                        // point.
                        inverseMatrix.mapPoints(tempPoints);

                        int[] corners = new int[8];
                        for (int i = 0; i < corners.length; ++i) {
                            corners[i] = Math.round(tempPoints[i] / scale);
                        }
                        int[] adjustedCorners = new int[8];
                        int[] touchPoint = new int[]{Math.round(pXY[0] / scale),
                                Math.round(pXY[1] / scale)};

                        int w = 0;
                        int h = 0;
                        if (image.getBitmap() != null) {
                            w = image.getBitmap().getWidth();
                            h = image.getBitmap().getHeight();
                        }
                        boundsRect.set(-RegionEditor.margin, -RegionEditor.margin, w + RegionEditor.margin, h + RegionEditor.margin);
                        // Touches more than the margin outside the bitmap are consumed but
                        // ignored, so lastX/lastY are not updated and the next accepted move
                        // applies the whole accumulated delta.
                        if (!boundsRect.contains(pXY[0], pXY[1])) {
                            return true;
                        }

                        // A negative result means the native code gave no adjusted corners, so the
                        // edge is moved by the plain touch delta instead.
                        int moveResult = ScannerEngine.adjustBound(corners, touchPoint, adjustedCorners, 0);
                        if (moveResult < 0) {
                            Rect bounds = getRegionBounds();
                            drawPoints.moveEdge(x - lastX, y - lastY);
                            Rect after = getRegionBounds();
                            after.union(bounds);
                            invalidate(after);
                            regionChanged = true;
                            lastX = x;
                            lastY = y;

                        } else {
                            for (int i = 0; i < adjustedCorners.length; i++) {
                                lastPoints[i] = corners[i];
                            }

                            float[] viewPoints = new float[8];
                            for (int i = 0; i < adjustedCorners.length; i++) {
                                // Converts the adjusted raw corners back to bitmap coordinates.
                                viewPoints[i] = adjustedCorners[i] * scale;
                            }

                            // A corner outside the raw image is pinned to the bitmap edge. For
                            // example, with scale 0.5 and w 1000, an adjusted x of 2100 becomes
                            // bitmap x 1000 rather than 1050.
                            boundsRect.set(0, 0, w / scale, h / scale);
                            for (int i = 0; i < adjustedCorners.length; i+=2) {
                                if (!boundsRect.contains(adjustedCorners[i], adjustedCorners[i+1]) ) {
                                    if (adjustedCorners[i] < 0) {
                                        viewPoints[i] = 0;
                                    }
                                    if (adjustedCorners[i] > w / scale) {
                                        viewPoints[i] = w;
                                    }
                                    if (adjustedCorners[i+1] < 0) {
                                        viewPoints[i + 1] = 0;
                                    }
                                    if (adjustedCorners[i+1] > h / scale) {
                                        viewPoints[i + 1] = h;
                                    }

                                }
                            }

                            // Maps the clamped bitmap points into view coordinates for the editor.
                            Matrix matrix = new Matrix(getImageMatrix());
                            matrix.mapPoints(viewPoints);

                            Rect bounds = getRegionBounds();
                            drawPoints.setPoints(viewPoints);
                            Rect after = getRegionBounds();
                            after.union(bounds);
                            invalidate(after);
                            regionChanged = true;
                            lastX = x;
                            lastY = y;
                            return true;
                        }

                    } else if (touchMode == MODE_MOVE_REGION) {
                        drawPoints.moveRegion(x - lastX, y - lastY);
                        lastX = x;
                        lastY = y;
                        Log.e("ImageEditView", "MODE_MOVE_REGION");
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // The flag is cleared only when a listener exists, but commit and the full
                    // repaint happen in either case.
                    if (this.regionChanged) {
                        if (cornorChangeListener != null) {
                            cornorChangeListener.onCornorChanged();
                            regionChanged = false;
                        }
                        drawPoints.commit();
                        invalidate();
                    }

                    touchMode = MODE_NONE;
                    if (cornorChangeListener != null) {
                        cornorChangeListener.onPostMove();
                    }
                    break;

                // Cancel ends the drag without committing the pending changes.
                case MotionEvent.ACTION_CANCEL:
                    touchMode = MODE_NONE;
                    if (cornorChangeListener != null) {
                        cornorChangeListener.onPostMove();
                    }
                    break;
            }
            return true;
        }

        return false;
    }

    final Rect getImageBounds() {
        if (image != null && image.getBitmap() != null) {
            RectF bounds = new RectF(
                    0, 0, image.getBitmap().getWidth(), image.getBitmap().getHeight());
            getDisplayMatrix().mapRect(bounds);
            return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        }
        return null;
    }

    /**
     * Bounding box of the four view points, widened by getOffset on every side so that handles
     * drawn around the corners fall inside the invalidated area.
     */
    private Rect getRegionBounds() {
        float[] points = drawPoints.getPoints();
        float minX = points[0];
        for (int i = 0; i < points.length; i+=2) {
            if (points[i] < minX) {
                minX = points[i];
            }
        }
        float maxX = points[0];
        for (int i = 0; i < points.length; i+=2) {
            if (points[i] > maxX) {
                maxX = points[i];
            }
        }
        float minY = points[1];
        for (int i = 1; i < points.length; i+=2) {
            if (points[i] < minY) {
                minY = points[i];
            }
        }
        float maxY = points[1];
        for (int i = 1; i < points.length; i+=2) {
            if (points[i] > maxY) {
                maxY = points[i];
            }
        }
        // The int casts truncate each edge toward zero.
        return new Rect((int) (minX - getOffset()), (int) (minY - getOffset()),
                (int) (maxX + getOffset()), (int) (maxY + getOffset()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If the base drawing fails, the region overlay is skipped for this frame.
        try {
            super.onDraw (canvas);
        } catch (Exception e) {
            Log.e("ImageEditView", "Exception=", e);
            return;
        }

        // The count is taken before any save, so restoreToCount below undoes the clip, and does
        // nothing if no clip was set.
        int saveCount = canvas.getSaveCount();
        if (image != null && image.getBitmap() != null) {
            float offset = getOffset();
            // The clip is the bitmap rectangle grown by the offset and mapped by the display
            // matrix, so corner handles can extend slightly past the image.
            clipRect.set(-offset, -offset,
                    image.getBitmap().getWidth() + offset, image.getBitmap().getHeight() + offset);
            canvas.save();
            getDisplayMatrix().mapRect(clipRect);
            canvas.clipRect(clipRect);
        }

        if (drawPoints != null) {
            drawPoints.setColor(linePaintColor);
            drawPoints.setPointsVisible(drawPointsVisible);
            if (image != null && image.getBitmap() != null) {
                drawPoints.draw(canvas);
            }
        }
        canvas.restoreToCount(saveCount);
    }

    public void loadDrawBitmap (Bitmap bitmap){
        setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), true);
    }

    public void showDrawPoints (boolean show) {
        drawPointsVisible = show;
        invalidate();
    }

    public void enableMovePoints(boolean enable) {
        this.movePointsEnabled = enable;
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Forces software rendering on API levels above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Records the starting orientation so onConfigurationChanged can detect a real change.
        orientation = this.getResources().getConfiguration().orientation;
    }

    public ImageEditView(Context context) {
        super(context);
        initView();
    }

    /**
     * Touches are passed on to children only while point editing is enabled.
     */
    public boolean isDispatchEvent2Children() {
        return movePointsEnabled;
    }

}
