/*
 * A plain holder pairing a sketch's title with its thumbnail Bitmap, both replaceable through
 * setters.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.graphics.Bitmap;

/**
 * One cell of the sketch grid: the sketch name and its thumbnail, which is null until one is
 * loaded.
 */
public class SingleSketchView {

	private String title;
	/**
	 * May be null, so code showing the cell must allow for that.
	 */
	private Bitmap image;

	public SingleSketchView(String title, Bitmap image) {
		this.title = title;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
