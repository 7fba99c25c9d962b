/*
 * Custom Android view for a measuring sketch. It paints either a grid or a background photo, then
 * a foreground bitmap of finished lines, arcs and notes, then live previews while a finger is
 * down, and finally a magnifier in a top corner. Touches are routed by paintSwitch: the drawing
 * handlers feed SketchPadPen and, once a path is complete, store it in SQLite and repaint;
 * otherwise movePath runs a GestureDetector for tap selection, double-tap editing and long-press
 * dragging, and pans or pinch-zooms. All paths live in shared in-memory lists that mirror the
 * line, arc, data and note tables, and isBmpSketch picks between two table sets. The database,
 * sketch id and host activity must be set before the first draw, because that draw loads the
 * sketch's rows.
 */
package com.Bralatro.iMeter.sketch3;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.Bralatro.iMeter.sketch3.bean.ArcInfo;
import com.Bralatro.iMeter.sketch3.bean.LineInfo;
import com.Bralatro.iMeter.sketch3.bean.NoteInfo;
import com.Bralatro.iMeter.sketch3.bean.SketchDataInfo;
import com.Bralatro.iMeter.sketch3.bean.SketchInfo;
import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.interfaces.IUndoCommand;
import com.Bralatro.iMeter.sketch3.util.BitmapUtil;
import com.Bralatro.iMeter.sketch3.util.GraphicsUtils;
import com.Bralatro.iMeter.sketch3.util.MeasureData;
import com.Bralatro.iMeter.sketch3.util.RectImage;
import com.Bralatro.iMeter.sketch3.util.SketchPadPen;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.io.File;
import java.util.ArrayList;

/**
 * Paths and notes are stored in canvas units, and a view pixel relates to them as viewX = (canvasX
 * + transformX) * mScale. Every touch handler below applies the inverse, (x - transformX * mScale)
 * / mScale, before passing a point to the pen.
 */
@SuppressLint("DrawAllocation")
public class SketchPadView extends View implements IUndoCommand, View.OnDragListener {
    /**
     * Values for paintSwitch. onTouchEvent sends DRAW_LINE, DRAW_ARC and DRAW_TEXT events to
     * drawLine, drawArc and drawNote. Any other value, including DRAW_NONE, goes to movePath for
     * selection, dragging, panning and zooming.
     */
    public static final int DRAW_NONE = 0;
    public static final int DRAW_LINE = 1;
    public static final int DRAW_ARC = 2;
    public static final int DRAW_TEXT = 3;

    public static final int STROKE_NONE = 0;
    public static final int STROKE_PEN = 1;
    public static final int STROKE_ERASER = 2;

    //放大镜的放大倍数和半径
    public static final float FACTOR = 2.0F;
    /**
     * The magnifier in draw is clipped to about 2 * RADIUS, 240 pixels, inset 5 pixels from a top
     * corner. It shows zoomBitmap scaled by FACTOR.
     */
    public static final float RADIUS = 120.0F;

    /**
     * Both counts are replaced in onSizeChanged. draw uses them only for the grid shown when
     * backGroundType is 0.
     */
    public int gridWidthNum = 35;//水平方向小格子的数量
    public int gridHeightNum = 40;//垂直方向小格子的数量
    /**
     * Side of one grid square in canvas units. mImageWidth and mImageHeight are the grid counts
     * times this value, and they bound panning and size getHoldImage.
     */
    public static final int SMALL_GRID_WIDTH = 30;
    public static final int GRID_START_X = 0;
    public static final int GRID_START_Y = 0;

    /**
     * Passed as the stack size when initialize builds SketchPadUndoStack.
     */
    public static final int UNDO_SIZE = 20000;

    /**
     * Touch phase flags written by every touch handler. draw shows live previews only while
     * m_isTouchUp is false, and shows the magnifier only while m_isTouchMove is also true.
     */
    private boolean m_isTouchUp = false;
    private boolean m_isTouchMove = false;
    private boolean m_isSetForeBmp = false;

    private int m_bkColor = Color.WHITE;
    private int m_strokeColor = Color.BLACK;
    /**
     * Pen width and colour given to the SketchPadPen made in initialize and to each pen made by
     * reDraw. setStrokeColor therefore affects only pens created after the call.
     */
    private int m_penSize = 10;

    /**
     * Size of the foreground bitmap. onSizeChanged sets these to the view size, and
     * createStrokeBitmap allocates at whatever they hold.
     */
    private int m_canvasWidth = 100;
    private int m_canvasHeight = 100;

    private Paint m_bitmapPaint = null;
    /**
     * m_foreBitmap holds the finished paths and is bound to m_canvas, so drawing on m_canvas
     * paints into it. Each createStrokeBitmap call swaps in a blank bitmap and recycles this one.
     */
    private Bitmap m_foreBitmap = null;
    private SketchPadUndoStack m_undoStack = null;
    private Bitmap m_bkBitmap = null;
    private Canvas m_canvas = null;//该canvas保存所有前景图片
    private SketchPadPen mPadPen = null;
    private Paint paintRect;//画方块

    /**
     * Set by onLongPress when at least one line endpoint or arc midpoint was grabbed. While it is
     * true, movePath drags the grabbed paths instead of panning, and the final ACTION_UP commits
     * the move and clears the flag.
     */
    private boolean gesture = false;

    //外部控制绘图 0：nothing;   1：Line;  2：Arc;  3：Text;
    private int paintSwitch = DRAW_NONE;

    /**
     * Last pointer position seen by movePath. ACTION_DOWN seeds it and moveBackground advances it
     * after each pan step, so each move pans by the delta since the previous event.
     */
    private float  cntX;
    private float  cntY;
    /**
     * Where the selected measurement text is drawn while measureMove is true. The setters below
     * store it in canvas units.
     */
    private float  measureX;
    private float  measureY;
    //双指之间的距离
    private float mDistantBeteewFingers;
    //缩放后画布可平移的边界
    private float mScaleOffsetX;
    /**
     * Both offsets are zero or negative: -(mScale - 1) times the grid image size. transformX and
     * transformY are kept between offset / mScale and 0.
     */
    private float mScaleOffsetY;
    //网格图片的长宽
    private float mImageWidth;
    /**
     * Set in onSizeChanged from the grid counts; used for the pan limits and the size of
     * getHoldImage.
     */
    private float mImageHeight;

    private float pointX = 0;
    private float pointY = 0;

    /**
     * A value of 0 means the sketch has not been loaded. The first draw call that sees 0 runs
     * firstDraw and sets -1. The magnifier is suppressed while the value is 0, and setting it back
     * to 0 through setDrawTimes makes the next draw reload from the database.
     */
    private int drawTimes = 0;

    /**
     * Holds literals such as Paint Line, Edit Delete Line, Edit Delete Arc, Move Line or Arc, and
     * back. getSelectPathId and SketchPadUndoStack.delete compare it with == against the same
     * literals, so a match needs the literal itself, not an equal string built at run time.
     */
    private String operateStatusString = "";//操作的状态

    private Boolean eyeFlag = true;

    /**
     * In-memory mirrors of the current sketch's rows, filled by getLastKetchInfo. The getters hand
     * the lists out by reference, so callers share the very objects this view edits.
     */
    private ArrayList<NoteInfo> noteList = new ArrayList<NoteInfo>();
    private ArrayList<LineInfo> lineList = new ArrayList<LineInfo>();
    /**
     * Scratch state for one long-press drag. onLongPress sorts paths into grabbed entries
     * (indexes, pressed point text, grabbed objects) and untouched ones. movePath clears all of
     * them on ACTION_UP.
     */
    private ArrayList<LineInfo> otherLineList = new ArrayList<LineInfo>();
    private ArrayList<LineInfo> moveLineList = new ArrayList<LineInfo>();
    /**
     * One RectImage per line and arc, keyed by path id. onSingleTapUp hit-tests these rectangles
     * as well as the paths themselves.
     */
    private ArrayList<RectImage> iconRectList = new ArrayList<RectImage>();
    private ArrayList<String> movePointList = new ArrayList<String>();
    private ArrayList<Integer> moveLineListIndex = new ArrayList<Integer>();
    private ArrayList<ArcInfo> arcList = new ArrayList<ArcInfo>();
    private ArrayList<ArcInfo> otherArcList = new ArrayList<ArcInfo>();
    private ArrayList<ArcInfo> moveArcList = new ArrayList<ArcInfo>();
    /**
     * Path and note ids in the order they were added; undo pops from the end. After a load the
     * list holds all lines, then all arcs, then all notes, regardless of the order in which they
     * were drawn.
     */
    private ArrayList<String> recList = new ArrayList<String>();
    private ArrayList<Integer> moveArcListIndex = new ArrayList<Integer>();

    /**
     * One SketchDataInfo per path, linked through its line id field, which holds either a Line id
     * or an Arc id.
     */
    private ArrayList<SketchDataInfo> dataList = new ArrayList<SketchDataInfo>();

    private MeasureData measure_text = null;//显示的测量结果
    private boolean measureMove = false;//测量结果移动状态（移动测量结果的时候为true）

