/*
 * Starts the launcher activity under Robolectric with native graphics and checks what the app's
 * start sets up, where each main-menu entry leads, how a result clears the storage folders, and
 * how the content provider answers table URIs. Every test runs with external storage reported as
 * mounted.
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orgcent.crash.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, its main menu and its content provider, as the phone runs them: the manifest's
 * application and launcher under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/** The phone's storage is mounted. */
	@Before
	public void mountStorage() {
		// Runs before each test, so code reading the external storage state sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private ActivityStart start() {
		// setup drives the activity through create, start and resume and makes it visible, so its
		// views exist.
		return Robolectric.buildActivity(ActivityStart.class).setup().get();
	}

	/** The start command of the README: writes the launcher's screen to a PNG and prints its path. */
	@Test
	public void startShowsMenuAndWritesScreen() throws Exception {
		// Checked before any activity is built, so both must come from the application's own
		// start.
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		ActivityStart menu = start();
		int[] ids = { R.id.mainmenu_skectch, R.id.mainmenu_camera, R.id.mainmenu_excel, R.id.mainmenu_cad,
				R.id.mainmenu_service };
		for (int id : ids) {
			View v = menu.findViewById(id);
			assertEquals(View.VISIBLE, v.getVisibility());
			assertTrue(v.hasOnClickListeners());
		}
		// Both folders must exist after start; the next test fills and empties them.
		assertTrue(new File(Constant.SDCARD + "icon").isDirectory());
		assertTrue(new File(Constant.SDCARD + "picture").isDirectory());

		View root = menu.getWindow().getDecorView();
		// The root has a size only because setup made the window visible; the whole decor view is
		// drawn into an ARGB bitmap.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The project.build.directory property chooses the folder, falling back to target relative
		// to the working directory.
		File png = new File(System.getProperty("project.build.directory", "target"), "screens/ActivityStart.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Launcher screen: " + png.getAbsolutePath());
	}

	private Intent clickAndGetStarted(ActivityStart menu, int id) {
		menu.findViewById(id).performClick();
		// Takes the started intent off the shadow's queue, so each call sees only the latest
		// click's intent.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void menuEntriesOpenTheirScreensAndOkResultEmptiesFolders() throws Exception {
		ActivityStart menu = start();
		Intent sketch = clickAndGetStarted(menu, R.id.mainmenu_skectch);
		assertEquals(SketchGridViewActivity.class.getName(), sketch.getComponent().getClassName());
		// The default of true means this passes only when the extra is present and false.
		assertFalse(sketch.getExtras().getBoolean("isBmpSketch", true));
		Intent camera = clickAndGetStarted(menu, R.id.mainmenu_camera);
		assertEquals(SketchGridViewActivity.class.getName(), camera.getComponent().getClassName());
		assertTrue(camera.getExtras().getBoolean("isBmpSketch"));
		assertEquals(ExcelModelListActivity.class.getName(),
				clickAndGetStarted(menu, R.id.mainmenu_excel).getComponent().getClassName());
		assertEquals(ServiceMainActivity.class.getName(),
				clickAndGetStarted(menu, R.id.mainmenu_service).getComponent().getClassName());
		menu.findViewById(R.id.mainmenu_cad).performClick();
		// The CAD entry opens no screen and only shows a toast.
		assertEquals(menu.getString(R.string.cad_wait), ShadowToast.getTextOfLatestToast());

		File icon = new File(Constant.SDCARD + "icon/a.png");
		File picture = new File(Constant.SDCARD + "picture/b.png");
		assertTrue(icon.createNewFile() && picture.createNewFile());
		// A cancelled result leaves the files in place and keeps the activity open.
		menu.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertTrue(icon.exists() && !menu.isFinishing());
		// An OK result deletes the files in both folders and finishes the menu.
		menu.onActivityResult(0, Activity.RESULT_OK, null);
		assertFalse(icon.exists());
		assertFalse(picture.exists());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void providerAnswersTableUris() {
		// A row is inserted directly through the helper, then read back through the provider.
		new DBOpenHelper(RuntimeEnvironment.getApplication()).execSQL(
				"insert into excelModeTable (model_id, model_name) values ('7', 'Walls')");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri table = Uri.parse("content://com.Bralatro.iMeter.sketch3/excelModeTable");
		// A table URI gets the dir type and a URI ending in an id gets the item type, each naming
		// its table.
		assertEquals("vnd.android.cursor.dir/vnd.com.Bralatro.iMeter.sketch3.excelModeTable",
				resolver.getType(table));
		assertEquals("vnd.android.cursor.item/vnd.com.Bralatro.iMeter.sketch3.sketchNoteTable2",
				resolver.getType(Uri.parse("content://com.Bralatro.iMeter.sketch3/sketchNoteTable2/3")));
		try (Cursor all = resolver.query(table, null, null, null, null)) {
			assertEquals(1, all.getCount());
		}
		try (Cursor one = resolver.query(Uri.withAppendedPath(table, "7"), null, null, null, null)) {
			assertTrue(one.moveToFirst());
			// Column index 2 holds model_name in what the query returns.
			assertEquals("Walls", one.getString(2));
		}
		try (Cursor none = resolver.query(Uri.withAppendedPath(table, "8"), null, null, null, null)) {
			// An id with no row gives an empty cursor, not null.
			assertEquals(0, none.getCount());
		}
		// A table the provider does not know makes getType throw.
		assertThrows(IllegalArgumentException.class,
				() -> resolver.getType(Uri.parse("content://com.Bralatro.iMeter.sketch3/unknownTable")));
	}
}
