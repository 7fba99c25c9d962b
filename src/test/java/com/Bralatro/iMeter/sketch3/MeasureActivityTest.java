/*
 * Exercises MeasureActivity's jobs on a sketch opened fresh through the main menu and sketch list:
 * drawing, dragging meter readings onto paths, renaming, PDF sharing, saving on leave, editing the
 * measurement list and changing the background. setUp wipes the app's storage folder, opens the
 * sketch and keeps its activity, pad, sketch id and launching intent. Touches are dispatched by
 * hand and frames rendered with native graphics, so views have real sizes and drawing code runs.
 * Checks read the pad's lists, the views, written files and database rows fetched through value().
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.bean.ArcInfo;
import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.MeasureData;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** MeasureActivity (issue 4, measure part): each job on a new sketch opened from the sketch list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureActivityTest {

	/**
	 * Opened on the same application, so queries see the rows the activity wrote.
	 */
	private DBOpenHelper db;
	private ActivityController<MeasureActivity> ctl;
	private MeasureActivity act;
	private SketchPadView pad;
	private String id;
	/**
	 * Kept so a test can launch the pad again with the same sketch.
	 */
	private Intent open;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Removes files from earlier tests, so PDFs, thumbnails and backgrounds found later were
		// written by this test.
		wipe(new File(Constant.SDCARD));
		db = new DBOpenHelper(RuntimeEnvironment.getApplication());
		// Main menu -> sketch list -> new sketch (default name) -> MeasureActivity
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.mainmenu_skectch).performClick();
		SketchGridViewActivity grid = Robolectric
				.buildActivity(SketchGridViewActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		grid.findViewById(R.id.share).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		open = shadowOf(grid).getNextStartedActivity();
		id = open.getStringExtra("sketch_id");
		// Window focus is delivered as a shown window would get it.
		ctl = Robolectric.buildActivity(MeasureActivity.class, open).setup().windowFocusChanged(true);
		act = ctl.get();
		pad = act.findViewById(R.id.sketchpad);
		// A first frame lays out and draws the window, so the pad has a size before any stroke.
		frame();
	}

	private static void wipe(File f) {
		File[] kids = f.listFiles();
		// Depth-first: children go before their folder; listFiles is null for a plain file or
		// missing path, which is then just deleted.
		if (kids != null) for (File k : kids) wipe(k);
		f.delete();
	}

	/** One frame of the window, as the phone would draw it. */
	private Bitmap frame() {
		View decor = act.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b;
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only action and position matter to the
		// views.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void stroke(int penBtn, float x1, float y1, float x2, float y2) {
		// The pen button picks the tool; down, the midpoint and the end draw one straight stroke,
		// e.g. (60,120), (150,120), (240,120).
		act.findViewById(penBtn).performClick();
		touch(pad, MotionEvent.ACTION_DOWN, x1, y1);
		touch(pad, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(pad, MotionEvent.ACTION_MOVE, x2, y2);
		touch(pad, MotionEvent.ACTION_UP, x2, y2);
		// Drawing after the stroke runs the pad's draw code, as the phone would.
		frame();
	}

	private String value(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		// The first column of the first row, or null when no row matches.
		String v = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return v;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void rename(String name) {
		act.findViewById(R.id.sketchNameView).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Drags the box's reading pressed at screen x onto canvas point (x, y), the way the activity maps it. */
	private void drag(MeasureData box, float pressX, float x, float y) {
		int[] at = new int[2];
		box.getLocationOnScreen(at);
		// The move is sent in window coordinates, which the activity maps to the canvas by
		// subtracting the tutorial header height and 50; with a header of h, canvas y 120 is sent
		// as 170 + h.
		int head = act.findViewById(R.id.tutorial_head).getHeight();
		// Pressing 5 px below the box's top at pressX picks the reading under that x.
		touch(box, MotionEvent.ACTION_DOWN, at[0] + pressX, at[1] + 5);
		touch(box, MotionEvent.ACTION_MOVE, x, y + head + 50);
		// A frame between move and release runs the drag's drawing as it would on screen.
		frame();
		touch(box, MotionEvent.ACTION_UP, x, y + head + 50);
		frame();
	}

	private void assertLength(String want, String pathId, String table, String key) {
		// A length must agree in the path's own table and in sketchDataInfoTable2.
		assertEquals(want, value("select length from " + table + " where " + key + "=?", pathId));
		assertEquals(want, value("select measure_data from sketchDataInfoTable2 where line_id=?", pathId));
	}

	@Test
	public void readingDraggedFromMeasureBoxBecomesPathLength() {
		stroke(R.id.LineBtn, 60, 120, 240, 120);
		stroke(R.id.roundBtn, 60, 300, 240, 300);
		String lineId = pad.getLineList().get(0).getLineId();
		ArcInfo arc = pad.getArcList().get(0);
		// The arc's midpoint, computed from its stored bounds and angles by the current tool, is
		// the drop target on the arc.
		Point mid = pad.getM_curTool().getArcCenter(new RectF(Float.parseFloat(arc.getLeft()), Float.parseFloat(arc.getTop()),
				Float.parseFloat(arc.getRight()), Float.parseFloat(arc.getBottom())),
				Float.parseFloat(arc.getLineAngle()), Float.parseFloat(arc.getCircleAngle()));
		MeasureData box = act.findViewById(R.id.editMeasure);
		// Each put goes in front, and the trailing carriage return is dropped: "1.234m\r" then
		// "2.5m" reads "1.234m 2.5m", with the newest selected.
		box.put("2.5m");
		box.put("1.234m\r");
		assertEquals("1.234m 2.5m", box.getText().toString());
		assertEquals("1.234m", box.getSelectedText());
		// dropped off every path: nothing changes
		drag(box, 8, 30, 30);
		assertEquals(null, value("select measure_data from sketchDataInfoTable2 where line_id=?", lineId));
		// a press past the last reading takes the last (older) one; it is dropped on the arc
		drag(box, box.getWidth() - 2, mid.x, mid.y);
		assertEquals("2.5m", box.getSelectedText());
		assertEquals("2.5m", pad.getArcList().get(0).getLength());
		assertLength("2.5m", arc.getArcId(), "arcInfoTable2", "arc_id");
		// a press on the first reading, dropped on the line
		drag(box, 8, 150, 120);
		assertEquals("1.234m", pad.getLineList().get(0).getLength());
		assertEquals("1.234m", pad.getDataList().get(0).getMeasureData());
		assertLength("1.234m", lineId, "lineInfoTable2", "line_id");
		// a lost link empties the box, and with it the selection
		box.setText("");
		assertEquals("", box.getSelectedText());
	}

	@Test
	public void phoneWithoutBluetoothLeClosesPadCleanly() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Only create is run, since the activity finishes during it on a phone without BLE.
		ActivityController<MeasureActivity> noBle = Robolectric.buildActivity(MeasureActivity.class, open).create();
		assertTrue(noBle.get().isFinishing());
		noBle.destroy();
	}

	@Test
	public void titleTapRenamesAndEmptyNameKeepsOld() {
		rename("Kitchen");
		TextView title = act.findViewById(R.id.sketchNameView);
		assertEquals("Kitchen", title.getText().toString());
		assertEquals("Kitchen", value("select sketch_name from sketchInfoTable2 where sketch_id=?", id));
		// An empty name leaves both the title and the stored name unchanged.
		rename("");
		assertEquals("Kitchen", title.getText().toString());
		assertEquals("Kitchen", value("select sketch_name from sketchInfoTable2 where sketch_id=?", id));
	}

	@Test
	public void shareExportsPdfThenOpensViewerChooser() throws Exception {
		stroke(R.id.LineBtn, 60, 120, 240, 120);
		stroke(R.id.LineBtn, 60, 210, 60, 300);
		rename("Plan");
		act.findViewById(R.id.share).performClick();
		// Lets the export finish before the file is opened.
		idle();
		File pdf = new File(Constant.SDCARD + "PDF/Plan.pdf");
		PdfReader reader = new PdfReader(pdf.getPath());
		// Page 1 has the sketch name and an image XObject; page 2 is the table with the name, the
		// length heading and one row per line.
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Plan"));
		assertNotNull(reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
		String table = PdfTextExtractor.getTextFromPage(reader, 2);
		String line = act.getString(R.string.line);
		assertTrue(table, table.contains("Plan") && table.contains(act.getString(R.string.length))
				&& table.contains(line + "1") && table.contains(line + "2"));
		reader.close();
		// The viewer is offered through a chooser wrapping a VIEW intent for the PDF's path.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf.getPath(), view.getData().getPath());
	}

	@Test
	public void backAndStopSaveListThumbnailAndReturnName() throws Exception {
		stroke(R.id.LineBtn, 60, 120, 240, 120);
		// The thumbnail is stored under ListShot2 by sketch id.
		File shot = new File(Constant.SDCARD + "ListShot2/" + id);
		act.findViewById(R.id.backId).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The result carries the sketch's default name.
		assertEquals(act.getString(R.string.scene) + "1", shadowOf(act).getResultIntent().getStringExtra("name"));
		// Deleting the file written on back proves that stop writes it again, which decodeFile
		// then checks.
		assertTrue(shot.delete());
		ctl.pause().stop();
		assertNotNull(BitmapFactory.decodeFile(shot.getPath()));
	}

	@Test
	public void measurementListEditUpdatesBothTablesAndPad() {
		stroke(R.id.LineBtn, 60, 120, 240, 120);
		stroke(R.id.roundBtn, 60, 300, 240, 300);
		String lineId = pad.getLineList().get(0).getLineId();
		String arcId = pad.getArcList().get(0).getArcId();
		act.findViewById(R.id.listBtn).performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(MeasureListActivity.class.getName(), open.getComponent().getClassName());
		MeasureListActivity list = Robolectric.buildActivity(MeasureListActivity.class, open).setup().get();
		ListView lv = list.getListView();
		// One row for the line and one for the arc, in drawing order.
		assertEquals(2, lv.getAdapter().getCount());
		String[][] edits = { { "Wall", "3.3m" }, { "Bay", "1.7m" } };
		for (int row = 0; row < 2; row++) {
			// Each row opens an edit dialog; the new name and length are saved by its OK button.
			shadowOf(lv).performItemClick(row);
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.lineEditName)).setText(edits[row][0]);
			((EditText) d.findViewById(R.id.lineEditLength)).setText(edits[row][1]);
			d.findViewById(R.id.lineEditOk).performClick();
		}
		View item = lv.getAdapter().getView(0, null, lv);
		assertEquals("Wall", ((TextView) item.findViewById(R.id.measure_item_name)).getText().toString());
		assertEquals("3.3m", ((TextView) item.findViewById(R.id.measure_item_data)).getText().toString());
		assertEquals("3.3m", value("select measure_data from sketchDataInfoTable2 where line_id=?", lineId));
		assertEquals("3.3m", value("select length from lineInfoTable2 where line_id=?", lineId));
		assertEquals("1.7m", value("select measure_data from sketchDataInfoTable2 where line_id=?", arcId));
		assertEquals("1.7m", value("select length from arcInfoTable2 where arc_id=?", arcId));
		list.findViewById(R.id.backId).performClick();
		// After going back, the pad reloads the edited name and lengths.
		idle();
		assertEquals("Wall", pad.getLineList().get(0).getName());
		assertEquals("3.3m", pad.getLineList().get(0).getLength());
		assertEquals("1.7m", pad.getArcList().get(0).getLength());
	}

	/** Starts the background chooser, taps one of its rows and hands its result back. */
	private int chooseBackground(int row) {
		act.findViewById(R.id.backgroundBtn).performClick();
		Intent ask = shadowOf(act).getNextStartedActivity();
		SketchBackgroundActivity chooser = Robolectric.buildActivity(SketchBackgroundActivity.class, ask).setup().get();
		chooser.findViewById(row).performClick();
		assertTrue(chooser.isFinishing());
		// The result code says which row was tapped; no data intent is passed back.
		int code = shadowOf(chooser).getResultCode();
		shadowOf(act).receiveResult(ask, code, null);
		return code;
	}

	/**
	 * A solid blue JPEG of the given size, used as the picked or captured photo.
	 */
	private static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void changeBackgroundFromGalleryCameraAndClear() throws Exception {
		String bg = Constant.SDCARD + "icon/" + id + ".jpg";
		String url = "select bmp_url from sketchInfoTable2 where sketch_id=?";
		assertEquals(3, chooseBackground(R.id.selectSketchBack3));
		Intent pick = shadowOf(act).getNextStartedActivity();
		assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri photo = Uri.parse("content://media/photo/1");
		// The content resolver serves a 300x200 JPEG for this URI when the activity reads it.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg(300, 200)));
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		// The picture is copied to icon/<id>.jpg and scaled to the pad's size.
		assertEquals(bg, value(url, id));
		assertEquals(pad.getWidth(), pad.getBkBitmap().getWidth());
		assertEquals(pad.getHeight(), BitmapFactory.decodeFile(bg).getHeight());

		assertEquals(2, chooseBackground(R.id.selectSketchBack2));
		Intent camera = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written to the path the camera intent named, before the result arrives.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			f.write(jpeg(120, 160));
		}
		Bitmap before = pad.getBkBitmap();
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		// The old background bitmap is recycled when the new one replaces it.
		assertTrue(before.isRecycled());
		assertEquals(1, pad.getBackGroundType());
		assertEquals(pad.getHeight(), BitmapFactory.decodeFile(bg).getHeight());

		// Row 1 clears the background: empty stored path, no bitmap, type 0.
		assertEquals(1, chooseBackground(R.id.selectSketchBack1));
		assertEquals("", value(url, id));
		assertNull(pad.getBkBitmap());
		assertEquals(0, pad.getBackGroundType());
	}
}
