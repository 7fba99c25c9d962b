/*
 * Holds one path's photo icon area together with the path id and photo file, and hides the area
 * whenever no photo is set.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.graphics.Rect;

/**
 * The photo icon of a line or arc: where it sits beside the path, the path's id and the photo's
 * file. Only a path with a photo has an icon, so the area is empty while bmpUrl is.
 */
public class RectImage {
	private Rect rect = new Rect();
	private String pathId = "";
	private String bmpUrl = "";

	public RectImage() {
	}

	public RectImage(Rect rect, String pathId, String bmpUrl) {
		this.rect = rect;
		this.pathId = pathId;
		this.bmpUrl = bmpUrl;
	}

	/** The icon's area in canvas units; empty (nothing can hit it) when the path has no photo. */
	public Rect getRect() {
		// Returns a new empty Rect rather than the stored one, so contains finds no hit and
		// drawIcon skips it.
		if (bmpUrl == null || bmpUrl.equals("")) {
			return new Rect();
		}
		return rect;
	}

	public String getPathId() {
		return pathId;
	}

	public String getBmpUrl() {
		return bmpUrl;
	}

	public void setBmpUrl(String bmpUrl) {
		this.bmpUrl = bmpUrl;
	}
}
