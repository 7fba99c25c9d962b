/*
 * Finger hit testing for the sketch pad: the distance from a tap to a segment, compared against a
 * fixed radius.
 */
package com.Bralatro.iMeter.sketch3.util;

/**
 * Geometry used by the sketch pad to hit shapes with a finger.
 */
public class GraphicsUtils {

	/** How far from a path, in canvas units, a tap still hits it. */
	public static final float TOUCH_DISTANCE = 20f;

	/**
	 * True when the tap (px, py) lies within TOUCH_DISTANCE of the segment from (x1, y1) to
	 * (x2, y2). Past an end the distance is taken to that end, so a tap beyond the segment's
	 * length misses it: for (0,0)-(100,0), (50,15) hits and (130,0) misses.
	 */
	public static boolean testIntersect(float x1, float y1, float x2, float y2, float px, float py) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float lengthSquare = dx * dx + dy * dy;
		// t is the fraction along the segment of the point nearest the tap; for a zero-length
		// segment it stays 0, so the distance is taken to (x1, y1).
		float t = 0;
		if (lengthSquare > 0) {
			t = ((px - x1) * dx + (py - y1) * dy) / lengthSquare;
			// For (0,0)-(100,0) and a tap at (110,10), t is 1.1, clamped to 1, so the nearest
			// point is (100,0), the distance about 14.1, and the tap hits.
			t = Math.max(0, Math.min(1, t));
		}
		float nearX = x1 + t * dx;
		float nearY = y1 + t * dy;
		return Math.hypot(px - nearX, py - nearY) <= TOUCH_DISTANCE;
	}

	/** A segment from (x1, y1) to (x2, y2). */
	public static class LineFloat {
		public float x1;
		public float y1;
		public float x2;
		public float y2;

		public LineFloat(float x1, float y1, float x2, float y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}
}
