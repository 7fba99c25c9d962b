/*
 * A plain holder for one arc's values, with no logic. Code that reads and writes the arc tables
 * fills it and reads it field by field. gradient and description can be set, but this class offers
 * no getter to read them back.
 */
package com.Bralatro.iMeter.sketch3.bean;

/**
 * One arc of a sketch: its chord (start, end), its oval (left, top, right, bottom), the chord's angle
 * and its sweep, as arcInfoTable(2) holds them. Values are kept as strings, as the tables hold them.
 */
public class ArcInfo {
	private String arcId;
	private String startX;
	private String startY;
	private String endX;
	private String endY;
	/**
	 * left, top, right and bottom are kept apart from the chord's start and end points.
	 */
	private String left;
	private String top;
	private String right;
	private String bottom;
	private String lineAngle;
	private String circleAngle;
	private String length;
	private String gradient;
	private String name;
	private String description;
	private String bmpUrl;

	public String getArcId() {
		return arcId;
	}

	public void setArcId(String arcId) {
		this.arcId = arcId;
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

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public String getBottom() {
		return bottom;
	}

	public void setBottom(String bottom) {
		this.bottom = bottom;
	}

	public String getLineAngle() {
		return lineAngle;
	}

	public void setLineAngle(String lineAngle) {
		this.lineAngle = lineAngle;
	}

	public String getCircleAngle() {
		return circleAngle;
	}

	public void setCircleAngle(String circleAngle) {
		this.circleAngle = circleAngle;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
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