    /**
     * Host screen that receives mode switches, note creation and tap callbacks. It must be set
     * before a path is completed or tapped.
     */
    private MeasureActivity measureActivity;
    private float transformX;//画布X坐标平移量
    private float transformY;//画布Y坐标平移量
    /**
     * With 0, draw shows the grid and stretches any background bitmap over the view bounds. With
     * 1, it skips the grid and draws the background at its own size at the origin.
     * getLastKetchInfo chooses 1 only when the sketch's image file loads.
     */
    private int backGroundType = 0;
    /**
     * Positional inserts for line and arc rows. The last value, length, is always passed empty by
     * addOneLine and addOneArc. The 2-suffixed forms target the second table set, used when
     * isBmpSketch is false.
     */
    private String insert_line_data = "insert into lineInfoTable (line_id,sketch_id,start_x,start_y,end_x,end_y,length) values (?,?,?,?,?,?,?)";
    private String insert_arc_data = "insert into arcInfoTable (arc_id,sketch_id,start_x,start_y,end_x,end_y,left,top,right,bottom,line_angle,circle_angle,length) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private String insert_line_data2 = "insert into lineInfoTable2 (line_id,sketch_id,start_x,start_y,end_x,end_y,length) values (?,?,?,?,?,?,?)";
    private String insert_arc_data2 = "insert into arcInfoTable2 (arc_id,sketch_id,start_x,start_y,end_x,end_y,left,top,right,bottom,line_angle,circle_angle,length) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Chooses between the plain and the 2-suffixed table sets in every query, insert and delete
     * here. Only the plain set's sketch row is read for a background image path.
     */
    private boolean isBmpSketch = true;
    /**
     * Line and arc rows are inserted through dbOpenHelp. Id lookups, data-row inserts, deletes and
     * loading use db directly, so both must be set, with db open, before the first draw.
     */
    private DBOpenHelper dbOpenHelp;
    private SQLiteDatabase db;
    private ArrayList<SketchInfo> sketchList = new ArrayList<SketchInfo>();
    /**
     * Bound as an argument in every load query and written into every new line, arc and data row.
     */
    private String sketchId;
    /**
     * Background image path read from the sketch row. It keeps its previous value when no sketch
     * row matches or when isBmpSketch is false.
     */
    private String bmpUrl = "";
    private Matrix zoomMatrix = new Matrix();//放大显示的矩阵
    private Bitmap zoomBitmap;//放大的快照
    /**
     * Taken from the raw view coordinates on every touch, without conversion to canvas units,
     * because draw paints the magnifier after the canvas scale and translate have been restored.
     */
    private float  zoomCurrX, zoomCurrY;//手指的坐标位置
    /**
     * Kept between 1 and about 2.5 by zoonIn and zoonOut, in steps of 0.1.
     */
    private float mScale = 1;//画布缩放比例
    /**
     * Starts as the did_not_completed resource string. drawLine and drawArc store the new path
     * only after the host has set this, through setOneLineComplete, to the completion literal they
     * compare against.
     */
    private String oneLineComplete;

    public float getMeasureX() {
        return measureX;
    }

    /**
     * Converts a view x to canvas units as x / mScale - transformX. With x 300, mScale 1.5 and
     * transformX -40 it stores 240, the canvas point that draw's scale and translate put back
     * under x.
     */
    public void setMeasureX(float measureX) {
        this.measureX = (measureX - transformX * mScale) / mScale;
    }

    public float getMeasureY() {
        return measureY;
    }

    /**
     * Same conversion on the y axis, using transformY.
     */
    public void setMeasureY(float measureY) {
        this.measureY = (measureY - transformY * mScale) / mScale;
    }

    private RectF dst = new RectF();//画图片的矩形坐标
    private Rect rst = new Rect();//源图片的矩形坐标

    public ArrayList<SketchDataInfo> getDataList() {
        return dataList;
    }

    public void setDataList(ArrayList<SketchDataInfo> dataList) {
        this.dataList = dataList;
    }

    public ArrayList<SketchInfo> getSketchList() {
        return sketchList;
    }

