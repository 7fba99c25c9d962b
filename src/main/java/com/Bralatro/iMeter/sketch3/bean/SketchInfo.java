/*
 * A holder for one sketch row, plus a chosen flag that can be set but that this class offers no
 * getter for.
 */
package com.Bralatro.iMeter.sketch3.bean;

/**
 * One sketch: a row of sketchInfoTable or sketchInfoTable2. Values are kept as strings, as the tables hold them.
 */
public class SketchInfo {
	private String sketchId;
	private String sketchName;
	private String bmpUrl;
	/**
	 * Not part of the table row; it starts false.
	 */
	private boolean chosen;

	public String getSketchId() {
		return sketchId;
	}

	public void setSketchId(String sketchId) {
		this.sketchId = sketchId;
	}

	public String getSketchName() {
		return sketchName;
	}

	public void setSketchName(String sketchName) {
		this.sketchName = sketchName;
	}

	public String getBmpUrl() {
		return bmpUrl;
	}

	public void setBmpUrl(String bmpUrl) {
		this.bmpUrl = bmpUrl;
	}

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}
}
