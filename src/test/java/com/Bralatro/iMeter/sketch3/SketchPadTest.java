/*
 * Drives the sketch pad (MeasureActivity with its SketchPadView) on a brand-new sketch. setUp goes
 * from the main menu to the sketch list, presses OK on the new-sketch dialog, and keeps the pad's
 * launch intent and sketch id. Helpers turn screen gestures into MotionEvents sent to the pad,
 * fill in dialogs and press their buttons, and query the database (the tables with a 2 suffix) to
 * check what each gesture stored. shot renders the pad into a bitmap so that drawing is checked
 * pixel by pixel. reopen destroys the activity and launches it again from the same intent, showing
 * which state comes back from storage.
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.Bralatro.iMeter.sketch3.bean.ArcInfo;
import com.Bralatro.iMeter.sketch3.bean.LineInfo;
import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.RectImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The sketch pad (issue 4, drawing part): each job on a new sketch opened from the sketch list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchPadTest {

	private DBOpenHelper db;
	/**
	 * Launch intent from the sketch list. reopen reuses it, so changing its extras changes which
	 * sketch the next launch loads.
	 */
	private Intent open;
	private ActivityController<MeasureActivity> ctl;
	private MeasureActivity act;
	private SketchPadView pad;
	/**
	 * The new sketch's id, used to filter every row count.
	 */
	private String id;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		db = new DBOpenHelper(RuntimeEnvironment.getApplication());
		// main menu -> sketch list -> new sketch -> MeasureActivity
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.mainmenu_skectch).performClick();
		SketchGridViewActivity grid = Robolectric
				.buildActivity(SketchGridViewActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		grid.findViewById(R.id.share).performClick();
		// The proposed name is accepted as it is.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		open = shadowOf(grid).getNextStartedActivity();
		id = open.getStringExtra("sketch_id");
		launch();
	}

	/** Opens the sketch and draws its first frame, which loads it. */
	private void launch() {
		// Window focus is given after setup, as on a device, before the first shot is drawn.
		ctl = Robolectric.buildActivity(MeasureActivity.class, open).setup().windowFocusChanged(true);
		act = ctl.get();
		pad = act.findViewById(R.id.sketchpad);
		shot();
	}

	private void reopen() {
		// The whole lifecycle runs down, so nothing carries over in the activity's memory.
		ctl.pause().stop().destroy();
		launch();
	}

	/** The pad as it shows on screen. */
	private Bitmap shot() {
		// Needs a laid-out pad, since a zero width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
		pad.draw(new Canvas(b));
		return b;
	}

	private void touch(int action, float x, float y, long time) {
		// Down time and event time are the same, and one pointer is placed at (x, y) with no meta
		// state.
		pad.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	private void touch(int action, float x, float y) {
		// Current uptime, so separate calls look like separate gestures to the pad.
		touch(action, x, y, SystemClock.uptimeMillis());
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Arms the pen, then drags with a single move from the first point to the second.
	 */
	private void stroke(int pen, float x1, float y1, float x2, float y2) {
		act.findViewById(pen).performClick();
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	/**
	 * Arms the note button, taps where the note goes, types into the dialog that opens, and
	 * presses OK.
	 */
	private void note(float x, float y, String text) {
		act.findViewById(R.id.noteBtn).performClick();
		tap(x, y);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		ok(d);
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the work posted by the click is done before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a path and picks an entry of the line menu that opens. */
	private void menu(float x, float y, int entry) {
		tap(x, y);
		// The line menu is the newest dialog after the tap.
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
	}

	private void edit(String name, String length, String gradient, String description) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.lineEditName)).setText(name);
		((EditText) d.findViewById(R.id.lineEditLength)).setText(length);
		((EditText) d.findViewById(R.id.lineEditGradient)).setText(gradient);
		((EditText) d.findViewById(R.id.lineEditDescription)).setText(description);
		d.findViewById(R.id.lineEditOk).performClick();
	}

	/**
	 * First column of the first row, or null when the query returns no rows.
	 */
	private String value(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		String v = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return v;
	}

	private int rows(String table) {
		// Appends "2" to the table name, picking the sketch-kind table, and counts only this
		// sketch's rows.
		return Integer.parseInt(value("select count(*) from " + table + "2 where sketch_id=?", id));
	}

	/** Pixels of the label color (blue) in the pad. */
	private int labelPixels() {
		Bitmap b = shot();
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				// Counts strongly blue pixels. Black lines and the white ground both fail these
				// limits.
				if (Color.blue(p) > 180 && Color.red(p) < 100 && Color.green(p) < 100) n++;
			}
		return n;
	}

	/** Taps a path, takes a photo with the line menu's camera and hands it back; returns its file. */
	private String camera(float x, float y) throws Exception {
		menu(x, y, R.id.line_menu_camera);
		Intent camera = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's answer is written into the file named by EXTRA_OUTPUT before the result is
		// delivered.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			f.write(jpeg(60, 80));
		}
		// The intent's data is null because the picture already sits at the output path.
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		return out.getPath();
	}

	private static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.YELLOW);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void lineDragStoresItAndTapStoresNone() {
		act.findViewById(R.id.LineBtn).performClick();
		// A tap without movement stores no line and leaves the line pen armed.
		tap(100, 100);
		assertEquals(0, rows("lineInfoTable"));
		assertEquals(SketchPadView.DRAW_LINE, pad.getPaintSwitch());
		// Before any stroke the point midway along the coming line is not black.
		assertTrue(shot().getPixel(105, 30) != Color.BLACK);
		stroke(R.id.LineBtn, 30, 30, 210, 30);
		LineInfo line = pad.getLineList().get(0);
		// Coordinates come back as text in float form, so 30 reads as "30.0".
		assertEquals("30.0", value("select start_x from lineInfoTable2 where line_id=?", line.getLineId()));
		assertEquals("210.0", value("select end_x from lineInfoTable2 where line_id=?", line.getLineId()));
		assertEquals("Line1", value("select item_name from sketchDataInfoTable2 where line_id=?", line.getLineId()));
		assertEquals(1, rows("lineInfoTable"));
		// The pen disarms after one stroke, so the next touch draws nothing new.
		assertEquals(SketchPadView.DRAW_NONE, pad.getPaintSwitch());
		assertEquals(Color.BLACK, shot().getPixel(105, 30));
	}

	@Test
	public void arcDragStoresChordOvalAngleAndSweep() {
		stroke(R.id.roundBtn, 60, 150, 240, 150);
		ArcInfo arc = pad.getArcList().get(0);
		assertEquals("Arc1", value("select item_name from sketchDataInfoTable2 where line_id=?", arc.getArcId()));
		Cursor c = db.rawQuery("select start_x,end_x,left,top,right,line_angle,circle_angle from arcInfoTable2 where arc_id=?",
				new String[]{arc.getArcId()});
		assertTrue(c.moveToNext());
		assertEquals("60.0", c.getString(0));
		assertEquals("240.0", c.getString(1));
		// 180 long chord, 120 degrees: radius 103.92, center 51.96 below the chord
		assertEquals(46.08, Double.parseDouble(c.getString(2)), 0.01);
		assertEquals(98.04, Double.parseDouble(c.getString(3)), 0.01);
		assertEquals(253.92, Double.parseDouble(c.getString(4)), 0.01);
		assertEquals("0.0", c.getString(5));
		assertEquals("120.0", c.getString(6));
		c.close();
		// the arc's top (its middle) is drawn, the chord is not
		Bitmap b = shot();
		// The top of the oval, y ≈ 98.04, at the chord's middle x is drawn black.
		assertEquals(Color.BLACK, b.getPixel(150, 98));
		// A point just below the chord, inside the arc's span, stays white, so the chord itself is
		// not drawn.
		assertEquals(Color.WHITE, b.getPixel(140, 160));
	}

	@Test
	public void noteShowsAtItsPointAndEmptyTextStoresNone() {
		int before = labelPixels();
		note(90, 240, "Door");
		// The note's point is stored as text, so x 90 reads "90.0".
		assertEquals("90.0", value("select startX from sketchNoteTable2 where sketch_id=?", id));
		assertEquals("Door", value("select note from sketchNoteTable2 where sketch_id=?", id));
		// The note's label adds blue pixels to the pad.
		assertTrue(labelPixels() > before);
		// A note with empty text adds neither a row nor a list entry.
		note(150, 150, "");
		assertEquals(1, rows("sketchNoteTable"));
		assertEquals(1, pad.getNoteList().size());
	}

	@Test
	public void undoRemovesNewestAfterReloadThenGreysOut() {
		stroke(R.id.LineBtn, 30, 30, 210, 30);
		stroke(R.id.roundBtn, 60, 150, 240, 150);
		note(90, 240, "Door");
		// the measurement list's refresh reloads the lists; undo history must not double
		act.sendBroadcast(new Intent("action.refreshData"));
		shadowOf(Looper.getMainLooper()).idle();
		View undo = act.findViewById(R.id.undoBtn);
		String[] tables = {"sketchNoteTable", "arcInfoTable", "lineInfoTable"};
		// Undo removes the newest item first: the note, then the arc, then the line. Each click
		// must take exactly one table's row.
		for (String table : tables) {
			assertEquals(1, rows(table));
			undo.performClick();
			assertEquals(0, rows(table));
		}
		// Undoing the paths also removes their measurement rows.
		assertEquals(0, rows("sketchDataInfoTable"));
		// With the history empty, the undo button is disabled.
		assertFalse(undo.isEnabled());
		assertTrue(shot().getPixel(105, 30) != Color.BLACK);
	}

	@Test
	public void tapOpensLineMenuAndDeleteRemovesPath() {
		stroke(R.id.LineBtn, 30, 60, 210, 60);
		stroke(R.id.roundBtn, 60, 240, 240, 240);
		// The newest dialog before the miss, to show the tap opens no new one.
		Dialog before = ShadowDialog.getLatestDialog();
		tap(240, 60);// past the line's end: no menu
		assertSame(before, ShadowDialog.getLatestDialog());
		// That arc's chord is at y 240 and its center at 291.96, so its top is 291.96 − 103.92 ≈
		// 188.
		menu(150, 188, R.id.line_menu_delete);// the arc's middle
		assertEquals(0, rows("arcInfoTable"));
		assertEquals(0, pad.getArcList().size());
		menu(120, 60, R.id.line_menu_delete);
		assertEquals(0, rows("lineInfoTable"));
		assertEquals(0, rows("sketchDataInfoTable"));
		assertEquals(0, pad.getLineList().size());
	}

	@Test
	public void tapWhereLineCrossesArcSelectsAndDeletesTheLine() {
		stroke(R.id.roundBtn, 60, 240, 240, 240);
		stroke(R.id.LineBtn, 60, 188, 240, 188);// through the arc's middle
		// The line and the arc's top both pass through (150, 188). The line is the one picked, and
		// the arc keeps its row.
		menu(150, 188, R.id.line_menu_delete);
		assertEquals(0, pad.getLineList().size());
		assertEquals(0, rows("lineInfoTable"));
		assertEquals(1, pad.getArcList().size());
		assertEquals(1, rows("arcInfoTable"));
	}

	@Test
	public void sketchWithoutItsRowLoadsNoOtherSketchesPaths() {
		stroke(R.id.LineBtn, 30, 60, 210, 60);
		stroke(R.id.roundBtn, 60, 240, 240, 240);
		// An id that has no row in the sketch table.
		open.putExtra("sketch_id", "Sketch000099");
		reopen();
		// Pointing the same intent at a sketch without its row loads no paths or data from this
		// one.
		assertEquals(0, pad.getLineList().size());
		assertEquals(0, pad.getArcList().size());
		assertEquals(0, pad.getDataList().size());
	}

	@Test
	public void doubleTapEditsLineInListAndTables() {
		stroke(R.id.LineBtn, 30, 60, 210, 60);
		long t = SystemClock.uptimeMillis();
		// Two down-up pairs at the same point, 100 ms apart, form a double tap that opens the edit
		// dialog filled with the line's values.
		touch(MotionEvent.ACTION_DOWN, 120, 60, t);
		touch(MotionEvent.ACTION_UP, 120, 60, t);
		touch(MotionEvent.ACTION_DOWN, 120, 60, t + 100);
		touch(MotionEvent.ACTION_UP, 120, 60, t + 100);
		assertEquals("Line1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.lineEditName)).getText().toString());
		edit("Wall", "4.2m", "3%", "north");
		LineInfo line = pad.getLineList().get(0);
		assertEquals("Wall", line.getName());
		assertEquals("4.2m", line.getLength());
		// The four columns are joined into one string so one query checks them all.
		String q = "select item_name||measure_data||gradient||description from sketchDataInfoTable2 where line_id=?";
		assertEquals("Wall4.2m3%north", value(q, line.getLineId()));
		// The length is written both to the measurement table and to the line's own row.
		assertEquals("4.2m", value("select length from lineInfoTable2 where line_id=?", line.getLineId()));
	}

	@Test
	public void galleryAndCameraAttachPhotosWithIcons() throws Exception {
		stroke(R.id.LineBtn, 30, 60, 210, 60);
		stroke(R.id.roundBtn, 60, 240, 240, 240);
		menu(120, 60, R.id.line_menu_photo);
		Intent pick = shadowOf(act).getNextStartedActivity();
		Uri photo = Uri.parse("content://media/photo/7");
		// Robolectric's content resolver returns the JPEG bytes for this URI, as the gallery's
		// answer.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg(80, 60)));
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		String lineId = pad.getLineList().get(0).getLineId();
		// Attached pictures are copied to icon/sketch_<sketch id>_<line id>.jpg.
		String url = Constant.SDCARD + "icon/sketch_" + id + "_" + lineId + ".jpg";
		assertEquals(url, value("select bmp_url from sketchDataInfoTable2 where line_id=?", lineId));
		assertTrue(new File(url).isFile());
		Rect icon = pad.getIconRectList().get(0).getRect();
		// The icon's corner is drawn in navy, rgb(0, 0, 128), distinct from the blue labels.
		assertEquals(Color.rgb(0, 0, 128), shot().getPixel(icon.left + 2, icon.top + 2));
		tap(icon.centerX(), icon.centerY());
		ImageView view = ShadowDialog.getLatestDialog().findViewById(R.id.path_image_view);
		// Tapping the icon opens the photo at half the pad's width, within one pixel.
		assertEquals(pad.getWidth() / 2, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth(), 1);

		// (150, 188) is the top of the arc drawn at y 240.
		String shot = camera(150, 188);
		String arcId = pad.getArcList().get(0).getArcId();
		assertEquals(shot, value("select bmp_url from sketchDataInfoTable2 where line_id=?", arcId));
		// The second icon rect, for the arc, now has an area.
		assertFalse(pad.getIconRectList().get(1).getRect().isEmpty());
	}

	@Test
	public void reopenRestoresPathsNotesNamesLengthsAndIcons() throws Exception {
		stroke(R.id.LineBtn, 30, 60, 210, 60);
		stroke(R.id.LineBtn, 210, 60, 210, 180);
		// With the chord at y 300, the arc's top is 300 + 51.96 − 103.92 ≈ 248, where the camera
		// tap lands.
		stroke(R.id.roundBtn, 60, 300, 240, 300);
		note(60, 150, "Window");
		menu(120, 60, R.id.line_menu_edit);
		edit("Wall", "4.2m", "", "");
		String photo = camera(150, 248);
		reopen();
		assertEquals(2, pad.getLineList().size());
		assertEquals("Wall", pad.getLineList().get(0).getName());
		assertEquals("4.2m", pad.getLineList().get(0).getLength());
		assertEquals("Line2", pad.getLineList().get(1).getName());
		ArcInfo arc = pad.getArcList().get(0);
		assertEquals("Arc1", arc.getName());
		assertEquals("Window", pad.getNoteList().get(0).getNote());
		// Icon rects follow path order, the two lines and then the arc, so index 2 belongs to the
		// arc.
		RectImage icon = pad.getIconRectList().get(2);
		assertEquals(arc.getArcId(), icon.getPathId());
		assertEquals(photo, icon.getBmpUrl());
		// The first line has no photo, so its icon rect is empty.
		assertTrue(pad.getIconRectList().get(0).getRect().isEmpty());
		Bitmap b = shot();
		assertEquals(Color.rgb(0, 0, 128), b.getPixel(icon.getRect().left + 2, icon.getRect().top + 2));
		// The screenshot goes to project.build.directory, or the working directory when that
		// property is unset.
		File png = new File(System.getProperty("project.build.directory", "."), "sketch_pad.png");
		try (FileOutputStream f = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("sketch pad screenshot: " + png.getAbsolutePath());
	}

	@Test
	public void longPressMovesLineEndAndArcAndItStays() {
		stroke(R.id.LineBtn, 60, 60, 240, 60);
		stroke(R.id.roundBtn, 60, 300, 240, 300);
		// Each row is a drag start and end. The first moves the line's end down 60, and the second
		// grabs the arc at its top (150, 248) and moves it right 30.
		float[][] drags = {{240, 60, 240, 120}, {150, 248, 180, 210}};
		for (float[] d : drags) {
			touch(MotionEvent.ACTION_DOWN, d[0], d[1]);
			// Holding still for a second of fake time lets the long press fire before the move.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			touch(MotionEvent.ACTION_MOVE, d[2], d[3]);
			touch(MotionEvent.ACTION_UP, d[2], d[3]);
		}
		reopen();
		LineInfo line = pad.getLineList().get(0);
		// Only the grabbed end moved; the start stays at (60, 60).
		assertEquals("60.0|60.0|240.0|120.0", line.getStartX() + "|" + line.getStartY() + "|" + line.getEndX() + "|" + line.getEndY());
		ArcInfo arc = pad.getArcList().get(0);
		// Both x values moved 30, and left moved the same, from 46.08 to 76.08.
		assertEquals("90.0|270.0|270.0|270.0", arc.getStartX() + "|" + arc.getStartY() + "|" + arc.getEndX() + "|" + arc.getEndY());
		assertEquals(76.08, Double.parseDouble(arc.getLeft()), 0.01);
		// The moved arc is redrawn after reopening.
		assertEquals(Color.BLACK, shot().getPixel(180, 218));
	}

	@Test
	public void eyeButtonHidesAndShowsLabels() {
		stroke(R.id.LineBtn, 30, 60, 210, 60);
		// A drawn line carries a blue label.
		assertTrue(labelPixels() > 20);
		act.findViewById(R.id.EyeBtn).performClick();
		assertEquals(0, labelPixels());
		act.findViewById(R.id.Eye1Btn).performClick();
		assertTrue(labelPixels() > 20);
	}

	/**
	 * Two pointers spread evenly left and right of (150, 150), so spread is each finger's distance
	 * from the middle.
	 */
	private void pinch(int action, float spread) {
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		c[0].x = 150 - spread;
		c[1].x = 150 + spread;
		c[0].y = c[1].y = 150;
		long t = SystemClock.uptimeMillis();
		// A two-pointer event built from the properties and coordinates above, with no meta state
		// or buttons.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchZoomsAndOneFingerPans() {
		stroke(R.id.LineBtn, 30, 90, 270, 90);
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		// The second pointer goes down at index 1, encoded into the action's pointer-index bits.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50);
		pinch(MotionEvent.ACTION_MOVE, 50);
		pinch(MotionEvent.ACTION_MOVE, 80);// 60 wider: zoom in by a tenth
		touch(MotionEvent.ACTION_UP, 100, 150);
		Bitmap b = shot();
		// After zooming in, the line at y 90 is drawn at y 99 (90 × 1.1), and its old row is empty
		// at x 160, which fits scaling from the pad's top-left.
		assertEquals(Color.BLACK, b.getPixel(160, 99));
		assertFalse(Color.BLACK == b.getPixel(160, 90));
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		// A one-finger drag of −30, −30 pans the view.
		touch(MotionEvent.ACTION_MOVE, 170, 170);
		touch(MotionEvent.ACTION_UP, 170, 170);
		// The zoomed line moves from y 99 to 69, by the drag's 30.
		assertEquals(Color.BLACK, shot().getPixel(160, 69));
	}
}
