/*
 * Contract for a sketch pad drawing tool that is fed touch-down, touch-move and touch-up
 * coordinates, each with a second variant, and exposes start and end coordinates, a line text and
 * five Paint objects, each with a getter, a setter and a reset. Its Draw methods render onto a
 * Canvas that the caller passes in, and the finished-line method also takes the list of LineInfo
 * entries to draw.
 */
package com.Bralatro.iMeter.sketch3.interfaces;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.Bralatro.iMeter.sketch3.bean.LineInfo;

import java.util.ArrayList;

public interface ISketchPadTool {
	void touchMove2(float x, float y);

	void touchMove(float x, float y);

	void touchDown(float x, float y);

	/**
	 * Variant of touchUp that also receives the lists lineIndexes and arcIndexes, which the tool
	 * uses when the touch ends.
	 */
	void touchUp2(float x, float y, ArrayList<Integer> lineIndexes,
			ArrayList<Integer> arcIndexes);

	void touchUp(float x, float y);

	String getXY(float x, float y);

	float geteX();

	float geteY();

	float getsX();

	float getsY();

	void cleanAll();

	boolean hasDraw();

	String getLineText();

	public Paint getTextLinePaint();

	public Paint getM_penPaint();

	public Paint getPaintInCircle();

	public Paint getPaintStartOutCircle();

	public Paint getPaintEndOutCircle();

	public void setTextLinePaint(Paint textLinePaint);

	public void setM_penPaint(Paint m_penPaint);

	public void setPaintInCircle(Paint paintInCircle);

	public void setPaintStartOutCircle(Paint paintStartOutCircle);

	public void setPaintEndOutCircle(Paint paintEndOutCircle);

	public void resetTextLinePaint();

	public void resetM_penPaint();

	public void resetPaintInCircle();

	public void resetPaintStartOutCircle();

	public void resetPaintEndOutCircle();

	public void setLineText(String lineText);

	public void DrawOneLine(Canvas canvas);

	public void DrawMoveLine(Canvas canvas);

	/**
	 * The ResourceAsColor suppression silences Android lint's check on passing a color resource ID
	 * where a color value is expected.
	 */
	@SuppressLint("ResourceAsColor")
	public void DrawFinishLine(Canvas canvas,
			ArrayList<LineInfo> lineDrawVector);

	public void DrawLongPressLine(Canvas canvas, int position);

	public void DrawMoveResult(Canvas canvas, String text,
			float positionX, float positionY);

}