    public void setSketchList(ArrayList<SketchInfo> sketchList) {
        this.sketchList = sketchList;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Index of the tapped path. It points into lineList or arcList depending on the operate
     * status, into iconRectList after an icon tap, and is -1 after a tap on empty space.
     */
    private int selectPathIndex;

    public int getSelectPathIndex() {
        return selectPathIndex;
    }

    public void setSelectPathIndex(int selectLineIndex) {
        this.selectPathIndex = selectLineIndex;
    }

    public MeasureActivity getMeasureActivity() {
        return measureActivity;
    }

    public void setMeasureActivity(MeasureActivity measureActivity) {
        this.measureActivity = measureActivity;
    }

    public boolean is_TouchUp() {
        return m_isTouchUp;
    }

    public void set_TouchUp(boolean m_isTouchUp) {
        this.m_isTouchUp = m_isTouchUp;
    }

    public boolean is_TouchMove() {
        return m_isTouchMove;
    }

    public void set_TouchMove(boolean m_isTouchMove) {
        this.m_isTouchMove = m_isTouchMove;
    }

    public boolean isMeasureMove() {
        return measureMove;
    }

    public void setMeasureMove(boolean measureMove) {
        this.measureMove = measureMove;
    }

    public String getOperateStatus() {
        return operateStatusString;
    }

    public void setOperateStatus(String operateStatusString) {
        this.operateStatusString = operateStatusString;
    }

    public void setEyeFlag(Boolean b) {
        eyeFlag = b;
    }

    public Boolean getEyeFlag() {
        return eyeFlag;
    }

    public void setPaintSwitch(int paintSwitch) {
        this.paintSwitch = paintSwitch;
    }

    public int getPaintSwitch() {
        return paintSwitch;
    }

    public void setOneLineComplete(String status) {
        oneLineComplete = status;
    }

    public SketchPadPen getM_curTool() {
        return mPadPen;
    }

    public String getSketchId() {
        return sketchId;
    }

    public void setSketchId(String sketchId) {
        this.sketchId = sketchId;
    }

    public boolean getIsBmpSketch() {
        return isBmpSketch;
    }

    public void setIsBmpSketch(boolean isBmpSketch) {
        this.isBmpSketch = isBmpSketch;
    }

    /**
     * Looks up lineList when the status is the Edit Delete Line literal and arcList otherwise, at
     * selectPathIndex. If the index is -1 after an empty tap, the get throws
     * IndexOutOfBoundsException.
     */
    public String getSelectPathId() {
        String pathId = "";
        if ((getOperateStatus() == "Edit Delete Line")) {
            pathId = lineList.get(getSelectPathIndex()).getLineId();
        } else {
            pathId = arcList.get(getSelectPathIndex()).getArcId();
        }
        return pathId;
    }

    public void setDbOpenHelp(DBOpenHelper dbOpenHelp) {
        this.dbOpenHelp = dbOpenHelp;
    }

    public void setBackGroundType(int backGroundType) {
        this.backGroundType = backGroundType;
    }

    public int getBackGroundType() {
        return backGroundType;
    }

    public ArrayList<LineInfo> getMoveLine() {
        return moveLineList;
    }

    public ArrayList<ArcInfo> getMoveArc() {
        return moveArcList;
    }

    public Canvas getM_canvas() {
        return m_canvas;
    }

    public void setMeasure_text(MeasureData measure_text) {
        this.measure_text = measure_text;
    }

    public ArrayList<NoteInfo>  getNoteList() {
        return noteList;
    }

    public ArrayList<LineInfo>  getLineList() {
        return lineList;
    }

    public ArrayList<ArcInfo>  getArcList() {
        return arcList;
    }

    public ArrayList<String>  getRecList() {
        return recList;
    }

    public ArrayList<ArcInfo> getMoveArcList() {
        return moveArcList;
    }

    public ArrayList<RectImage>  getIconRectList() {
        return iconRectList;
    }

    /**
     * Parses the stored endpoint strings and asks mPadPen for the icon rectangle of that segment,
     * tagged with the line id and image path. A non-numeric coordinate makes parseFloat throw
     * NumberFormatException.
     */
    public void addOneIconRectFromLineInfo(LineInfo lineInfo) {
        float sX = Float.parseFloat(lineInfo.getStartX());
        float sY = Float.parseFloat(lineInfo.getStartY());
        float eX = Float.parseFloat(lineInfo.getEndX());
        float eY = Float.parseFloat(lineInfo.getEndY());
        String bmp_url = lineInfo.getBmpUrl();
        String pathId = lineInfo.getLineId();
        RectImage rectImage = mPadPen.getPathImageRect(sX, sY, eX, eY, pathId, bmp_url);
        iconRectList.add(rectImage);
    }

    /**
     * An arc's icon is placed from a segment at the arc's midpoint. The angle and Length come from
     * the chord between start and end, and getArcCenter finds the midpoint from the bounding rect
     * and the two stored angles. A chord from (0,0) to (300,400) has Length 500, so 250 is passed
     * on.
     */
    public void addOneIconRectFromArcInfo(ArcInfo arcInfo) {
        RectF rect = new RectF();
        rect.left = Float.parseFloat(arcInfo.getLeft());
        rect.top = Float.parseFloat(arcInfo.getTop());
        rect.right = Float.parseFloat(arcInfo.getRight());
        rect.bottom = Float.parseFloat(arcInfo.getBottom());
        Float sX = Float.parseFloat(arcInfo.getStartX());
        Float sY = Float.parseFloat(arcInfo.getStartY());
        Float eX = Float.parseFloat(arcInfo.getEndX());
        Float eY = Float.parseFloat(arcInfo.getEndY());
        float angle = mPadPen.GetLineAngle(sX, sY, eX, eY);
        float Length = (float) Math.hypot(sX - eX, sY - eY);
        float lineAngle = Float.parseFloat(arcInfo.getLineAngle());
        float circleAngle = Float.parseFloat(arcInfo.getCircleAngle());
        Point arcPoint = mPadPen.getArcCenter(rect, lineAngle, circleAngle);
        //取弧中点处的切线
        GraphicsUtils.LineFloat line = mPadPen.GetQieLine(m_canvas, arcPoint.x, arcPoint.y, Length / 2, angle);
        String bmp_url = arcInfo.getBmpUrl();
        String pathId = arcInfo.getArcId();
        RectImage rectImage = mPadPen.getPathImageRect(line.x1, line.y1, line.x2, line.y2, pathId, bmp_url);
        iconRectList.add(rectImage);
    }

    /**
     * Removes only the first rectangle with the path id. Breaking right after remove stops the
     * loop from reading past the shortened list.
     */
    private void deleteOneIconRect(String pathId) {
        int Length = iconRectList.size();
        for (int i = 0; i < Length; i++) {
            RectImage rectImage = iconRectList.get(i);
            if (rectImage.getPathId().equals(pathId)) {
                iconRectList.remove(i);
                break;
            }
        }
    }

    /**
     * Changes only the image path of the first rectangle with the id and leaves its bounds alone.
     * An unknown id changes nothing.
     */
    public void updateOneIconRect(String pathId, String bmp_url) {
        int Length = iconRectList.size();
        for (int i = 0; i < Length; i++) {
            RectImage rectImage = iconRectList.get(i);
            if (rectImage.getPathId().equals(pathId)) {
                iconRectList.get(i).setBmpUrl(bmp_url);
                break;
            }
        }
    }

    /**
     * Appends rectangles for every line and then every arc without clearing first, so calling it
     * twice duplicates entries. getLastKetchInfo clears iconRectList before calling it.
     */
    public void generalIconRectList() {
        for (int i = 0; i < lineList.size(); i++) {
            LineInfo lineInfo = lineList.get(i);
            addOneIconRectFromLineInfo(lineInfo);
        }
        for (int i = 0; i < arcList.size(); i++) {
            ArcInfo arcInfo = arcList.get(i);
            addOneIconRectFromArcInfo(arcInfo);
        }
    }

    public void setDrawTimes(int Times) {
        drawTimes = Times;
    }

    public int getDrawTimes() {
        return drawTimes;
    }

    public float getPointX() {
        return pointX;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public void setBkColor(int m_bkColor) {
        if (this.m_bkColor != m_bkColor) {
            invalidate();
            this.m_bkColor = m_bkColor;
        }
    }

    //重设笔迹图片
    public void setCanvasForeBitmap() {
        // The new bitmap starts empty, so callers redraw whatever should remain on it.
        createStrokeBitmap(m_canvasWidth, m_canvasHeight);
    }

    /**
     * The view takes ownership of the bitmap and recycles the one it replaces, so callers must not
     * draw the old bitmap afterwards. Passing the current bitmap again returns early, which keeps
     * it from being recycled while still in use. Passing null clears the background.
     */
    public void setBkBitmap(Bitmap bmp) {
        if (m_bkBitmap == bmp)
            return;

        destroyDrawingCache();
        if (m_bkBitmap != null)
            m_bkBitmap.recycle();

        m_bkBitmap = bmp;

        invalidate();
    }

    public Bitmap getBkBitmap() {
        return m_bkBitmap;
    }

    /**
     * Records the size, allocates a blank ARGB_4444 bitmap, recycles the previous foreground and
     * binds m_canvas to the new one. Everything drawn into m_canvas before this call is discarded,
     * so the lists must be painted again.
     */
    protected void createStrokeBitmap(int w, int h) {
        m_canvasWidth = w;
        m_canvasHeight = h;
        Bitmap bitmap = Bitmap.createBitmap(m_canvasWidth, m_canvasHeight, Bitmap.Config.ARGB_4444);

        if (null != bitmap) {
            Trace.i("create stroke bitmap success!!!");
            if (m_foreBitmap != null) m_foreBitmap.recycle();
            m_foreBitmap = bitmap;
            m_canvas.setBitmap(m_foreBitmap);
        }
    }

    public void setStrokeColor(int color) {
        this.m_strokeColor = color;
    }

    //得到手绘图snapshot
    public Bitmap getCanvasSnapshot() {
        // Takes the view's drawing cache as the source for the magnifier image. The touch handlers
        // call destroyDrawingCache right after, so the next snapshot is built from the next frame
        // rather than from a stale cache.
        SketchPadView.this.setDrawingCacheEnabled(true);
        Bitmap bmp = SketchPadView.this.getDrawingCache(true);
        if(null==bmp){
            Trace.i("getCanvasSnapshot getDrawingCache == null");
        }
        return BitmapUtil.duplicateBitmap2(bmp);
    }

    @Override
    public void onDeleteFromRedoStack() {

    }

    @Override
    public void onDeleteFromUndoStack() {
    }

    /**
     * Does not replay removed paths. It repaints the foreground from the current lists, which is
     * why drawLine, drawArc and firstDraw call it after changing them.
     */
    @Override
    public void redo() {
        Trace.i("redo!!!!!");
        if (m_undoStack != null) {
            m_undoStack.redo();
        }
    }

    /**
     * Drops the drawing cache first, so a later snapshot is not taken from the frame before the
     * removal.
     */
    @Override
    public void undo() {
        if (m_undoStack != null) {
            destroyDrawingCache();
            m_undoStack.undo();
        }
    }

    @Override
    public boolean canUndo() {
        return m_undoStack != null ? m_undoStack.canUndo() : false;
    }

    /**
     * Reports true whenever lineList is non-empty, since redo only repaints.
     */
    @Override
    public boolean canRedo() {
        return m_undoStack != null ? m_undoStack.canRedo() : false;
    }

    /**
     * Replaces the foreground with a blank bitmap and leaves the lists untouched.
     */
    public void create() {
        if (m_undoStack != null)
            m_undoStack.createNewSketchView();
    }

    /**
     * Removes the path at selectLineIndex from lineList or arcList, chosen by the operate status,
     * and repaints. Nothing happens when recList is empty.
     */
    public void delete(int selectLineIndex) {
        if (m_undoStack != null) {
            destroyDrawingCache();
            m_undoStack.delete(selectLineIndex);
        }
    }

    /**
     * Rebuilds the foreground only for a positive size that differs from the current one. After
     * onSizeChanged has recorded the view size, calling this with that same size does nothing.
     */
    protected void setCanvasSize(int w, int h) {
        if (w > 0 &&
                h > 0 &&
                (m_canvasWidth != w ||
                        m_canvasHeight != h)) {
            m_canvasWidth = w;
            m_canvasHeight = h;
            createStrokeBitmap(m_canvasWidth, m_canvasHeight);
        }
    }

    /**
     * 计算缩放后画布可平移的边界
     *
     * @param deltaScale 相对原始比例的缩放增量
     */
    private void caleScaleOffset(float deltaScale) {
        // A deltaScale of 0.5 with a 2160-wide grid image gives mScaleOffsetX -1080. At mScale 1.5
        // the pan limit is then -1080 / 1.5 = -720 canvas units.
        mScaleOffsetX = -deltaScale * mImageWidth;
        mScaleOffsetY = -deltaScale * mImageHeight;
    }

    /**
     * Adds 0.1 to the scale until mScale reaches at least 2.5. The pan limits are recomputed but
     * the current transform is not clamped, because a larger scale only widens the allowed range.
     */
    public void zoonIn() {
        if (mScale >= 2.5f) return;
        mScale = mScale + 0.1f;
        caleScaleOffset(mScale - 1);
        invalidate();
    }

    /**
     * Zooming out narrows the pan range, so transformX and transformY are pulled up to the new
     * limit. Once mScale is back near 1 both limits are about 0, and the canvas returns to the
     * origin.
     */
    public void zoonOut() {
        if (mScale <= 1) return;
        mScale = mScale - 0.1f;
        caleScaleOffset(mScale - 1);
        if (transformX <= (mScaleOffsetX / mScale)) {
            transformX = (mScaleOffsetX / mScale);
        }
        if (transformY <= (mScaleOffsetY / mScale)) {
            transformY = (mScaleOffsetY / mScale);
        }
        invalidate();
    }

    /**
     * Completes the newest line, which must already be the last entry of lineList, with its data
     * record last in dataList. Each id is one more than its table's max(id), or 1 for an empty
     * table, and is then prefixed and zero-padded, so max id 41 gives Line000042. The method then
     * inserts the line and data rows, names the line, and adds its icon rectangle and undo entry.
     */
    private void addOneLine() {
        LineInfo lineInfo = lineList.get(lineList.size() - 1);
        SketchDataInfo dataInfo = dataList.get(dataList.size() - 1);
        String startX = lineInfo.getStartX();
        String startY = lineInfo.getStartY();
        String endX = lineInfo.getEndX();
        String endY = lineInfo.getEndY();
        String getSeqSql = "";
        String getDataSeqSql = "";
        String getLineIdSql = "";
        String getDataIdSql = "";
        if (isBmpSketch) {
            getSeqSql = "select max(id) from lineInfoTable";
            getLineIdSql = "select id from lineInfoTable";
            getDataSeqSql = "select max(id) from sketchDataInfoTable";
            getDataIdSql = "select id from sketchDataInfoTable";
        } else {
            getSeqSql = "select max(id) from lineInfoTable2";
            getLineIdSql = "select id from lineInfoTable2";
            getDataSeqSql = "select max(id) from sketchDataInfoTable2";
            getDataIdSql = "select id from sketchDataInfoTable2";
        }
        // cursor2 and cursor4 only tell whether their table has any rows. An empty table takes id
        // 1 without reading max(id).
        Cursor cursor = db.rawQuery(getSeqSql, null);
        Cursor cursor2 = db.rawQuery(getLineIdSql, null);
        Cursor cursor3 = db.rawQuery(getDataSeqSql, null);
        Cursor cursor4 = db.rawQuery(getDataIdSql, null);
        String id = "";
        String datId = "";
        if (cursor != null) {
            if (cursor2.getCount() != 0) {
                while (cursor.moveToNext()) {
                    Integer lineSeq = cursor.getInt(0);
                    lineSeq++;
                    id = lineSeq.toString();
                }
            } else {
                id = "1";
            }
        }
        if (cursor3 != null) {
            if (cursor4.getCount() != 0) {
                while (cursor3.moveToNext()) {
                    Integer lineSeq = cursor3.getInt(0);
                    lineSeq++;
                    datId = lineSeq.toString();
                }
            } else {
                datId = "1";
            }
        }

        cursor.close();
        cursor2.close();
        cursor3.close();
        cursor4.close();
        id = formatCode("Line", id);
        datId = formatCode("Data", datId);
        lineInfo.setLineId(id);
        dataInfo.setDataId(datId);
        dataInfo.setLineId(id);
        dataInfo.setSketchId(sketchId);
        if (isBmpSketch) {
            dbOpenHelp.execSQL(insert_line_data, new String[]{id, sketchId, startX, startY, endX, endY, ""});
        } else {
            dbOpenHelp.execSQL(insert_line_data2, new String[]{id, sketchId, startX, startY, endX, endY, ""});
        }
        ContentValues values = new ContentValues();
        values.put("data_id", datId);
        values.put("line_id", id);
        values.put("sketch_id", sketchId);
        // The name is the line resource text followed by the current count, so the third line in
        // the list gets the suffix 3.
        String name = getContext().getString(R.string.line) + lineList.size();
        values.put("item_name", name);
        lineInfo.setName(name);
        lineList.set(lineList.size() - 1, lineInfo);
        // The icon and the recList entry are added only after the id is set, because both are
        // keyed by it and undo reads the prefix of the recList entry to choose a list.
        addOneIconRectFromLineInfo(lineInfo);
        recList.add(lineInfo.getLineId());

        dataInfo.setItemName(name);
        dataList.set(dataList.size() - 1, dataInfo);
        if (isBmpSketch) {
            db.insert("sketchDataInfoTable", null, values);
        } else {
            db.insert("sketchDataInfoTable2", null, values);
        }
    }

    /**
     * Mirrors addOneLine for arcs. Ids come from the arc table's max(id) plus one with the Arc
     * prefix, the row also carries the bounding rect and both angles, and the data row stores the
     * arc id in its line_id column.
     */
    private void addOneArc() {
        ArcInfo arcInfo = arcList.get(arcList.size() - 1);
        SketchDataInfo dataInfo = dataList.get(dataList.size() - 1);
        String startX = arcInfo.getStartX();
        String startY = arcInfo.getStartY();
        String endX = arcInfo.getEndX();
        String endY = arcInfo.getEndY();
        String left = arcInfo.getLeft();
        String top = arcInfo.getTop();
        String right = arcInfo.getRight();
        String bottom = arcInfo.getBottom();
        String lineAngle = arcInfo.getLineAngle();
        String circleAngle = arcInfo.getCircleAngle();

        String getSeqSql = "";
        String getDataSeqSql = "";
        String getLineIdSql = "";
        String getDataIdSql = "";
        if (isBmpSketch) {
            getSeqSql = "select max(id) from arcInfoTable";
            getLineIdSql = "select id from arcInfoTable";
            getDataSeqSql = "select max(id) from sketchDataInfoTable";
            getDataIdSql = "select id from sketchDataInfoTable";
        } else {
            getSeqSql = "select max(id) from arcInfoTable2";
            getLineIdSql = "select id from arcInfoTable2";
            getDataSeqSql = "select max(id) from sketchDataInfoTable2";
            getDataIdSql = "select id from sketchDataInfoTable2";
        }
        Cursor cursor = db.rawQuery(getSeqSql, null);
        Cursor cursor2 = db.rawQuery(getLineIdSql, null);
        Cursor cursor3 = db.rawQuery(getDataSeqSql, null);
        Cursor cursor4 = db.rawQuery(getDataIdSql, null);
        String id = "";
        String datId = "";
        if (cursor != null) {
            if (cursor2.getCount() != 0) {
                while (cursor.moveToNext()) {
                    Integer lineSeq = cursor.getInt(0);
                    lineSeq++;
                    id = lineSeq.toString();
                }
            } else {
                id = "1";
            }
        }
        if (cursor3 != null) {
            if (cursor4.getCount() != 0) {
                while (cursor3.moveToNext()) {
                    Integer lineSeq = cursor3.getInt(0);
                    lineSeq++;
                    datId = lineSeq.toString();
                }
            } else {
                datId = "1";
            }
        }
        cursor.close();
        cursor2.close();
        cursor3.close();
        cursor4.close();
        id = formatCode("Arc", id);
        datId = formatCode("Data", datId);
        arcInfo.setArcId(id);
        dataInfo.setDataId(datId);
        dataInfo.setLineId(id);
        dataInfo.setSketchId(sketchId);
        if (isBmpSketch) {
            dbOpenHelp.execSQL(insert_arc_data, new String[]{id, sketchId, startX, startY, endX, endY, left, top, right, bottom, lineAngle, circleAngle, ""});
        } else {
            dbOpenHelp.execSQL(insert_arc_data2, new String[]{id, sketchId, startX, startY, endX, endY, left, top, right, bottom, lineAngle, circleAngle, ""});
        }
        String name = getContext().getString(R.string.arc) + arcList.size();
        arcInfo.setName(name);
        arcList.set(arcList.size() - 1, arcInfo);
        addOneIconRectFromArcInfo(arcInfo);

        recList.add(arcInfo.getArcId());

        ContentValues values = new ContentValues();
        values.put("data_id", datId);
        values.put("line_id", id);
        values.put("sketch_id", sketchId);
        values.put("item_name", name);

        dataInfo.setItemName(name);
        dataList.set(dataList.size() - 1, dataInfo);
        if (isBmpSketch) {
            db.insert("sketchDataInfoTable", null, values);
        } else {
            db.insert("sketchDataInfoTable2", null, values);
        }
    }

    /**
     * An index at or past the end selects the last line, which is how undo removes the newest line
     * by passing lineList.size(). The line row and its data row are deleted by id, and the icon
     * rectangle is removed. lineList must not be empty, or get(-1) throws.
     */
    private void deleteOndLine(int index) {
        LineInfo lineInfo = new LineInfo();
        if (index >= lineList.size()) {
            lineInfo = lineList.get(lineList.size() - 1);
        } else {
            lineInfo = lineList.get(index);
        }
        String lineId = lineInfo.getLineId();
        String[] whereArgs = new String[]{String.valueOf(lineId)};
        if (isBmpSketch) {
            db.delete("lineInfoTable", "line_id=?", whereArgs);
            db.delete("sketchDataInfoTable", "line_id=?", whereArgs);
        } else {
            db.delete("lineInfoTable2", "line_id=?", whereArgs);
            db.delete("sketchDataInfoTable2", "line_id=?", whereArgs);
        }
        // Only the first data entry with the id is removed, together with any image file its path
        // names.
        for (int i = 0; i < dataList.size(); i++) {
            SketchDataInfo dataInfo = dataList.get(i);
            if (lineInfo.getLineId().equals(dataInfo.getLineId())) {
                String bmpUrl = dataList.get(i).getBmpUrl();
                if (bmpUrl != null && !bmpUrl.equals("")) {
                    File file = new File(bmpUrl);
                    file.delete();
                }
                dataList.remove(i);
                break;
            }
        }
        deleteOneIconRect(lineInfo.getLineId());
        if (index >= lineList.size()) {
            lineList.remove(lineList.size() - 1);
        } else {
            lineList.remove(index);
        }
    }

    /**
     * Same steps as deleteOndLine, applied to arcs. The data table is still matched on line_id,
     * which holds the arc id.
     */
    private void deleteOndArc(int index) {
        Trace.i("deleteOndArc");
        ArcInfo arcInfo = new ArcInfo();
        if (index >= arcList.size()) {
            arcInfo = arcList.get(arcList.size() - 1);
        } else {
            arcInfo = arcList.get(index);
        }
        String arcId = arcInfo.getArcId();
        String[] whereArgs = new String[]{String.valueOf(arcId)};
        if (isBmpSketch) {
            db.delete("arcInfoTable", "arc_id=?", whereArgs);
            db.delete("sketchDataInfoTable", "line_id=?", whereArgs);
        } else {
            db.delete("arcInfoTable2", "arc_id=?", whereArgs);
            db.delete("sketchDataInfoTable2", "line_id=?", whereArgs);
        }
        for (int i = 0; i < dataList.size(); i++) {
            SketchDataInfo dataInfo = dataList.get(i);
            if (arcInfo.getArcId().equals(dataInfo.getLineId())) {
                String bmpUrl = dataList.get(i).getBmpUrl();
                if (bmpUrl != null && !bmpUrl.equals("")) {
                    File file = new File(bmpUrl);
                    file.delete();
                }
                dataList.remove(i);
                break;
            }
        }
        deleteOneIconRect(arcInfo.getArcId());
        if (index >= arcList.size()) {
            arcList.remove(arcList.size() - 1);
        } else {
            arcList.remove(index);
        }
    }

    /**
     * A note has only a note row, so unlike lines and arcs no data entry, image file or icon
     * rectangle is touched.
     */
    private void deleteOndNote(int index) {
        Trace.i("deleteOndNote");
        NoteInfo noteInfo = new NoteInfo();
        if (index >= noteList.size()) {
            noteInfo = noteList.get(noteList.size() - 1);
        } else {
            noteInfo = noteList.get(index);
        }
        String note_id = noteInfo.getNoteId();
        String[] whereArgs = new String[]{String.valueOf(note_id)};
        if (isBmpSketch) {
            db.delete("sketchNoteTable", "note_id=?", whereArgs);
        } else {
            db.delete("sketchNoteTable2", "note_id=?", whereArgs);
        }
        if (index >= noteList.size()) {
            noteList.remove(noteList.size() - 1);
        } else {
            noteList.remove(index);
        }
    }

    /**
     * Removes the first recList entry equal to the id. An id that is not in the list leaves it
     * unchanged.
     */
    private void deleteOneRec(String lineId) {
        int Length = recList.size();
        for (int i = 0; i < Length; i++) {
            String id = recList.get(i);
            if (id.equals(lineId)) {
                recList.remove(i);
                break;
            }
        }
    }

    /**
     * Reloads the sketch named by sketchId. It clears every path list, reads and applies the
     * background image path, then rebuilds lines, arcs, data records and notes from their tables
     * and regenerates the icon rectangles. Column indexes depend on the table layouts: line rows
     * contribute 8 columns before the joined gradient, description, item_name and bmp_url, and arc
     * rows contribute 14.
     */
    private void getLastKetchInfo() {
        String lineStr = "";
        String arcStr = "";
        String sketchStr = "";
        String dataStr = "";
        String noteStr = "";

        if (isBmpSketch) {
            lineStr = "select a.*,b.gradient,b.description,b.item_name,b.bmp_url from lineInfoTable a,sketchDataInfoTable b where a.line_id=b.line_id";
            arcStr = "select a.*,b.gradient,b.description,b.item_name,b.bmp_url from arcInfoTable a,sketchDataInfoTable b where a.arc_id=b.line_id";
            sketchStr = "select * from sketchInfoTable where sketch_id=?";
            dataStr = "select * from sketchDataInfoTable ";
            noteStr = "select * from sketchNoteTable where sketch_id=?";
        } else {
            lineStr = "select a.*,b.gradient,b.description,b.item_name,b.bmp_url from lineInfoTable2 a,sketchDataInfoTable2 b where a.line_id=b.line_id";
            arcStr = "select a.*,b.gradient,b.description,b.item_name,b.bmp_url from arcInfoTable2 a,sketchDataInfoTable2 b where a.arc_id=b.line_id";
            sketchStr = "select * from sketchInfoTable2 where sketch_id=?";
            dataStr = "select * from sketchDataInfoTable2 ";
            noteStr = "select * from sketchNoteTable2 where sketch_id=?";
        }

        noteList.clear();
        lineList.clear();
        arcList.clear();
        dataList.clear();
        iconRectList.clear();
        recList.clear();

        //草图编号以参数绑定的方式传入查询
        String[] sketchIdArgs = new String[]{String.valueOf(sketchId)};
        // Paths and data are always filtered by this sketch, whether or not its sketch row exists.
        lineStr = lineStr + " and a.sketch_id=?";
        arcStr = arcStr + " and a.sketch_id=?";
        dataStr = dataStr + " where sketch_id=?";
        Cursor cursor2 = db.rawQuery(sketchStr, sketchIdArgs);
        // Only column 3 is read, and only for the plain table set. If several rows match, the last
        // one wins.
        while (cursor2.moveToNext()) {
            if (isBmpSketch) {
                this.bmpUrl = cursor2.getString(3);
            }
        }
        // A missing path, or an image that fails to load, falls back to the grid with no
        // background bitmap.
        if (!"".equals(this.bmpUrl) && null != this.bmpUrl) {
            Trace.i("bmpUrl==========" + this.bmpUrl);
            Bitmap bmp_bkBitmap = BitmapUtil.loadBitmapFromSDCard(bmpUrl);
            if (bmp_bkBitmap != null) {
                this.setBackGroundType(1);
                this.setBkBitmap(bmp_bkBitmap);
            } else {
                this.setBackGroundType(0);
                this.setBkBitmap(null);
            }
        } else {
            this.setBackGroundType(0);
            this.setBkBitmap(null);
        }
        cursor2.close();

        // Line rows: index 1 is the line id, 3 to 6 the endpoints and 7 the length; the joined
        // columns start at 8, with item_name at 10 and bmp_url at 11. Each id is also pushed onto
        // recList.
        Cursor cursor = db.rawQuery(lineStr, sketchIdArgs);
        while (cursor.moveToNext()) {
            String lineId = cursor.getString(1);
            String startX = cursor.getString(3);
            String startY = cursor.getString(4);
            String endX = cursor.getString(5);
            String endY = cursor.getString(6);
            String length = cursor.getString(7);
            String gradient = cursor.getString(8);
            String name = cursor.getString(10);
            String bmpUrl = cursor.getString(11);
            LineInfo lineInfo = new LineInfo();
            lineInfo.setLineId(lineId);
            lineInfo.setStartX(startX);
            lineInfo.setStartY(startY);
            lineInfo.setEndX(endX);
            lineInfo.setEndY(endY);
            lineInfo.setLength(length);
            lineInfo.setGradient(gradient);
            lineInfo.setName(name);
            lineInfo.setBmpUrl(bmpUrl);
            lineList.add(lineInfo);
            recList.add(lineId);
        }
        cursor.close();

        // Arc rows: 7 to 10 are the bounding rect, 11 and 12 the line and circle angles, and 13
        // the length; the joined item_name and bmp_url sit at 16 and 17.
        cursor = db.rawQuery(arcStr, sketchIdArgs);
        while (cursor.moveToNext()) {
            String lineId = cursor.getString(1);
            String startX = cursor.getString(3);
            String startY = cursor.getString(4);
            String endX = cursor.getString(5);
            String endY = cursor.getString(6);
            String left = cursor.getString(7);
            String top = cursor.getString(8);
            String right = cursor.getString(9);
            String bottom = cursor.getString(10);
            String lineAngle = cursor.getString(11);
            String circleAngle = cursor.getString(12);
            String length = cursor.getString(13);
            String gradient = cursor.getString(14);
            String name = cursor.getString(16);
            String bmpUrl = cursor.getString(17);
            ArcInfo arcInfo = new ArcInfo();
            arcInfo.setArcId(lineId);
            arcInfo.setStartX(startX);
            arcInfo.setStartY(startY);
            arcInfo.setEndX(endX);
            arcInfo.setEndY(endY);
            arcInfo.setLeft(left);
            arcInfo.setTop(top);
            arcInfo.setRight(right);
            arcInfo.setBottom(bottom);
            arcInfo.setLineAngle(lineAngle);
            arcInfo.setCircleAngle(circleAngle);
            arcInfo.setLength(length);
            arcInfo.setGradient(gradient);
            arcInfo.setName(name);
            arcInfo.setBmpUrl(bmpUrl);
            arcList.add(arcInfo);
            recList.add(lineId);
        }
        cursor.close();

        // Data rows are read by position, from data_id at 1 through bmp_url at 8.
        Cursor cursor3 = db.rawQuery(dataStr, sketchIdArgs);
        while (cursor3.moveToNext()) {
            String dataId = cursor3.getString(1);
            String sketchId = cursor3.getString(2);
            String lineId = cursor3.getString(3);
            String itemName = cursor3.getString(4);
            String description = cursor3.getString(5);
            String measureData = cursor3.getString(6);
            String gradient = cursor3.getString(7);
            String bmpUrl = cursor3.getString(8);
            SketchDataInfo dataInfo = new SketchDataInfo();
            dataInfo.setDataId(dataId);
            dataInfo.setSketchId(sketchId);
            dataInfo.setLineId(lineId);
            dataInfo.setItemName(itemName);
            dataInfo.setDescription(description);
            dataInfo.setMeasureData(measureData);
            dataInfo.setGradient(gradient);
            dataInfo.setBmpUrl(bmpUrl);
            dataList.add(dataInfo);
        }
        cursor3.close();

        // Note ids go onto recList after all path ids, so an undo right after a reload removes
        // notes first.
        Cursor cursor4 = db.rawQuery(noteStr, sketchIdArgs);
        while (cursor4.moveToNext()) {
            NoteInfo noteInfo = new NoteInfo();
            String note_id = cursor4.getString(1);
            String sketch_id = cursor4.getString(2);
            String StartX = cursor4.getString(3);
            String StartY = cursor4.getString(4);
            String note = cursor4.getString(5);
            noteInfo.setNoteId(note_id);
            noteInfo.setSketchId(sketch_id);
            noteInfo.setStartX(StartX);
            noteInfo.setStartY(StartY);
            noteInfo.setNote(note);
            noteList.add(noteInfo);
            recList.add(note_id);
        }
        cursor4.close();//关闭游标
        // Icons are built last, from the freshly loaded lists, because the list was cleared above.
        generalIconRectList();
    }

    /**
     * Inner class that works directly on the outer view's lists rather than on stored pens. undo
     * removes the path named by the newest recList entry, delete removes a selected path, and
     * reDraw repaints the foreground from the lists.
     */
    public class SketchPadUndoStack {
        private int m_stackSize = 0;
        private SketchPadView m_sketchPad = null;
        private ArrayList<SketchPadPen> m_undoStack = new ArrayList<SketchPadPen>();
        private ArrayList<SketchPadPen> m_redoStack = new ArrayList<SketchPadPen>();
        private ArrayList<SketchPadPen> m_removedStack = new ArrayList<SketchPadPen>();

        public SketchPadUndoStack(SketchPadView sketchPad, int stackSize) {
            m_sketchPad = sketchPad;
            m_stackSize = stackSize;
        }

        /**
         * The list is chosen by whether the last recList id contains Line, Arc or Note, and the
         * last element of that list is removed by passing its size. The recList entry is then
         * popped even if no prefix matched.
         */
        public void undo() {
            if (canUndo() && m_sketchPad != null) {
                if (recList.get(recList.size() - 1).contains("Line")) {
                    deleteOndLine(lineList.size());
                } else if (recList.get(recList.size() - 1).contains("Arc")) {
                    deleteOndArc(arcList.size());
                } else if (recList.get(recList.size() - 1).contains("Note")) {
                    deleteOndNote(noteList.size());
                }
                recList.remove(recList.size() - 1);
                reDraw();
            }
        }

        /**
         * pathId stays empty when the status matches neither delete literal; deleteOneRec then
         * finds nothing, and only a repaint happens.
         */
        public void delete(int selectLineIndex) {
            if (canUndo() && m_sketchPad != null) {
                String pathId = "";
                if ((getOperateStatus() == "Edit Delete Line")) {
                    pathId = lineList.get(selectLineIndex).getLineId();
                    deleteOndLine(selectLineIndex);
                } else if ((getOperateStatus() == "Edit Delete Arc")) {
                    pathId = arcList.get(selectLineIndex).getArcId();
                    deleteOndArc(selectLineIndex);
                }
                deleteOneRec(pathId);
                reDraw();
            }
        }

        /**
         * Repaints first, then drops the drawing cache so the next snapshot is built again.
         */
        public void redo() {
            reDraw();
            SketchPadView.this.destroyDrawingCache();
        }

        /**
         * Starts from a blank foreground and paints every line, then every arc, then the notes,
         * using a fresh pen built from the view's pen size and colour. The result depends only on
         * the lists, not on earlier drawing.
         */
        public void reDraw() {
            Trace.i("SketchPadPen: reDraw!!!!");
            m_sketchPad.createStrokeBitmap(m_sketchPad.m_canvasWidth, m_sketchPad.m_canvasHeight);
            Canvas canvas = m_sketchPad.m_canvas;
            Trace.i("lineList.size=" + lineList.size());
            Trace.i("arcList.size=" + arcList.size());
            SketchPadPen pen = new SketchPadPen(m_penSize, m_strokeColor, m_sketchPad);
            pen.DrawFinishLine(canvas, lineList);
            pen.DrawFinishArc(canvas, -1, arcList);
            pen.DrawFinishNote(canvas);
            m_sketchPad.invalidate();
        }

        public boolean canUndo() {
            return recList.size() > 0;
        }

        /**
         * Reports true whenever any line exists, since redo only repaints.
         */
        public boolean canRedo() {
            return lineList.size() > 0;
        }

        public void createNewSketchView() {
            m_sketchPad.createStrokeBitmap(m_sketchPad.m_canvasWidth, m_sketchPad.m_canvasHeight);
        }
    }

    //点到直线的距离
    public double pointToLineDistance(PointF point1, PointF point2, PointF point3) {
        // The cross product of the two offsets divided by the segment length gives the
        // perpendicular distance to the infinite line through point1 and point2. For (0,0), (4,0)
        // and (1,3), s is 4 and the result is 12 / 4 = 3. If point1 and point2 coincide, s is zero
        // and the result is infinity or NaN.
        double s = Math.hypot(point2.x - point1.x, point2.y - point1.y);
        double distance = Math.abs((point3.x - point1.x) * (point2.y - point1.y) - (point3.y - point1.y) * (point2.x - point1.x)) / s;
        return distance;
    }

    //生成带前缀并补零到6位的编号
    public static String formatCode(String beginStr, String value) {
        // Zeros fill value up to six characters: Line with 42 gives Line000042. A value of six or
        // more digits gets no padding, so Data with 1234567 gives Data1234567.
        String result = beginStr;
        for (int i = 0; i < 6 - value.length(); i++) {
            result = result.concat("0");
        }
        result = result.concat(value);
        return result;
    }

    /**
     * Returns the left x that centres the text across screenWidth. A 200-pixel text on 1080 gives
     * 440; the result is negative when the text is wider than the screen.
     */
    public float getHOffset(String text, Paint paint, double screenWidth) {
        float textWidth = paint.measureText(text);
        float offset = (float) (screenWidth / 2 - textWidth / 2);
        return offset;
    }

    /**
     * Renders the whole grid area, not just the visible part, at the unzoomed origin, because draw
     * with system false skips the scale and translate. If the sketch has not been loaded yet, this
     * call also triggers the load.
     */
    public Bitmap getHoldImage() {
        Bitmap bmp = Bitmap.createBitmap((int) mImageWidth, (int) mImageHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        draw(canvas, false);
        return bmp;
    }

    public SketchPadView(Context context) {
        this(context, null);
    }

    /**
     * oneLineComplete is set before initialize, so drawLine and drawArc never compare against
     * null.
     */
    public SketchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        oneLineComplete = getContext().getString(R.string.did_not_completed);
        initialize();
    }

    public SketchPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        oneLineComplete = getContext().getString(R.string.did_not_completed);
        initialize();
    }

    //画线
    private void drawLine(MotionEvent event) {
        // Each event is mapped to canvas units before it reaches the pen. DOWN starts the line,
        // MOVE updates it and refreshes the magnifier snapshot, and UP ends it and draws it into
        // the foreground. Once the host reports the line complete, UP also turns drawing off,
        // enables undo, stores the line and repaints.
        Trace.i("drawLine!!!!!!!!!!");
        Trace.i("transformX:" + transformX + "@transformY:" + transformY + "@mScale:" + mScale);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                set_TouchUp(false);
                set_TouchMove(false);
                setOperateStatus("Paint Line");
                mPadPen.touchDown((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Trace.i("draw line touch up!");
                set_TouchUp(true);
                set_TouchMove(false);
                // The snapshot is recycled on lift, because the magnifier shows only while the
                // finger moves.
                if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                    zoomBitmap.recycle();
                }
                mPadPen.touchUp((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                mPadPen.DrawOneLine(m_canvas);
                invalidate();
                Trace.i("lineList.size=" + lineList.size());
                if (oneLineComplete.equals("画完")) {
                    measureActivity.switchPenMode(DRAW_NONE);
                    measureActivity.switchUndoBtnMode(true);
                    // addOneLine expects the new line and its data record to already be at the
                    // ends of lineList and dataList.
                    addOneLine();
                    redo();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                set_TouchUp(false);
                set_TouchMove(true);
                mPadPen.touchMove((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                    zoomBitmap.recycle();
                }
                // A new snapshot on each move keeps the magnifier in step with the preview. The
                // cache is dropped right after, so the next snapshot is rebuilt.
                zoomBitmap = getCanvasSnapshot();
                destroyDrawingCache();
                invalidate();
                break;
            default:
                break;
        }
    }

    //画弧
    private void drawArc(MotionEvent event) {
        // Same flow as drawLine, but with the arc preview and addOneArc.
        Trace.i("drawArc!!!!!!!!!!");
        Trace.i("transformX:" + transformX + "@transformY:" + transformY + "@mScale:" + mScale);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                set_TouchUp(false);
                set_TouchMove(false);
                setOperateStatus("Paint Arc");
                mPadPen.touchDown((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Trace.i("draw arc touch up!");
                set_TouchUp(true);
                set_TouchMove(false);
                if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                    zoomBitmap.recycle();
                }
                mPadPen.touchUp((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                mPadPen.DrawOneArc(m_canvas);
                invalidate();
                if (oneLineComplete.equals("画完")) {
                    measureActivity.switchPenMode(DRAW_NONE);
                    measureActivity.switchUndoBtnMode(true);
                    addOneArc();
                    redo();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                set_TouchUp(false);
                set_TouchMove(true);
                mPadPen.touchMove((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                    zoomBitmap.recycle();
                }
                zoomBitmap = getCanvasSnapshot();
                destroyDrawingCache();
                invalidate();
                break;
            default:
                break;
        }
    }

    //添加文字注释
    private void drawNote(MotionEvent event) {
        // No preview or magnifier here. Down and move only feed the pen, and on lift the host is
        // asked to add a note at the pen's sX and sY.
        Trace.i("drawText!!!!!!!!!!");
        Trace.i("transformX:" + transformX + "@transformY:" + transformY + "@mScale:" + mScale);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                set_TouchUp(false);
                set_TouchMove(false);
                setOperateStatus("Paint Text");
                mPadPen.touchDown((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Trace.i("draw note touch up!");
                set_TouchUp(true);
                set_TouchMove(false);
                measureActivity.AddOneNote(mPadPen.getsX(), mPadPen.getsY());
                break;
            case MotionEvent.ACTION_MOVE:
                set_TouchUp(false);
                set_TouchMove(true);
                mPadPen.touchMove((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                break;
            default:
                break;
        }
    }

    /**
     * Handles touches when no drawing tool is active. The gesture detector sees every event first,
     * for taps, double taps and long presses; its overrides here return false, so the switch also
     * runs. While a long press has grabbed paths, moves drag them and the lift commits them;
     * otherwise one finger pans and two fingers zoom, and those events return false.
     */
    private boolean movePath(MotionEvent event) {
        Trace.i("moveLine!!!!!!!!!!");
        set_TouchMove(false);
        set_TouchUp(false);

        boolean consumed = true;
        boolean handled = gestureDetector.onTouchEvent(event);
        if (!handled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    set_TouchMove(false);
                    set_TouchUp(false);
                    cntX = event.getX();
                    cntY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    set_TouchUp(true);
                    set_TouchMove(false);
                    mDistantBeteewFingers = 0;//清除双指操作图片缩放残留的距离数据

                    if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                        zoomBitmap.recycle();
                    }
                    // touchUp2 receives the grabbed line and arc indexes. Afterwards every scratch
                    // list is cleared for the next long press.
                    if (gesture) {
                        mPadPen.touchUp2((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale, moveLineListIndex, moveArcListIndex);
                        mPadPen.DrawMoveLine(m_canvas);
                        mPadPen.DrawMoveArc(m_canvas);
                        gesture = false;
                        invalidate();
                        moveLineListIndex.clear();
                        otherLineList.clear();
                        movePointList.clear();
                        moveLineList.clear();
                        moveArcListIndex.clear();
                        otherArcList.clear();
                        moveArcList.clear();
                    } else {
                        Trace.i("can entry here ？");
                        moveLineListIndex.clear();
                        otherLineList.clear();
                        movePointList.clear();
                        moveLineList.clear();
                        moveArcListIndex.clear();
                        otherArcList.clear();
                        moveArcList.clear();
                        consumed = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    set_TouchUp(false);
                    set_TouchMove(true);
                    if (gesture) {
                        setOperateStatus("Move Line or Arc");
                        mPadPen.resetM_penPaint();
                        mPadPen.resetTextLinePaint();
                        mPadPen.resetPaintEndOutCircle();
                        mPadPen.resetPaintInCircle();
                        mPadPen.resetPaintStartOutCircle();
                        mPadPen.touchMove2((event.getX() - transformX * mScale) / mScale, (event.getY() - transformY * mScale) / mScale);
                    } else {
                        //多点触屏
                        if (event.getPointerCount() == 1) {
                            // One pointer pans and exactly two pointers drive zoom steps; three or
                            // more pointers are ignored.
                            moveBackground(event);
                        } else if (event.getPointerCount() == 2) {
                            zoomBitmap(event);
                        }
                        // A pan or zoom step leaves the event unconsumed, and break skips the
                        // snapshot refresh below, so no magnifier is shown while panning.
                        consumed = false;
                        break;
                    }
                    if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                        zoomBitmap.recycle();
                    }
                    zoomBitmap = getCanvasSnapshot();
                    destroyDrawingCache();
                    invalidate();
                    break;
            }
        }
        return consumed;
    }

    //用户自由移动画布
    private void moveBackground(MotionEvent event) {
        // The finger delta is divided by mScale because the translate is applied inside the scale.
        // At mScale 2 a 100-pixel drag adds 50 to transformX, which draw scales back to 100
        // pixels, keeping the content under the finger. The result is then clamped to the range
        // mScaleOffsetX / mScale to 0.
        float newX = event.getX();
        float newY = event.getY();

        if (newX != cntX || newY != cntY) {
            //修正画布平移距离的误差
            transformX += (newX - cntX) / mScale;
            transformY += (newY - cntY) / mScale;
            //修正单轴移动距离
            if (transformX >= 0) {
                transformX = 0;
            } else if (transformX <= (mScaleOffsetX / mScale)) {
                transformX = (mScaleOffsetX / mScale);
            }
            if (transformY >= 0) {
                transformY = 0;
            } else if (transformY <= (mScaleOffsetY / mScale)) {
                transformY = (mScaleOffsetY / mScale);
            }

            cntX = newX;
            cntY = newY;
            invalidate();
        }
    }

    //双指缩放图片
    private void zoomBitmap(MotionEvent event) {
        // The first two-pointer move only records the finger distance, which stays stored until
        // ACTION_UP clears it. Later moves are ignored until the distance differs from the stored
        // one by 20 pixels or more. Then a single 0.1 zoom step is taken and the new distance is
        // stored, so spreading the fingers by 100 pixels yields about five steps.
        float distantBeteewFingersX = event.getX(0) - event.getX(1);
        float distantBeteewFingersY = event.getY(0) - event.getY(1);
        //距离未曾保存,计算后保存
        if (mDistantBeteewFingers == 0) {
            mDistantBeteewFingers = (float) Math.sqrt(distantBeteewFingersY * distantBeteewFingersY + distantBeteewFingersX * distantBeteewFingersX);
        } else {
            float newDistantBeteewFingers = (float) Math.sqrt(distantBeteewFingersY * distantBeteewFingersY + distantBeteewFingersX * distantBeteewFingersX);
            //减小偏差
            if (mDistantBeteewFingers - newDistantBeteewFingers < 20 && mDistantBeteewFingers - newDistantBeteewFingers > -20) {
                return;
            }
            //放大
            if (newDistantBeteewFingers > mDistantBeteewFingers) {
                zoonIn();
                //缩小
            } else if (newDistantBeteewFingers < mDistantBeteewFingers) {
                zoonOut();
            }
            //更新距离
            mDistantBeteewFingers = newDistantBeteewFingers;
        }
    }

    //绘制网格、背景、笔迹和放大镜
    private void draw(Canvas canvas, boolean system) {
        // Paints in this order: white, the grid when backGroundType is 0, the background bitmap,
        // the finished-path foreground, then live previews while a finger is down. With system
        // true, the scale and translate wrap all of that, so only the magnifier is drawn in raw
        // view pixels. The magnifier clips and translates the canvas without restoring it, so it
        // is the last thing painted.
        Trace.i("draw!!!!");
        Trace.i("mScale:" + mScale + "\ttransformX:" + transformX + "\ttransformY:" + transformY);
        if (system) {
            canvas.save();
            canvas.scale(mScale, mScale);
            canvas.translate(transformX, transformY);
        }
        canvas.drawColor(Color.WHITE);
        if (getBackGroundType() == 0) {
            for (int i = 0; i < gridWidthNum; i++) {
                for (int j = 0; j < gridHeightNum; j++) {
                    int left = i * SMALL_GRID_WIDTH + GRID_START_X;
                    int top = j * SMALL_GRID_WIDTH + GRID_START_Y;
                    int right = left + SMALL_GRID_WIDTH;
                    int bottom = top + SMALL_GRID_WIDTH;
                    canvas.drawRect(left, top, right, bottom, paintRect);
                }
            }
        }
        Bitmap bkBitmap = getBkBitmap();
        if (bkBitmap != null) {
            // In grid mode the background is stretched into the view's bounds within its parent,
            // as given by getLeft through getBottom. In photo mode it is drawn unscaled at the
            // origin.
            dst.set(getLeft(), getTop(), getRight(), getBottom());
            rst.set(0, 0, bkBitmap.getWidth(), bkBitmap.getHeight());
            if (getBackGroundType() == 0) {
                canvas.drawBitmap(bkBitmap, rst, dst, m_bitmapPaint);
            } else {
                canvas.drawBitmap(bkBitmap, 0, 0, m_bitmapPaint);
            }
        }
        if (m_foreBitmap != null) {
            canvas.drawBitmap(m_foreBitmap, 0, 0, m_bitmapPaint);
        }
        if (mPadPen != null) {
            if (!is_TouchUp() && getPaintSwitch() == DRAW_LINE) {
                mPadPen.DrawOneLine(canvas);
                mPadPen.setLineText("");
            }
            if (!is_TouchUp() && getPaintSwitch() == DRAW_ARC) {
                mPadPen.DrawOneArc(canvas);
                mPadPen.setLineText("");
            }
            // Moving a measurement result also needs measure_text to be set, since its selected
            // text is drawn at measureX and measureY.
            if (!is_TouchUp() && getPaintSwitch() == DRAW_NONE && measureMove) {
                mPadPen.DrawMoveResult(canvas, measure_text.getSelectedText(), measureX, measureY);
            }
            if (!is_TouchUp() && getPaintSwitch() == DRAW_NONE) {
                mPadPen.DrawMoveLine(canvas);
                mPadPen.DrawMoveArc(canvas);
            }
        }
        if (system) {
            canvas.restore();
        }
        //手指移动时在角落显示放大镜
        if ((mPadPen != null || getPaintSwitch() != DRAW_NONE) && getDrawTimes() != 0 && !is_TouchUp() && is_TouchMove()
                && zoomBitmap != null && !zoomBitmap.isRecycled()) {
            // The zoom bitmap is drawn at FACTOR scale and shifted so the finger point lands at
            // the box's horizontal centre, 5 pixels above its vertical centre. With w 1080 and the
            // finger at (200, 300), the box spans x 840 to 1075 and the translate is (555, -480),
            // which puts the doubled point (400, 600) at (955, 120).
            int w = zoomBitmap.getWidth();
            zoomMatrix.setScale(FACTOR, FACTOR);
            if (zoomCurrX < w / 2) {
                //手指在左半边，放大镜显示在右上角
                float left = w - RADIUS * 2;
                float top = 5;
                float right = w - 5;
                float bottom = RADIUS * 2 + 5;
                canvas.clipRect(left, top, right, bottom);
                canvas.translate(w - RADIUS - 5 - zoomCurrX * FACTOR, RADIUS - zoomCurrY * FACTOR);
            } else {
                //放大镜显示在左上角
                float left = 5;
                float top = 5;
                float right = RADIUS * 2 + 5;
                float bottom = RADIUS * 2 + 5;
                canvas.clipRect(left, top, right, bottom);
                canvas.translate(RADIUS - zoomCurrX * FACTOR, RADIUS - zoomCurrY * FACTOR);
            }
            canvas.drawBitmap(zoomBitmap, zoomMatrix, m_bitmapPaint);
        }
        // Loading happens after this first frame has been painted, so that frame shows no paths;
        // the redo inside firstDraw then invalidates to show them.
        if (getDrawTimes() == 0) {
            firstDraw();
            setDrawTimes(-1);
        }
    }

    //首次绘制时载入草图数据
    public void firstDraw() {
        // The lists must be loaded before redo, because redo paints only what the lists hold.
        getLastKetchInfo();
        redo();
    }

    /**
     * Records the raw touch for the magnifier, then dispatches on paintSwitch. Drawing modes
     * always consume the event, while movePath decides for itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        zoomCurrX = event.getX();
        zoomCurrY = event.getY();
        if (getPaintSwitch() == DRAW_LINE) {
            drawLine(event);
        } else if (getPaintSwitch() == DRAW_ARC) {
            drawArc(event);
        } else if (getPaintSwitch() == DRAW_TEXT) {
            drawNote(event);
        } else {
            consumed = movePath(event);//移动线
        }
        return consumed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Trace.i("onDraw============================");
        draw(canvas, true);
    }

    /**
     * Grid counts are doubled so the grid covers about twice the view in each direction, leaving
     * room to pan once zoomed. For 1080 by 1920 pixels: 1080 / 30 = 36 gives 72 columns, and 1920
     * / 30 = 64, plus 1, gives 130 rows, so the grid image is 2160 by 3900. The foreground bitmap
     * is not reallocated here; the new size takes effect at the next createStrokeBitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Trace.i("size changed!!!!");
        super.onSizeChanged(w, h, oldw, oldh);
        m_canvasWidth = w;
        m_canvasHeight = h;
        gridWidthNum = (int) (Math.floor(w / SMALL_GRID_WIDTH) + 0.5) * 2;
        gridHeightNum = (int) (Math.floor(h / SMALL_GRID_WIDTH) + 1) * 2;
        mImageWidth = gridWidthNum * SMALL_GRID_WIDTH;
        mImageHeight = gridHeightNum * SMALL_GRID_WIDTH;
        m_isSetForeBmp = false;
    }

    /**
     * Declines every drag event.
     */
    @Override
    public boolean onDrag(View v, DragEvent e) {
        Trace.i("werertert345345345");
        return false;
    }

    //初始化画布和画笔
    protected void initialize() {
        // Creates the foreground canvas before the undo stack and pen that paint into it. m_canvas
        // has no bitmap until createStrokeBitmap runs.
        Trace.i("初始化!!!!!");
        m_canvas = new Canvas();
        m_bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        m_undoStack = new SketchPadUndoStack(this, SketchPadView.UNDO_SIZE);
        mPadPen = new SketchPadPen(m_penSize, m_strokeColor, this);

        paintRect = new Paint();
        paintRect.setColor(Color.GRAY);
        paintRect.setStrokeWidth(1);//设置笔刷宽度
        paintRect.setStyle(Paint.Style.STROKE); //绘制空心的矩形
    }

    /**
     * This field initializer runs before the constructor body. SimpleOnGestureListener also
     * implements the double-tap listener, so onDoubleTap is delivered. The callbacks read the
     * view's lists and transform at event time.
     */
    private GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    Trace.i("mouse down " + event.getX() + "," + event.getY());
                    event.getEventTime();
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Trace.i("onFling");
                    return false;
                }

                // Grabs everything near the press, in canvas units: a line endpoint within 50
                // units on both axes, with the start winning when both ends are close, and an arc
                // whose midpoint is within 100. If anything is grabbed, the foreground is rebuilt
                // with only the untouched paths and the notes, so the grabbed paths can be drawn
                // as live previews, and gesture is set.
                @Override
                public void onLongPress(MotionEvent event) {
                    Trace.i("on long pressed");
                    float startX = 0;
                    float startY = 0;
                    float endX = 0;
                    float endY = 0;
                    float cx = mPadPen.getX((event.getX() - transformX * mScale) / mScale);
                    float cy = mPadPen.getY((event.getY() - transformY * mScale) / mScale);
                    int lineSize = lineList.size();
                    for (int i = 0; i < lineSize; i++) {
                        String lineStartPointX = lineList.get(i).getStartX();
                        String lineStartPointY = lineList.get(i).getStartY();
                        String lineEndPointX = lineList.get(i).getEndX();
                        String lineEndPointY = lineList.get(i).getEndY();
                        startX = Float.parseFloat(lineStartPointX);
                        startY = Float.parseFloat(lineStartPointY);
                        endX = Float.parseFloat(lineEndPointX);
                        endY = Float.parseFloat(lineEndPointY);

                        String xystart = startX + "@" + startY;
                        String xyend = endX + "@" + endY;
                        if ((Math.abs(cx - startX) < 50 && Math.abs(cy - startY) < 50)) {
                            //长按的是线的起点
                            moveLineListIndex.add(i);
                            movePointList.add(xystart);
                            Trace.i("press the line of the start point");

                        } else if ((Math.abs(cx - endX) < 50 && Math.abs(cy - endY) < 50)) {
                            //长按的是线的终点
                            moveLineListIndex.add(i);
                            movePointList.add(xyend);
                            Trace.i("press the line of the end point");

                        } else {
                            otherLineList.add(lineList.get(i));
                        }
                    }
                    Trace.i("lineList size =========" + lineList.size());
                    Trace.i("holdLine size =========" + moveLineListIndex.size());
                    Trace.i("otherLine size =========" + otherLineList.size());

                    for (int i = 0; i < arcList.size(); i++) {
                        Trace.i("i:" + i);
                        ArcInfo arcInfo = arcList.get(i);
                        RectF rectF = new RectF();
                        rectF.left = Float.parseFloat(arcInfo.getLeft());
                        rectF.top = Float.parseFloat(arcInfo.getTop());
                        rectF.right = Float.parseFloat(arcInfo.getRight());
                        rectF.bottom = Float.parseFloat(arcInfo.getBottom());
                        float lineAngle = Float.parseFloat(arcInfo.getLineAngle());
                        float circleAngle = Float.parseFloat(arcInfo.getCircleAngle());
                        Point pointCenter = mPadPen.getArcCenter(rectF, lineAngle, circleAngle);
                        if (Math.abs(cx - pointCenter.x) < 100 && Math.abs(cy - pointCenter.y) < 100) {
                            Trace.i("press the point of arc center:" + i);
                            moveArcListIndex.add(i);
                            moveArcList.add(arcList.get(i));
                        } else {
                            otherArcList.add(arcList.get(i));
                        }
                    }
                    Trace.i("arcList size =========" + arcList.size());
                    Trace.i("moveArcList size =========" + moveArcList.size());
                    Trace.i("otherArcList size =========" + otherArcList.size());

                    if (moveLineListIndex.size() > 0 || moveArcList.size() > 0) {
                        //重绘未被移动的Line 和 Arc
                        setCanvasForeBitmap();

                        mPadPen.DrawFinishLine(m_canvas, otherLineList);
                        mPadPen.DrawFinishArc(m_canvas, -1, otherArcList);
                        mPadPen.DrawFinishNote(m_canvas);

                    }
                    // Each grabbed line is rewritten so the pressed point becomes the end that
                    // follows the finger: pressing the start swaps the endpoints, pressing the end
                    // keeps them. The match compares against text built from parsed floats, so
                    // stored coordinates must read back in that same form, such as 400.0. The pen
                    // is then seeded with the fixed start and the moving end.
                    for (int i = 0; i < moveLineListIndex.size(); i++) {
                        String startXX = lineList.get(moveLineListIndex.get(i)).getStartX();
                        String startYY = lineList.get(moveLineListIndex.get(i)).getStartY();
                        String endXX = lineList.get(moveLineListIndex.get(i)).getEndX();
                        String endYY = lineList.get(moveLineListIndex.get(i)).getEndY();
                        String xystart = startXX + "@" + startYY;
                        String xyend = endXX + "@" + endYY;
                        String xy1 = "";
                        String xy2 = "";
                        String length = lineList.get(moveLineListIndex.get(i)).getLength();
                        String slope = lineList.get(moveLineListIndex.get(i)).getGradient();
                        String name = lineList.get(moveLineListIndex.get(i)).getName();
                        //判断长按的是起点还是终点，被按住的点放到终点位置，随手指移动
                        if (xystart.equals(movePointList.get(i))) {
                            xy1 = xyend;
                            xy2 = xystart;
                        } else if (xyend.equals(movePointList.get(i))) {
                            xy1 = xystart;
                            xy2 = xyend;
                        }
                        mPadPen.resetTextLinePaint();
                        mPadPen.resetM_penPaint();
                        mPadPen.resetPaintEndOutCircle();
                        mPadPen.resetPaintInCircle();
                        mPadPen.resetPaintStartOutCircle();

                        String moveLineStartX = xy1.split("@")[0];
                        String moveLineStartY = xy1.split("@")[1];
                        String moveLineEndX = xy2.split("@")[0];
                        String moveLineEndY = xy2.split("@")[1];
                        LineInfo lineInfoChange = lineList.get(moveLineListIndex.get(i));
                        lineInfoChange.setStartX(moveLineStartX);
                        lineInfoChange.setStartY(moveLineStartY);
                        lineInfoChange.setEndX(moveLineEndX);
                        lineInfoChange.setEndY(moveLineEndY);
                        lineInfoChange.setLength(length);
                        lineInfoChange.setGradient(slope);
                        lineInfoChange.setName(name);
                        lineList.set(moveLineListIndex.get(i), lineInfoChange);
                        moveLineList.add(lineInfoChange);


                        mPadPen.touchDown(Float.parseFloat(moveLineStartX), Float.parseFloat(moveLineStartY));
                        mPadPen.touchMove(Float.parseFloat(moveLineEndX), Float.parseFloat(moveLineEndY));
                        invalidate();
                        gesture = true;
                    }

                    // For grabbed arcs, the pen only receives the press point through setCX and
                    // setCY.
                    for (int i = 0; i < moveArcList.size(); i++) {
                        mPadPen.resetTextLinePaint();
                        mPadPen.resetM_penPaint();
                        mPadPen.resetPaintEndOutCircle();
                        mPadPen.resetPaintInCircle();
                        mPadPen.resetPaintStartOutCircle();

                        mPadPen.setCX(cx);
                        mPadPen.setCY(cy);

                        invalidate();
                        gesture = true;
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    Trace.i("onScroll " + distanceX + "," + distanceY);
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent event) {
                    Trace.i("pressed");
                }

                // A tap selects a path. The first line whose test passes at the canvas point is
                // chosen, otherwise the first arc, and separately the first icon rectangle
                // strictly containing the point. The chosen path is highlighted by rebuilding the
                // foreground with DrawLongPressLine or DrawLongPressArc at its index. A tap on
                // empty space resets the status to back and the selection to -1, and redraws
                // without a highlight on the existing foreground.
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    boolean isPressLine = false;
                    boolean isPressArc = false;
                    boolean isPressIcon = false;
                    int pathIndex = -1;
                    int pathArcIndex = -1;
                    Trace.i("onSingleTapUp!!!");
                    float x = (event.getX() - transformX * mScale) / mScale;
                    float y = (event.getY() - transformY * mScale) / mScale;
                    PointF touchPoint = new PointF();
                    touchPoint.set(x, y);
                    int lineSize = lineList.size();
                    for (int i = 0; i < lineSize; i++) {
                        LineInfo lineInfo = lineList.get(i);
                        String startX = lineInfo.getStartX();
                        String startY = lineInfo.getStartY();
                        String endX = lineInfo.getEndX();
                        String endY = lineInfo.getEndY();
                        float startPointX = Float.parseFloat(startX);
                        float startPointY = Float.parseFloat(startY);
                        float endPointX = Float.parseFloat(endX);
                        float endPointY = Float.parseFloat(endY);
                        PointF a = new PointF();
                        a.set(startPointX, startPointY);
                        PointF b = new PointF();
                        b.set(endPointX, endPointY);
                        boolean bTestIntersect = GraphicsUtils.testIntersect(a.x, a.y, b.x, b.y, touchPoint.x, touchPoint.y);
                        if (bTestIntersect) {
                            isPressLine = true;
                            pathIndex = i;
                            setOperateStatus("Edit Delete Line");
                            setSelectPathIndex(i);
                            break;
                        }
                    }
                    int arcSize = arcList.size();
                    // Arcs are tested only when no line was hit, so status and index stay the line's.
                    for (int i = 0; i < arcSize && !isPressLine; i++) {
                        ArcInfo arcInfo = arcList.get(i);
                        boolean isTouchArc = mPadPen.isTouchArc(arcInfo, touchPoint.x, touchPoint.y);
                        if (isTouchArc) {
                            isPressArc = true;
                            pathArcIndex = i;
                            setOperateStatus("Edit Delete Arc");
                            setSelectPathIndex(i);
                            break;
                        }
                    }
                    int iconRectSize = iconRectList.size();
                    for (int i = 0; i < iconRectSize; i++) {
                        RectImage rectImage = iconRectList.get(i);
                        Rect iconRect = rectImage.getRect();
                        // Strict comparisons mean a tap exactly on an icon's border is not a hit.
                        if (touchPoint.x > iconRect.left && touchPoint.x < iconRect.right
                                && touchPoint.y > iconRect.top && touchPoint.y < iconRect.bottom) {
                            isPressIcon = true;
                            setSelectPathIndex(i);
                            break;
                        }
                    }
                    // An icon hit wins over a line, and a line over an arc. An icon hit overwrites
                    // selectPathIndex with its iconRectList index.
                    if (isPressIcon) {
                        String bmpUrl = iconRectList.get(getSelectPathIndex()).getBmpUrl();
                        measureActivity.onPathIconClick(bmpUrl);
                    } else if (isPressLine) {
                        measureActivity.onLineClick();
                        setCanvasForeBitmap();
                        mPadPen.DrawLongPressLine(m_canvas, pathIndex);
                        mPadPen.DrawLongPressArc(m_canvas, -1);
                        mPadPen.DrawFinishNote(m_canvas);

                        invalidate();
                    } else if (isPressArc) {
                        measureActivity.onLineClick();
                        setCanvasForeBitmap();
                        mPadPen.DrawLongPressArc(m_canvas, pathArcIndex);
                        mPadPen.DrawLongPressLine(m_canvas, -1);
                        mPadPen.DrawFinishNote(m_canvas);
                        invalidate();
                    } else {
                        setOperateStatus("back");
                        setSelectPathIndex(-1);
                        mPadPen.DrawLongPressArc(m_canvas, -1);
                        mPadPen.DrawLongPressLine(m_canvas, -1);
                        invalidate();
                    }
                    return false;
                }

                // Only lines are checked. The first line hit opens the host's line editor, and a
                // double tap on an arc or on empty space does nothing here.
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    Trace.i("onDoubleTap!!!");
                    float x = (event.getX() - transformX * mScale) / mScale;
                    float y = (event.getY() - transformY * mScale) / mScale;
                    PointF touchPoint = new PointF();
                    touchPoint.set(x, y);
                    int lineSize = lineList.size();
                    Trace.i("lineSize======" + lineSize);
                    for (int i = 0; i < lineSize; i++) {
                        LineInfo thisLine = lineList.get(i);
                        String startX = thisLine.getStartX();
                        String startY = thisLine.getStartY();
                        String endX = thisLine.getEndX();
                        String endY = thisLine.getEndY();
                        float startPointX = Float.parseFloat(startX);
                        float startPointY = Float.parseFloat(startY);
                        float endPointX = Float.parseFloat(endX);
                        float endPointY = Float.parseFloat(endY);
                        Trace.i(startPointX + "," + startPointY + "," + endPointX + "," + endPointY);
                        PointF a = new PointF();
                        a.set(startPointX, startPointY);
                        PointF b = new PointF();
                        b.set(endPointX, endPointY);
                        boolean bTestIntersect = GraphicsUtils.testIntersect(a.x, a.y, b.x, b.y, touchPoint.x, touchPoint.y);
                        if (bTestIntersect) {
                            measureActivity.onlineEditClick(new View(measureActivity));
                            break;
                        }
                    }

                    return false;
                }
            });
}
