/*
 * A plain holder for one line's values, with no logic. The code that reads and writes the line
 * tables fills it and reads it field by field. description can be set, but this class offers no
 * getter to read it back.
 */
package com.Bralatro.iMeter.sketch3.bean;

/**
 * One straight line of a sketch, as lineInfoTable(2) and its sketchDataInfoTable(2) row hold it. Values are kept as strings, as the tables hold them.
 */
public class LineInfo {
	private String lineId;
	private String startX;
	private String startY;
	private String endX;
	private String endY;
	private String length;
	/**
	 * gradient and length are carried as the table strings and are not parsed here.
	 */
	private String gradient;
	private String name;
	private String description;
	private String bmpUrl;

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getStartX() {
		return startX;
	}

	public void setStartX(String startX) {
		this.startX = startX;
	}

	public String getStartY() {
		return startY;
	}

	public void setStartY(String startY) {
		this.startY = startY;
	}

	public String getEndX() {
		return endX;
	}

	public void setEndX(String endX) {
		this.endX = endX;
	}

	public String getEndY() {
		return endY;
	}

	public void setEndY(String endY) {
		this.endY = endY;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getGradient() {
		return gradient;
	}

	public void setGradient(String gradient) {
		this.gradient = gradient;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBmpUrl() {
		return bmpUrl;
	}

	public void setBmpUrl(String bmpUrl) {
		this.bmpUrl = bmpUrl;
	}
}
