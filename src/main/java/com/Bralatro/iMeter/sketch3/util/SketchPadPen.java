/*
 * Turns touch events into sketch geometry and draws it. touchDown, touchMove and touchUp build one
 * stroke in sX, sY, eX and eY and, on lift, append a LineInfo or ArcInfo plus a SketchDataInfo to
 * the pad's lists; touchMove2 and touchUp2 edit the shapes the pad holds for a long press and
 * write them to the database; DrawMoveResult stores a dropped reading. The pad owns every list,
 * the database and the flags read here, and all coordinates are kept as strings and parsed on each
 * use.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.Bralatro.iMeter.sketch3.R;
import com.Bralatro.iMeter.sketch3.SketchPadView;
import com.Bralatro.iMeter.sketch3.bean.ArcInfo;
import com.Bralatro.iMeter.sketch3.bean.LineInfo;
import com.Bralatro.iMeter.sketch3.bean.NoteInfo;
import com.Bralatro.iMeter.sketch3.bean.SketchDataInfo;
import com.Bralatro.iMeter.sketch3.interfaces.ISketchPadTool;

import java.util.ArrayList;

/**
 * The pen of the sketch pad. It follows the finger in canvas units, each point snapped to the
 * pad's grid, and when a stroke ends it puts the new line or arc with its data entry on the pad's
 * lists and sets the completion status the pad tests before storing them. It also moves the
 * shapes held by a long press, sets a reading dropped on a path as its length, and draws lines,
 * arcs, notes, their labels and photo icons.
 *
 * An arc runs from its start to its end point over ARC_SWEEP degrees and bulges to the left of the
 * direction start to end (upward for a stroke drawn left to right). It is kept as its chord, its
 * oval (left, top, right, bottom), the chord's angle (lineAngle) and its sweep (circleAngle), in
 * degrees clockwise on screen.
 */
public class SketchPadPen implements ISketchPadTool {
	/** The completion status that SketchPadView.drawLine and drawArc store a stroke on. */
	private static final String COMPLETED = "画完";
	/**
	 * Every new arc sweeps this angle, so its radius is chord / (2 sin 60°), about 0.577 of the
	 * chord, and its center lies half a radius from the chord on the side away from the bulge.
	 */
	private static final float ARC_SWEEP = 120f;
	/** Side of a photo icon and the distance of its center from the path, in canvas units. */
	private static final int ICON_SIZE = 36;
	private static final int ICON_OFFSET = 36;
	/**
	 * Label size; labels and notes also move their baseline down by a third of it so the text sits
	 * roughly centered on its point.
	 */
	private static final float TEXT_SIZE = 24f;

	/**
	 * Outer end-circle radius; the inner dots use half of it, and so does the stroke width.
	 */
	private int penSize;
	private int color;
	private SketchPadView pad;

	private float sX, sY, eX, eY;//当前笔画的起点和终点
	/**
	 * setCX and setCY must set these to the finger's grid point before the first touchMove2,
	 * because arcs move by the difference from them.
	 */
	private float cX, cY;//长按移动弧时手指的位置
	/**
	 * Label drawn with the stroke in progress; touchDown and cleanAll clear it.
	 */
	private String lineText = "";

	private Paint textLinePaint;
	private Paint m_penPaint;
	private Paint paintInCircle;
	private Paint paintStartOutCircle;
	private Paint paintEndOutCircle;
	/**
	 * A copy of the pen paint made in the constructor, so later resetM_penPaint calls do not
	 * change it.
	 */
	private Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//选中路径
	private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//路径图片图标

	public SketchPadPen(int penSize, int color, SketchPadView pad) {
		this.penSize = penSize;
		this.color = color;
		this.pad = pad;
		resetTextLinePaint();
		resetM_penPaint();
		resetPaintInCircle();
		resetPaintStartOutCircle();
		resetPaintEndOutCircle();
		// Runs after the resets because it copies m_penPaint's current settings.
		selectPaint.set(m_penPaint);
		selectPaint.setColor(Color.RED);
	}

