/*
 * Stand-in for the scanner's native engine, which can't be had here. It refuses every licence key
 * and does the plain geometry that the crop editor asks of it: the crop check, the straightened
 * crop's size and the edge adjustment.
 */
package com.pelrofen.scanner;

import android.content.Context;

public final class ScannerEngine {
    private ScannerEngine() {
    }

    /** The engine's own key check. A licence check stays in force: every key is refused (-1). */
    public static int initEngine(Context context, String appKey) {
        return -1;
    }

    /**
     * 1 when the four corners (x,y pairs, clockwise from top-left) lie inside the image and make a
     * convex quadrilateral with area, else 0.
     */
    public static int isValidRect(int[] rect, int width, int height) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int x = rect[2 * i], y = rect[2 * i + 1];
            if (x < 0 || y < 0 || x > width || y > height) {
                return 0;
            }
            int j = (i + 1) % 4, k = (i + 2) % 4;
            long turn = (long) (rect[2 * j] - x) * (rect[2 * k + 1] - rect[2 * j + 1])
                    - (long) (rect[2 * j + 1] - y) * (rect[2 * k] - rect[2 * j]);
            if (turn == 0 || sign * Long.signum(turn) < 0) {
                return 0;
            }
            sign = Long.signum(turn);
        }
        return 1;
    }

    /**
     * The straightened crop's {width, height}: the longer of the top and bottom edges and the
     * longer of the left and right edges, swapped for 90 and 270 degrees; null for an invalid rect.
     */
    public static int[] nativeDewarpImagePlaneForSize(int degree, int width, int height, int[] rect) {
        if (isValidRect(rect, width, height) == 0) {
            return null;
        }
        int w = (int) Math.round(Math.max(length(rect, 0, 1), length(rect, 3, 2)));
        int h = (int) Math.round(Math.max(length(rect, 0, 3), length(rect, 1, 2)));
        return Math.abs(degree) % 180 == 90 ? new int[]{h, w} : new int[]{w, h};
    }

    /**
     * Moves the edge nearest the touch point parallel to itself until it passes through that
     * point; its corners become the crossings with the two neighbouring edges. Writes all eight
     * values to out and returns 0, or -1 when a neighbour runs parallel to the edge.
     */
    public static int adjustBound(int[] points, int[] touch, int[] out, int mode) {
        int edge = 0;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double d = distanceToSegment(points, i, (i + 1) % 4, touch[0], touch[1]);
            if (d < nearest) {
                nearest = d;
                edge = i;
            }
        }
        int a = edge, b = (edge + 1) % 4;
        double dx = points[2 * b] - points[2 * a], dy = points[2 * b + 1] - points[2 * a + 1];
        double[] first = cross(touch[0], touch[1], dx, dy, points, (a + 3) % 4, a);
        double[] second = cross(touch[0], touch[1], dx, dy, points, b, (b + 1) % 4);
        if (first == null || second == null) {
            return -1;
        }
        System.arraycopy(points, 0, out, 0, 8);
        out[2 * a] = (int) Math.round(first[0]);
        out[2 * a + 1] = (int) Math.round(first[1]);
        out[2 * b] = (int) Math.round(second[0]);
        out[2 * b + 1] = (int) Math.round(second[1]);
        return 0;
    }

    private static double length(int[] p, int i, int j) {
        return Math.hypot(p[2 * j] - p[2 * i], p[2 * j + 1] - p[2 * i + 1]);
    }

    private static double distanceToSegment(int[] p, int i, int j, double x, double y) {
        double ax = p[2 * i], ay = p[2 * i + 1];
        double vx = p[2 * j] - ax, vy = p[2 * j + 1] - ay;
        double len2 = vx * vx + vy * vy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * vx + (y - ay) * vy) / len2));
        return Math.hypot(x - ax - t * vx, y - ay - t * vy);
    }

    /** Where the line through (x,y) along (dx,dy) crosses the line through corners i and j. */
    private static double[] cross(double x, double y, double dx, double dy, int[] p, int i, int j) {
        double ex = p[2 * j] - p[2 * i], ey = p[2 * j + 1] - p[2 * i + 1];
        double det = dx * ey - dy * ex;
        if (det == 0) {
            return null;
        }
        double t = ((p[2 * i] - x) * ey - (p[2 * i + 1] - y) * ex) / det;
        return new double[]{x + t * dx, y + t * dy};
    }
}
