/*
 * A plain holder for one note of a sketch, with an accessor pair per field and no logic.
 */
package com.Bralatro.iMeter.sketch3.bean;

/**
 * One note placed on a sketch, as sketchNoteTable(2) holds it. Values are kept as strings, as the tables hold them.
 */
public class NoteInfo {
	private String noteId;
	/**
	 * The sketch row the note belongs to, matched against SketchInfo's sketchId.
	 */
	private String sketchId;
	private String startX;
	private String startY;
	private String note;

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getSketchId() {
		return sketchId;
	}

	public void setSketchId(String sketchId) {
		this.sketchId = sketchId;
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

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