	/** Snaps x to the nearest grid line. */
	public float getX(float x) {
		// Rounds half up to a whole number of grid cells: with a grid width w, 2.6w becomes 3w and
		// 2.4w becomes 2w.
		return Math.round(x / SketchPadView.SMALL_GRID_WIDTH) * (float) SketchPadView.SMALL_GRID_WIDTH;
	}

	public float getY(float y) {
		return Math.round(y / SketchPadView.SMALL_GRID_WIDTH) * (float) SketchPadView.SMALL_GRID_WIDTH;
	}

	public void setCX(float cX) {
		this.cX = cX;
	}

	public void setCY(float cY) {
		this.cY = cY;
	}

	@Override
	public String getXY(float x, float y) {
		// Both parts are snapped first, so touches that snap to the same grid point give the same
		// string.
		return getX(x) + "@" + getY(y);
	}

	@Override
	public void touchDown(float x, float y) {
		// Start and end coincide here, so hasDraw stays false until the snapped end moves off the
		// start point.
		sX = eX = getX(x);
		sY = eY = getY(y);
		lineText = "";
	}

	@Override
	public void touchMove(float x, float y) {
		eX = getX(x);
		eY = getY(y);
	}

	/**
	 * Ends a stroke of the line or arc pen. A stroke that ends where it began (a tap) adds nothing
	 * and leaves the pad's status at not completed.
	 */
	@Override
	public void touchUp(float x, float y) {
		// Applies the lift position first, so a lift that lands on a new grid point still counts.
		touchMove(x, y);
		if (!hasDraw()) {
			pad.setOneLineComplete(pad.getContext().getString(R.string.did_not_completed));
			return;
		}
		if (pad.getPaintSwitch() == SketchPadView.DRAW_ARC) {
			// The oval is computed once from the final chord and stored; touchMove2 later only
			// shifts it.
			RectF oval = getArcOval(sX, sY, eX, eY);
			ArcInfo arcInfo = new ArcInfo();
			arcInfo.setStartX(String.valueOf(sX));
			arcInfo.setStartY(String.valueOf(sY));
			arcInfo.setEndX(String.valueOf(eX));
			arcInfo.setEndY(String.valueOf(eY));
			arcInfo.setLeft(String.valueOf(oval.left));
			arcInfo.setTop(String.valueOf(oval.top));
			arcInfo.setRight(String.valueOf(oval.right));
			arcInfo.setBottom(String.valueOf(oval.bottom));
			arcInfo.setLineAngle(String.valueOf(GetLineAngle(sX, sY, eX, eY)));
			arcInfo.setCircleAngle(String.valueOf(ARC_SWEEP));
			// No length until DrawMoveResult drops a reading on the path.
			arcInfo.setLength("");
			pad.getArcList().add(arcInfo);
		} else {
			LineInfo lineInfo = new LineInfo();
			lineInfo.setStartX(String.valueOf(sX));
			lineInfo.setStartY(String.valueOf(sY));
			lineInfo.setEndX(String.valueOf(eX));
			lineInfo.setEndY(String.valueOf(eY));
			lineInfo.setLength("");
			pad.getLineList().add(lineInfo);
		}
		// Every completed stroke gets one data entry, so the data list grows in step with the line
		// and arc lists together.
		pad.getDataList().add(new SketchDataInfo());
		// Set only after the shape and its data entry are on the lists.
		pad.setOneLineComplete(COMPLETED);
		Trace.i("stroke complete " + sX + "," + sY + " -> " + eX + "," + eY);
	}

