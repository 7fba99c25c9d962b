/*
 * A holder for one data row of a line or arc. It is either filled by setters or read at once from
 * a query cursor. dataId and sketchId can only be set, while the other fields are also read back.
 */
package com.Bralatro.iMeter.sketch3.bean;

import android.database.Cursor;

/**
 * The data row of one line or arc of a sketch (sketchDataInfoTable or sketchDataInfoTable2). Values are kept as strings, as the tables hold them.
 */
public class SketchDataInfo {
	private String dataId;
	private String sketchId;
	private String lineId;
	private String itemName;
	private String description;
	private String measureData;
	private String gradient;
	private String bmpUrl;

	public SketchDataInfo() {
	}

	/** Reads a row of select * from sketchDataInfoTable(2): column 0 is the row id. */
	public SketchDataInfo(Cursor cursor) {
		// Columns 1 to 8 follow the table's column order, so a change to that order shifts every
		// field here.
		dataId = cursor.getString(1);
		sketchId = cursor.getString(2);
		lineId = cursor.getString(3);
		itemName = cursor.getString(4);
		description = cursor.getString(5);
		measureData = cursor.getString(6);
		gradient = cursor.getString(7);
		bmpUrl = cursor.getString(8);
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public void setSketchId(String sketchId) {
		this.sketchId = sketchId;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMeasureData() {
		return measureData;
	}

	public void setMeasureData(String measureData) {
		this.measureData = measureData;
	}

	public String getGradient() {
		return gradient;
	}

	public void setGradient(String gradient) {
		this.gradient = gradient;
	}

	public String getBmpUrl() {
		return bmpUrl;
	}

	public void setBmpUrl(String bmpUrl) {
		this.bmpUrl = bmpUrl;
	}
}
