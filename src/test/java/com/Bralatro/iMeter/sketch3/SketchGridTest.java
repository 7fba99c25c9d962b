/*
 * Exercises the sketch list screen in its two kinds, each opened from the main menu by openList.
 * The sketch kind uses table sketchInfoTable2 and thumbnails in ListShot2; the photo kind uses
 * sketchInfoTable and ListShot. setUp deletes everything under Constant.SDCARD and opens the app's
 * database through DBOpenHelper. Tests seed rows and thumbnail files with addSketch, drive the
 * screen, and then check rows and files directly. The dialog helpers type a name, press OK and
 * idle the main looper. Camera and gallery answers are fed back with receiveResult. gridCtl keeps
 * the newest list's controller so a test can take it through pause, stop and destroy.
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.SingleSketchView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Sketch and photo lists (SketchGridViewActivity), each job run from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchGridTest {

	/**
	 * Opened on the application context, so rows inserted here show up in the list and rows the
	 * list writes can be queried back.
	 */
	private DBOpenHelper db;
	private ActivityController<SketchGridViewActivity> gridCtl; // the newest list opened

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reports Bluetooth LE as present on the shadow package manager for every activity these
		// tests start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The thumbnail task runs where it is started; its results still go through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Removes the whole SD card tree, root included, so thumbnails, pictures and id numbering
		// left by an earlier test cannot affect this one.
		wipe(new File(Constant.SDCARD));
		db = new DBOpenHelper(RuntimeEnvironment.getApplication());
	}

	/**
	 * Depth-first, because File.delete fails on a non-empty folder. listFiles returns null for
	 * plain files and missing paths, which ends the recursion.
	 */
	private static void wipe(File f) {
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) wipe(k);
		f.delete();
	}

	private static void idle() {
		// Runs every main-looper task due within the next 100 ms of fake time, including delayed
		// posts, not only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Main menu, then the sketch entry (photo false) or the camera entry (photo true). */
	private SketchGridViewActivity openList(boolean photo) {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(photo ? R.id.mainmenu_camera : R.id.mainmenu_skectch).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		// The controller is kept in gridCtl so a test can later destroy this activity.
		gridCtl = Robolectric.buildActivity(SketchGridViewActivity.class, intent).setup();
		// Lets the thumbnail task's results, posted to the main looper, reach the adapter before
		// the list is returned.
		idle();
		return gridCtl.get();
	}

	/**
	 * Red picture whose right half (leftRight) or bottom half is blue, so a test can tell how a
	 * saved copy was turned. For 300 × 150 with leftRight, the blue clip is x 150 to 300.
	 */
	private static Bitmap twoColour(int w, int h, boolean leftRight) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		c.clipRect(leftRight ? w / 2 : 0, leftRight ? 0 : h / 2, w, h);
		c.drawColor(Color.BLUE);
		return b;
	}

	private static void write(Bitmap b, File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the halves keep exact colours; PNG ignores the quality value.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A stored sketch with its thumbnail (w x h) under ListShot or ListShot2. */
	private void addSketch(boolean photo, String id, String name, String bmpUrl, int w, int h) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("sketch_id", id);
		cv.put("sketch_name", name);
		cv.put("bmp_url", bmpUrl);
		// The flag is stored as the text "false", not as a number.
		cv.put("chosen", "false");
		db.insert(photo ? "sketchInfoTable" : "sketchInfoTable2", null, cv);
		// The thumbnail file is named by the id alone, with no extension, and is always split top
		// and bottom.
		write(twoColour(w, h, false), new File(Constant.SDCARD + (photo ? "ListShot/" : "ListShot2/") + id));
	}

	private int rows(String table, String id) {
		Cursor c = db.rawQuery("select * from " + table + " where sketch_id=?", new String[] { id });
		int n = c.getCount();
		c.close();
		return n;
	}

	private static SingleSketchView item(SketchGridViewActivity g, int i) {
		return (SingleSketchView) ((GridView) g.findViewById(R.id.gridViewSketch)).getAdapter().getItem(i);
	}

	private static boolean marked(GridView gv, int i) {
		// getChildAt counts laid-out children, which match adapter positions only while the whole
		// list fits on screen, as it does with two rows.
		return gv.getChildAt(i).findViewById(R.id.sketch_item_check).getVisibility() == View.VISIBLE;
	}

	/** Types name into the newest name dialog and presses OK. */
	private static void dialogOk(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static boolean redder(int px) {
		// Wide thresholds tolerate the colour blending from scaling and JPEG saving.
		return Color.red(px) > 200 && Color.blue(px) < 80;
	}

	private static boolean bluer(int px) {
		return Color.blue(px) > 200 && Color.red(px) < 80;
	}

	@Test
	public void listShowsStoredSketchesOfItsKindWithThumbnails() throws Exception {
		addSketch(false, "Sketch000001", "Hall", null, 40, 60);
		addSketch(false, "Sketch000002", "Roof", null, 50, 30);
		addSketch(true, "Sketch000001", "Photo", null, 20, 20);
		SketchGridViewActivity grid = openList(false);
		GridView gv = (GridView) grid.findViewById(R.id.gridViewSketch);
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals("Hall", item(grid, 0).getTitle());
		// Roof's thumbnail was written 50 wide, and the item keeps that width.
		assertEquals(50, item(grid, 1).getImage().getWidth());
		assertEquals("Roof", ((TextView) gv.getChildAt(1).findViewById(R.id.sketch_item_title)).getText().toString());
		assertEquals(grid.getString(R.string.sketch_list), ((TextView) grid.findViewById(R.id.sketchNameView)).getText().toString());

		SketchGridViewActivity photos = openList(true);
		// Both tables hold Sketch000001, yet the photo list shows only the photo table's row.
		assertEquals(1, ((GridView) photos.findViewById(R.id.gridViewSketch)).getAdapter().getCount());
		assertEquals("Photo", item(photos, 0).getTitle());
	}

	@Test
	public void sketchWithoutThumbnailKeepsItsPlaceAndListClosesCleanly() throws Exception {
		addSketch(false, "Sketch000001", "Hall", null, 40, 60);
		addSketch(false, "Sketch000002", "Roof", null, 50, 30);
		assertTrue(new File(Constant.SDCARD + "ListShot2/Sketch000001").delete());
		SketchGridViewActivity grid = openList(false);
		GridView gv = (GridView) grid.findViewById(R.id.gridViewSketch);
		assertEquals(2, gv.getAdapter().getCount());
		// The sketch whose thumbnail is gone keeps its row, with a null image, instead of dropping
		// out or shifting Roof up.
		assertNull(item(grid, 0).getImage());
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		assertEquals("Sketch000002", shadowOf(grid).getNextStartedActivity().getStringExtra("sketch_id"));
		// a new sketch whose pad comes back without OK has no thumbnail yet
		grid.findViewById(R.id.share).performClick();
		dialogOk("Attic");
		// The pad is answered with RESULT_CANCELED and no data, so no thumbnail comes back for the
		// new sketch.
		shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// Closing the list must not throw after these cases.
		gridCtl.pause().stop().destroy();
	}

	@Test
	public void newSketchStoresRowAndOpensPadEmptyNameStoresNothing() throws Exception {
		addSketch(false, "Sketch000001", "Hall", null, 40, 60);
		SketchGridViewActivity grid = openList(false);
		grid.findViewById(R.id.share).performClick();
		dialogOk("Kitchen");
		// One sketch is stored, so the new one becomes Sketch000002.
		assertEquals(1, rows("sketchInfoTable2", "Sketch000002"));
		Intent pad = shadowOf(grid).getNextStartedActivity();
		assertEquals(MeasureActivity.class.getName(), pad.getComponent().getClassName());
		assertEquals("Sketch000002", pad.getStringExtra("sketch_id"));
		// The sketch kind opens the pad without a background picture.
		assertFalse(pad.getBooleanExtra("isBmpSketch", true));

		grid.findViewById(R.id.share).performClick();
		// The proposed name counts the stored sketches.
		assertEquals(grid.getString(R.string.scene) + "3",
				((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		// With an empty name no row is written and no pad is started. Sketch000003 would have been
		// the next id.
		dialogOk("");
		assertEquals(0, rows("sketchInfoTable2", "Sketch000003"));
		assertNull(shadowOf(grid).getNextStartedActivity());
	}

	@Test
	public void newPhotoSketchFromCameraIsTurnedUprightScaledAndStored() throws Exception {
		SketchGridViewActivity grid = openList(true);
		grid.findViewById(R.id.share).performClick();
		dialogOk("Yard");
		// In the choice dialog, selectSketchBack2 starts the camera and selectSketchBack3 opens a
		// gallery chooser.
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.selectSketchBack2).performClick();
		Intent camera = shadowOf(grid).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write into this file, which must be the sketch's picture path
		// checked below.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes a landscape picture: red left half, blue right half.
		write(twoColour(300, 150, true), new File(out.getPath()));
		shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();

		String path = Constant.SDCARD + "image/Sketch000001.jpg";
		assertEquals(path, out.getPath());
		Cursor c = db.rawQuery("select bmp_url, sketch_name from sketchInfoTable where sketch_id='Sketch000001'", null);
		assertTrue(c.moveToFirst());
		assertEquals(path, c.getString(0));
		assertEquals("Yard", c.getString(1));
		c.close();
		Bitmap saved = BitmapFactory.decodeFile(path);
		View gv = grid.findViewById(R.id.gridViewSketch);
		// The stored picture is scaled to the grid's measured size, whatever size the camera gave.
		assertEquals(gv.getMeasuredWidth(), saved.getWidth());
		assertEquals(gv.getMeasuredHeight(), saved.getHeight());
		// Turned a quarter clockwise: the left (red) half is now on top.
		assertTrue(redder(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 8)));
		assertTrue(bluer(saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 7 / 8)));
		Intent pad = shadowOf(grid).getNextStartedActivity();
		assertEquals("Sketch000001", pad.getStringExtra("sketch_id"));
		assertTrue(pad.getBooleanExtra("isBmpSketch", false));
	}

	@Test
	public void galleryPictureTallerThanWideIsNotTurned() throws Exception {
		SketchGridViewActivity grid = openList(true);
		grid.findViewById(R.id.share).performClick();
		dialogOk("Door");
		ShadowDialog.getLatestDialog().findViewById(R.id.selectSketchBack3).performClick();
		Intent chooser = shadowOf(grid).getNextStartedActivity();
		// The gallery is offered through a chooser intent, whose result is answered here with the
		// picked file's URI.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		write(twoColour(100, 200, false), picked);
		shadowOf(grid).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();

		Bitmap saved = BitmapFactory.decodeFile(Constant.SDCARD + "image/Sketch000001.jpg");
		// Red stays on top and blue at the bottom, as in the 100 × 200 source, so a picture taller
		// than wide is saved without turning.
		assertTrue(redder(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 8)));
		assertTrue(bluer(saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 7 / 8)));
		assertEquals(1, rows("sketchInfoTable", "Sketch000001"));
		// After storing the row, the pad is started for the new sketch.
		assertNotNull(shadowOf(grid).getNextStartedActivity());
	}

	@Test
	public void cancelledPictureStoresNoSketch() {
		SketchGridViewActivity grid = openList(true);
		grid.findViewById(R.id.share).performClick();
		dialogOk("Gate");
		ShadowDialog.getLatestDialog().findViewById(R.id.selectSketchBack2).performClick();
		// Whichever intent the camera choice started is answered as cancelled.
		shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(0, rows("sketchInfoTable", "Sketch000001"));
		// A cancelled picture stores no row and starts no pad.
		assertNull(shadowOf(grid).getNextStartedActivity());
	}

	@Test
	public void longPressOrOpenMarksAndDeleteRemovesRowsThumbnailAndBackground() throws Exception {
		File back = new File(Constant.SDCARD + "image/Sketch000001.jpg");
		// A background picture that Yard's bmp_url points to, so the test can check that delete
		// removes it.
		write(twoColour(10, 10, false), back);
		addSketch(true, "Sketch000001", "Yard", back.getPath(), 40, 60);
		addSketch(true, "Sketch000002", "Gate", null, 40, 60);
		// Child rows for Sketch000001 in three related tables, so the test can check that delete
		// reaches them all.
		for (String t : new String[] { "lineInfoTable", "sketchDataInfoTable", "sketchNoteTable" }) {
			ContentValues cv = new ContentValues();
			cv.put("sketch_id", "Sketch000001");
			db.insert(t, null, cv);
		}
		SketchGridViewActivity grid = openList(true);
		GridView gv = (GridView) grid.findViewById(R.id.gridViewSketch);
		// The long-click listener is called directly with the second row's view.
		gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(1), 1, 1);
		idle();
		assertFalse(marked(gv, 0));
		assertTrue(marked(gv, 1));
		// Opening a sketch marks it instead: delete then acts on the opened one.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		idle();
		assertTrue(marked(gv, 0));
		assertFalse(marked(gv, 1));

		// The refreshs button deletes the marked sketch, its rows in all four tables, its
		// background picture and its thumbnail.
		grid.findViewById(R.id.refreshs).performClick();
		idle();
		for (String t : new String[] { "sketchInfoTable", "lineInfoTable", "sketchDataInfoTable", "sketchNoteTable" })
			assertEquals(t, 0, rows(t, "Sketch000001"));
		assertFalse(back.exists());
		assertFalse(new File(Constant.SDCARD + "ListShot/Sketch000001").exists());
		assertEquals(1, gv.getAdapter().getCount());
		assertEquals("Gate", item(grid, 0).getTitle());
		assertFalse(marked(gv, 0));

		// Nothing is selected now: delete does nothing.
		grid.findViewById(R.id.refreshs).performClick();
		assertEquals(1, rows("sketchInfoTable", "Sketch000002"));
		assertEquals(1, gv.getAdapter().getCount());
	}

	@Test
	public void backFromPadShowsNewNameAndThumbnail() throws Exception {
		addSketch(false, "Sketch000001", "Hall", null, 40, 60);
		SketchGridViewActivity grid = openList(false);
		GridView gv = (GridView) grid.findViewById(R.id.gridViewSketch);
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		// The pad is built from the intent the list started, so it opens Hall.
		MeasureActivity pad = Robolectric.buildActivity(MeasureActivity.class, open).setup().get();
		idle();
		// Tapping the title opens the rename dialog that dialogOk fills in.
		pad.findViewById(R.id.sketchNameView).performClick();
		dialogOk("Cellar");
		pad.findViewById(R.id.backId).performClick();
		assertTrue(pad.isFinishing());
		// The pad's result code and intent are handed back to the list, as the system would do
		// when the pad finishes.
		shadowOf(grid).receiveResult(open, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		idle();

		assertEquals("Cellar", item(grid, 0).getTitle());
		assertEquals("Cellar", ((TextView) gv.getChildAt(0).findViewById(R.id.sketch_item_title)).getText().toString());
		Bitmap thumb = item(grid, 0).getImage();
		View window = pad.getWindow().getDecorView();
		// The new thumbnail matches the pad's whole window in size, not the grid cell.
		assertEquals(window.getWidth(), thumb.getWidth());
		assertEquals(window.getHeight(), thumb.getHeight());
	}
}