	/**
	 * Moves what a long press holds: the held end of each held line goes to the finger, each held
	 * arc moves by the finger's step since the last call.
	 */
	@Override
	public void touchMove2(float x, float y) {
		eX = getX(x);
		eY = getY(y);
		// Held lines keep their start while their end follows the finger, so each line stretches
		// like a rubber band.
		for (LineInfo lineInfo : pad.getMoveLine()) {
			lineInfo.setEndX(String.valueOf(eX));
			lineInfo.setEndY(String.valueOf(eY));
		}
		// Example: cX at 100 and the finger snapped to 120 shift every held arc 20 to the right;
		// cX then becomes 120, so the next call moves only by the next step.
		float dx = eX - cX;
		float dy = eY - cY;
		for (ArcInfo arcInfo : pad.getMoveArc()) {
			// All eight values shift by the same step, so the oval stays fitted to the chord and
			// lineAngle and circleAngle stay valid unchanged.
			arcInfo.setStartX(String.valueOf(Float.parseFloat(arcInfo.getStartX()) + dx));
			arcInfo.setStartY(String.valueOf(Float.parseFloat(arcInfo.getStartY()) + dy));
			arcInfo.setEndX(String.valueOf(Float.parseFloat(arcInfo.getEndX()) + dx));
			arcInfo.setEndY(String.valueOf(Float.parseFloat(arcInfo.getEndY()) + dy));
			arcInfo.setLeft(String.valueOf(Float.parseFloat(arcInfo.getLeft()) + dx));
			arcInfo.setTop(String.valueOf(Float.parseFloat(arcInfo.getTop()) + dy));
			arcInfo.setRight(String.valueOf(Float.parseFloat(arcInfo.getRight()) + dx));
			arcInfo.setBottom(String.valueOf(Float.parseFloat(arcInfo.getBottom()) + dy));
		}
		cX = eX;
		cY = eY;
	}

	/**
	 * Ends a long-press move: the lines at the indexes lineIndexes and the arcs at arcIndexes of
	 * the pad's lists take their last place, in their tables and with their photo icons.
	 */
	@Override
	public void touchUp2(float x, float y, ArrayList<Integer> lineIndexes, ArrayList<Integer> arcIndexes) {
		touchMove2(x, y);
		// Photo sketches use the tables without a suffix and other sketches the tables ending in
		// 2; DrawMoveResult picks the same way.
		String lineTable = pad.getIsBmpSketch() ? "lineInfoTable" : "lineInfoTable2";
		String arcTable = pad.getIsBmpSketch() ? "arcInfoTable" : "arcInfoTable2";
		// Indexes refer to positions in the pad's current lists, so those lists must keep their
		// order between the long press and the lift.
		for (int index : lineIndexes) {
			LineInfo l = pad.getLineList().get(index);
			pad.getDb().execSQL("update " + lineTable + " set start_x=?,start_y=?,end_x=?,end_y=? where line_id=?",
					new Object[]{l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(), l.getLineId()});
			// The icon area is recomputed from the new ends and swapped in for this line's entry.
			replaceIconRect(getPathImageRect(Float.parseFloat(l.getStartX()), Float.parseFloat(l.getStartY()),
					Float.parseFloat(l.getEndX()), Float.parseFloat(l.getEndY()), l.getLineId(), l.getBmpUrl()));
		}
		for (int index : arcIndexes) {
			ArcInfo a = pad.getArcList().get(index);
			pad.getDb().execSQL("update " + arcTable + " set start_x=?,start_y=?,end_x=?,end_y=?,left=?,top=?,right=?,bottom=? where arc_id=?",
					new Object[]{a.getStartX(), a.getStartY(), a.getEndX(), a.getEndY(), a.getLeft(), a.getTop(),
							a.getRight(), a.getBottom(), a.getArcId()});
			replaceIconRect(getArcImageRect(a));
		}
	}

	/**
	 * Replaces every entry whose path id matches; when none matches the list is left as it was, so
	 * no icon is ever added here.
	 */
	private void replaceIconRect(RectImage rectImage) {
		ArrayList<RectImage> iconRectList = pad.getIconRectList();
		for (int i = 0; i < iconRectList.size(); i++) {
			if (iconRectList.get(i).getPathId().equals(rectImage.getPathId())) {
				iconRectList.set(i, rectImage);
			}
		}
	}

	@Override
	public float geteX() {
		return eX;
	}

	@Override
	public float geteY() {
		return eY;
	}

	@Override
	public float getsX() {
		return sX;
	}

	@Override
	public float getsY() {
		return sY;
	}

	@Override
	public void cleanAll() {
		sX = sY = eX = eY = 0;
		lineText = "";
	}

	@Override
	public boolean hasDraw() {
		// Exact float comparison works because both points come from the same grid rounding.
		return sX != eX || sY != eY;
	}

	@Override
	public String getLineText() {
		return lineText;
	}

	@Override
	public void setLineText(String lineText) {
		this.lineText = lineText;
	}

	@Override
	public Paint getTextLinePaint() {
		return textLinePaint;
	}

	@Override
	public Paint getM_penPaint() {
		return m_penPaint;
	}

	@Override
	public Paint getPaintInCircle() {
		return paintInCircle;
	}

	@Override
	public Paint getPaintStartOutCircle() {
		return paintStartOutCircle;
	}

	@Override
	public Paint getPaintEndOutCircle() {
		return paintEndOutCircle;
	}

	@Override
	public void setTextLinePaint(Paint textLinePaint) {
		this.textLinePaint = textLinePaint;
	}

	@Override
	public void setM_penPaint(Paint m_penPaint) {
		this.m_penPaint = m_penPaint;
	}

	@Override
	public void setPaintInCircle(Paint paintInCircle) {
		this.paintInCircle = paintInCircle;
	}

	@Override
	public void setPaintStartOutCircle(Paint paintStartOutCircle) {
		this.paintStartOutCircle = paintStartOutCircle;
	}

	@Override
	public void setPaintEndOutCircle(Paint paintEndOutCircle) {
		this.paintEndOutCircle = paintEndOutCircle;
	}

	@Override
	public void resetTextLinePaint() {
		// Each reset builds a new Paint, so a Paint fetched earlier through a getter keeps its old
		// settings.
		textLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textLinePaint.setColor(Color.BLUE);
		textLinePaint.setTextSize(TEXT_SIZE);
		textLinePaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void resetM_penPaint() {
		m_penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_penPaint.setColor(color);
		m_penPaint.setStyle(Paint.Style.STROKE);
		// Half the pen size, while the end circles use the full size as their radius.
		m_penPaint.setStrokeWidth(penSize / 2f);
		m_penPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void resetPaintInCircle() {
		paintInCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintInCircle.setColor(color);
		paintInCircle.setStyle(Paint.Style.FILL);
	}

	@Override
	public void resetPaintStartOutCircle() {
		paintStartOutCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStartOutCircle.setColor(Color.GREEN);
		paintStartOutCircle.setStyle(Paint.Style.STROKE);
		paintStartOutCircle.setStrokeWidth(2);
	}

	@Override
	public void resetPaintEndOutCircle() {
		paintEndOutCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintEndOutCircle.setColor(Color.RED);
		paintEndOutCircle.setStyle(Paint.Style.STROKE);
		paintEndOutCircle.setStrokeWidth(2);
	}

	/** The angle of the direction (sX, sY) to (eX, eY) in degrees, clockwise on screen. */
	public float GetLineAngle(float sX, float sY, float eX, float eY) {
		// Screen y grows downward, so angles run clockwise: (0,0) to (10,0) gives 0, to (0,10)
		// gives 90, to (-10,0) gives 180 and to (0,-10) gives -90.
		return (float) Math.toDegrees(Math.atan2(eY - sY, eX - sX));
	}

	/** Where drawArc starts an arc with this chord angle and sweep. */
	private float getStartAngle(float lineAngle, float circleAngle) {
		// The sweep is centered on lineAngle - 90, the bulge direction. Example: a chord drawn
		// left to right has lineAngle 0, so with a sweep of 120 the arc starts at -150 and ends at
		// -30, its middle at -90, straight up.
		return lineAngle - 90 - circleAngle / 2;
	}

	/** The oval (a circle) of the arc over the chord (x1, y1) to (x2, y2). */
	private RectF getArcOval(float x1, float y1, float x2, float y2) {
		double half = Math.toRadians(ARC_SWEEP / 2);
		// Chord over twice the sine of half the sweep: a chord of 120 gives a radius of about
		// 69.3.
		double radius = Math.hypot(x2 - x1, y2 - y1) / (2 * Math.sin(half));
		double bulge = Math.toRadians(GetLineAngle(x1, y1, x2, y2) - 90);
		double toCenter = radius * Math.cos(half);
		// The center lies toCenter (half the radius for a 120 sweep) opposite the bulge. Example:
		// chord (0,0) to (120,0) gives center (60, 34.6) and oval (-9.3, -34.6, 129.3, 103.9), so
		// the arc's top is 34.6 above the chord.
		float cx = (float) ((x1 + x2) / 2 - toCenter * Math.cos(bulge));
		float cy = (float) ((y1 + y2) / 2 - toCenter * Math.sin(bulge));
		return new RectF((float) (cx - radius), (float) (cy - radius), (float) (cx + radius), (float) (cy + radius));
	}

	private RectF getArcOval(ArcInfo arcInfo) {
		return new RectF(Float.parseFloat(arcInfo.getLeft()), Float.parseFloat(arcInfo.getTop()),
				Float.parseFloat(arcInfo.getRight()), Float.parseFloat(arcInfo.getBottom()));
	}

	/** The middle point of the arc on this oval. */
	public Point getArcCenter(RectF rect, float lineAngle, float circleAngle) {
		// The middle angle reduces to lineAngle - 90, the bulge direction, and the oval's half
		// width serves as radius; continuing the example, the point is (60, -35) after rounding.
		double middle = Math.toRadians(getStartAngle(lineAngle, circleAngle) + circleAngle / 2);
		float radius = rect.width() / 2;
		return new Point(Math.round(rect.centerX() + radius * (float) Math.cos(middle)),
				Math.round(rect.centerY() + radius * (float) Math.sin(middle)));
	}

	/**
	 * The tangent through (x, y) in the direction angle, halfLength to each side. The canvas is not
	 * drawn on.
	 */
	public GraphicsUtils.LineFloat GetQieLine(Canvas canvas, float x, float y, float halfLength, float angle) {
		// Example: (60, -35) with half length 60 and angle 0 gives (0, -35) to (120, -35).
		float dx = halfLength * (float) Math.cos(Math.toRadians(angle));
		float dy = halfLength * (float) Math.sin(Math.toRadians(angle));
		return new GraphicsUtils.LineFloat(x - dx, y - dy, x + dx, y + dy);
	}

	/** True when (x, y) lies within GraphicsUtils.TOUCH_DISTANCE of the arc. */
	public boolean isTouchArc(ArcInfo arcInfo, float x, float y) {
		RectF oval = getArcOval(arcInfo);
		double distance = Math.hypot(x - oval.centerX(), y - oval.centerY());
		// First the ring test: the touch must be within TOUCH_DISTANCE of the circle, inside or
		// outside it.
		if (Math.abs(distance - oval.width() / 2) > GraphicsUtils.TOUCH_DISTANCE) {
			return false;
		}
		float circleAngle = Float.parseFloat(arcInfo.getCircleAngle());
		double angle = Math.toDegrees(Math.atan2(y - oval.centerY(), x - oval.centerX()))
				- getStartAngle(Float.parseFloat(arcInfo.getLineAngle()), circleAngle);
		// Java's % keeps the dividend's sign, so the second +360 folds -30 into 330 and the result
		// is in [0, 360). Example: with start -150 and sweep 120, a touch straight above the
		// center gives 60 and hits, one straight below gives 240 and misses.
		angle = (angle % 360 + 360) % 360;
		return angle <= circleAngle;
	}

	/**
	 * The photo icon of the path (sX, sY) to (eX, eY): a square at the middle, on the right of the
	 * direction start to end (below a line drawn left to right, inside an arc).
	 */
	public RectImage getPathImageRect(float sX, float sY, float eX, float eY, String pathId, String bmpUrl) {
		double angle = Math.toRadians(GetLineAngle(sX, sY, eX, eY));
		// (-sin, cos) is the travel direction turned 90° clockwise on screen. Example: (0,0) to
		// (120,0) gives center (60, 36) and rect (42, 18, 78, 54).
		int cx = Math.round((sX + eX) / 2 - ICON_OFFSET * (float) Math.sin(angle));
		int cy = Math.round((sY + eY) / 2 + ICON_OFFSET * (float) Math.cos(angle));
		Rect rect = new Rect(cx - ICON_SIZE / 2, cy - ICON_SIZE / 2, cx + ICON_SIZE / 2, cy + ICON_SIZE / 2);
		return new RectImage(rect, pathId, bmpUrl);
	}

	/** The icon of an arc, as SketchPadView.addOneIconRectFromArcInfo places it. */
	private RectImage getArcImageRect(ArcInfo arcInfo) {
		float sX = Float.parseFloat(arcInfo.getStartX());
		float sY = Float.parseFloat(arcInfo.getStartY());
		float eX = Float.parseFloat(arcInfo.getEndX());
		float eY = Float.parseFloat(arcInfo.getEndY());
		float angle = GetLineAngle(sX, sY, eX, eY);
		Point middle = getArcCenter(getArcOval(arcInfo), Float.parseFloat(arcInfo.getLineAngle()),
				Float.parseFloat(arcInfo.getCircleAngle()));
		// A chord-length segment tangent at the arc's middle and parallel to the chord, whose
		// right side faces into the arc; for the arc of the example the icon is centered at (60,
		// 1).
		GraphicsUtils.LineFloat line = GetQieLine(null, middle.x, middle.y, (float) Math.hypot(sX - eX, sY - eY) / 2, angle);
		return getPathImageRect(line.x1, line.y1, line.x2, line.y2, arcInfo.getArcId(), arcInfo.getBmpUrl());
	}

	private void drawEnds(Canvas canvas, float x1, float y1, float x2, float y2) {
		// A green outer ring marks the start and a red one the end; both get a filled dot in the
		// pen color.
		canvas.drawCircle(x1, y1, penSize, paintStartOutCircle);
		canvas.drawCircle(x2, y2, penSize, paintEndOutCircle);
		canvas.drawCircle(x1, y1, penSize / 2f, paintInCircle);
		canvas.drawCircle(x2, y2, penSize / 2f, paintInCircle);
	}

	/** Writes text beside the point (x, y), on the side the angle points to, clear of the path. */
	private void drawLabel(Canvas canvas, String text, float x, float y, double angle) {
		if (text.equals("")) {
			return;
		}
		// Clearance is half the text height plus half the text width scaled by |cos|, plus 4, so
		// wide text placed sideways still clears the path. Example: text 40 wide gets 16 when the
		// angle points straight up and 36 when it points right.
		float away = TEXT_SIZE / 2 + Math.abs((float) Math.cos(angle)) * textLinePaint.measureText(text) / 2 + 4;
		float lx = x + away * (float) Math.cos(angle);
		float ly = y + away * (float) Math.sin(angle);
		canvas.drawText(text, lx, ly + TEXT_SIZE / 3, textLinePaint);
	}

	/** The name and the length of a path, as the eye button shows or hides them. */
	private String getLabel(String name, String length) {
		// With the eye flag off every label is hidden, lengths included.
		if (!pad.getEyeFlag()) {
			return "";
		}
		String label = name == null ? "" : name;
		// Example: name "A" and length "3.25" give "A 3.25"; a null name with that length gives "
		// 3.25".
		if (length != null && !length.equals("")) {
			label = label + " " + length;
		}
		return label;
	}

	/** A small camera: a dark square with a white lens. */
	private void drawIcon(Canvas canvas, RectImage rectImage) {
		Rect rect = rectImage.getRect();
		if (rect.isEmpty()) {
			return;
		}
		// The color is set before each shape because one Paint draws both the square and the lens.
		iconPaint.setColor(Color.rgb(0, 0, 128));
		canvas.drawRect(rect, iconPaint);
		iconPaint.setColor(Color.WHITE);
		canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 4f, iconPaint);
	}

	private void drawLineInfo(Canvas canvas, LineInfo lineInfo, boolean selected) {
		float x1 = Float.parseFloat(lineInfo.getStartX());
		float y1 = Float.parseFloat(lineInfo.getStartY());
		float x2 = Float.parseFloat(lineInfo.getEndX());
		float y2 = Float.parseFloat(lineInfo.getEndY());
		canvas.drawLine(x1, y1, x2, y2, selected ? selectPaint : m_penPaint);
		drawEnds(canvas, x1, y1, x2, y2);
		// Label direction lineAngle - 90 is the left of travel, the side opposite the photo icon.
		drawLabel(canvas, getLabel(lineInfo.getName(), lineInfo.getLength()), (x1 + x2) / 2, (y1 + y2) / 2,
				Math.toRadians(GetLineAngle(x1, y1, x2, y2) - 90));
		drawIcon(canvas, getPathImageRect(x1, y1, x2, y2, lineInfo.getLineId(), lineInfo.getBmpUrl()));
	}

	private void drawArcInfo(Canvas canvas, ArcInfo arcInfo, boolean selected) {
		RectF oval = getArcOval(arcInfo);
		float lineAngle = Float.parseFloat(arcInfo.getLineAngle());
		float circleAngle = Float.parseFloat(arcInfo.getCircleAngle());
		canvas.drawArc(oval, getStartAngle(lineAngle, circleAngle), circleAngle, false, selected ? selectPaint : m_penPaint);
		drawEnds(canvas, Float.parseFloat(arcInfo.getStartX()), Float.parseFloat(arcInfo.getStartY()),
				Float.parseFloat(arcInfo.getEndX()), Float.parseFloat(arcInfo.getEndY()));
		Point middle = getArcCenter(oval, lineAngle, circleAngle);
		// Placed beyond the arc's middle point, on the bulge side.
		drawLabel(canvas, getLabel(arcInfo.getName(), arcInfo.getLength()), middle.x, middle.y,
				Math.toRadians(lineAngle - 90));
		drawIcon(canvas, getArcImageRect(arcInfo));
	}

	/** The stroke of the line pen, while the finger is down and when it lifts. */
	@Override
	public void DrawOneLine(Canvas canvas) {
		if (!hasDraw()) {
			return;
		}
		canvas.drawLine(sX, sY, eX, eY, m_penPaint);
		drawEnds(canvas, sX, sY, eX, eY);
		drawLabel(canvas, lineText, (sX + eX) / 2, (sY + eY) / 2, Math.toRadians(GetLineAngle(sX, sY, eX, eY) - 90));
	}

	/** The stroke of the round pen. */
	public void DrawOneArc(Canvas canvas) {
		if (!hasDraw()) {
			return;
		}
		float lineAngle = GetLineAngle(sX, sY, eX, eY);
		// The oval is recomputed each frame from the current points, the same way touchUp stores
		// it.
		canvas.drawArc(getArcOval(sX, sY, eX, eY), getStartAngle(lineAngle, ARC_SWEEP), ARC_SWEEP, false, m_penPaint);
		drawEnds(canvas, sX, sY, eX, eY);
	}

	/** The lines held by a long press. */
	@Override
	public void DrawMoveLine(Canvas canvas) {
		DrawFinishLine(canvas, pad.getMoveLine());
	}

	/** The arcs held by a long press. */
	public void DrawMoveArc(Canvas canvas) {
		// Position -1 matches no index, so no held arc is drawn in the selection color.
		DrawFinishArc(canvas, -1, pad.getMoveArc());
	}

	@Override
	public void DrawFinishLine(Canvas canvas, ArrayList<LineInfo> lineDrawVector) {
		for (LineInfo lineInfo : lineDrawVector) {
			drawLineInfo(canvas, lineInfo, false);
		}
	}

	/** Draws the arcs of the list, the one at position (if any) in the selection color. */
	public void DrawFinishArc(Canvas canvas, int position, ArrayList<ArcInfo> arcDrawVector) {
		for (int i = 0; i < arcDrawVector.size(); i++) {
			drawArcInfo(canvas, arcDrawVector.get(i), i == position);
		}
	}

	/** Draws all the pad's lines, the one at position (if any) in the selection color. */
	@Override
	public void DrawLongPressLine(Canvas canvas, int position) {
		ArrayList<LineInfo> lineList = pad.getLineList();
		for (int i = 0; i < lineList.size(); i++) {
			drawLineInfo(canvas, lineList.get(i), i == position);
		}
	}

	public void DrawLongPressArc(Canvas canvas, int position) {
		DrawFinishArc(canvas, position, pad.getArcList());
	}

	/** Each note of the pad: a dot at its point and its text beside it. */
	public void DrawFinishNote(Canvas canvas) {
		for (NoteInfo noteInfo : pad.getNoteList()) {
			float x = Float.parseFloat(noteInfo.getStartX());
			float y = Float.parseFloat(noteInfo.getStartY());
			canvas.drawCircle(x, y, penSize / 2f, paintInCircle);
			// Notes need left alignment, and CENTER is restored afterwards because drawLabel and
			// DrawMoveResult rely on it.
			textLinePaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(noteInfo.getNote(), x + penSize, y + TEXT_SIZE / 3, textLinePaint);
			textLinePaint.setTextAlign(Paint.Align.CENTER);
		}
	}

	/**
	 * A reading dragged from the measure box. While the finger is down it is drawn at (positionX,
	 * positionY); once it is dropped (the pad is touched up) on a line or an arc it becomes that
	 * path's length, in the lists, in the data table and in the line or arc table.
	 */
	@Override
	public void DrawMoveResult(Canvas canvas, String text, float positionX, float positionY) {
		if (text.equals("")) {
			return;
		}
		// While the finger is down the reading only follows it and nothing is stored.
		if (!pad.is_TouchUp()) {
			canvas.drawText(text, positionX, positionY, textLinePaint);
			return;
		}
		String suffix = pad.getIsBmpSketch() ? "" : "2";
		String pathId = null;
		String pathSql = null;
		// Lines are tested before arcs and the first hit wins, so a drop where a line and an arc
		// meet sets only the line.
		for (LineInfo lineInfo : pad.getLineList()) {
			if (GraphicsUtils.testIntersect(Float.parseFloat(lineInfo.getStartX()), Float.parseFloat(lineInfo.getStartY()),
					Float.parseFloat(lineInfo.getEndX()), Float.parseFloat(lineInfo.getEndY()), positionX, positionY)) {
				lineInfo.setLength(text);
				pathId = lineInfo.getLineId();
				pathSql = "update lineInfoTable" + suffix + " set length=? where line_id=?";
				break;
			}
		}
		if (pathId == null) {
			for (ArcInfo arcInfo : pad.getArcList()) {
				if (isTouchArc(arcInfo, positionX, positionY)) {
					arcInfo.setLength(text);
					pathId = arcInfo.getArcId();
					pathSql = "update arcInfoTable" + suffix + " set length=? where arc_id=?";
					break;
				}
			}
		}
		if (pathId == null) {
			Trace.i("reading dropped on no path");
			return;
		}
		// Data entries are matched by line id for arcs as well as lines.
		for (SketchDataInfo dataInfo : pad.getDataList()) {
			if (pathId.equals(dataInfo.getLineId())) {
				dataInfo.setMeasureData(text);
			}
		}
		// The data table and the path's own table get the same value, so the lists and both tables
		// hold the same reading.
		pad.getDb().execSQL("update sketchDataInfoTable" + suffix + " set measure_data=? where line_id=?", new Object[]{text, pathId});
		pad.getDb().execSQL(pathSql, new Object[]{text, pathId});
		pad.redo();
	}
}
