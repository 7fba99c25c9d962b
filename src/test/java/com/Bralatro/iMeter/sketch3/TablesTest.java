/*
 * Robolectric tests that drive the template and project screens with real clicks, starting from
 * the main menu, and check both what the screens show and what lands in excelModeTable,
 * excelProjectTable and excelLineTable. The helpers chain together. openTemplates starts the
 * template list, and add answers the name dialog and returns the intent it started. template runs
 * the column editor and feeds its result back to the list, and project opens the first template's
 * project list and adds a project there. Each test then builds activities from the intents those
 * helpers capture. setUp must run first so Bluetooth LE, mounted storage and at-once AsyncTasks
 * are in place.
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Templates, template editor, project list, project table and its PDF, driven from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TablesTest {
	private Context app;
	/**
	 * A second helper on the app's database, used only to read back or seed the rows the
	 * activities work on.
	 */
	private DBOpenHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the phone: Bluetooth LE and mounted storage
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs each AsyncTask's background work at once on the calling thread, so tests need not
		// wait on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = new DBOpenHelper(app);
	}

	private static void idle() {
		// Runs everything queued on the paused main looper. add and the PDF share step need this
		// before their outcome can be checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ExcelModelListActivity openTemplates() {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.mainmenu_excel).performClick();
		return Robolectric.buildActivity(ExcelModelListActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
	}

	/** Presses the title bar's add button and answers the name dialog. */
	private Intent add(Activity a, String name) {
		// R.id.share is the title bar's add button here. Its dialog's view is the EditText read on
		// the next lines.
		a.findViewById(R.id.share).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Gives null when nothing was started, as with an empty name.
		return shadowOf(a).getNextStartedActivity();
	}

	private static View row(ListActivity a, int pos) {
		ListView lv = a.getListView();
		// A ListView has no children until it is measured and laid out, so getChildAt would give
		// null without these steps. 480×800 leaves room for the few rows these tests make, and
		// getChildAt counts visible children, so pos matches the adapter position only while the
		// list is scrolled to the top.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(pos);
	}

	private static void tap(ListActivity a, int pos) {
		// Position and id are both passed as pos, since the activities are only checked on what
		// they start for the tapped row.
		a.getListView().performItemClick(row(a, pos), pos, pos);
	}

	/** Adds a template, names its first columns in the editor and closes the editor. */
	private ExcelModelListActivity template(String name, String... columns) {
		ExcelModelListActivity list = openTemplates();
		Intent edit = add(list, name);
		ExcelModelActivity editor = Robolectric.buildActivity(ExcelModelActivity.class, edit).setup().get();
		for (int i = 0; i < columns.length; i++)
			((EditText) editor.findViewById(R.id.colume1 + i)).setText(columns[i]);
		editor.findViewById(R.id.backId).performClick();
		// The list reloads only when the editor's result is handed back, so a template made here
		// shows up in the list from this point.
		shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return list;
	}

	/** Opens the project list of the list's first template and adds a project there. */
	private Intent project(ExcelModelListActivity list, String name) {
		// Always taps row 0, so with several templates the first one is used.
		tap(list, 0);
		return add(Robolectric.buildActivity(ExcelProjectListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get(), name);
	}

	private static List<EditText> cells(Activity a) {
		List<EditText> out = new ArrayList<EditText>();
		// Depth-first over project_table gives the cells row by row, then column by column. For
		// example, with three shown columns, index 3 is the first cell of the second row.
		collect(a.findViewById(R.id.project_table), out);
		return out;
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static void fill(List<EditText> cells, int from, String... values) {
		for (int i = 0; i < values.length; i++)
			cells.get(from + i).setText(values[i]);
	}

	private int count(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		int n = c.getCount();
		// The cursor is closed here so that callers get a plain count.
		c.close();
		return n;
	}

	@Test
	public void templatesAddEditDeleteAndOpen() {
		ExcelModelListActivity list = openTemplates();
		// An empty name starts no editor and stores no template.
		assertNull(add(list, ""));
		assertEquals(0, count("select * from excelModeTable"));

		Intent edit = add(list, "Rooms");
		assertEquals(ExcelModelActivity.class.getName(), edit.getComponent().getClassName());
		String modelId = edit.getStringExtra("model_id");
		Cursor c = db.rawQuery("select * from excelModeTable where model_id=?", new String[] { modelId });
		assertTrue(c.moveToNext());
		assertEquals("Rooms", c.getString(2));
		for (int i = 0; i < 7; i++)
			assertEquals(app.getString(R.string.colume1 + i), c.getString(i + 3));
		c.close();

		// Any result the editor sends back makes the list reload and show the new row.
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result", "flash data"));
		row(list, 0).findViewById(R.id.data_model_edit).performClick();
		assertEquals(modelId, shadowOf(list).getNextStartedActivity().getStringExtra("model_id"));

		tap(list, 0);
		Intent projects = shadowOf(list).getNextStartedActivity();
		assertEquals(ExcelProjectListActivity.class.getName(), projects.getComponent().getClassName());
		assertEquals(modelId, projects.getStringExtra("model_id"));
		assertEquals("Rooms", projects.getStringExtra("model_name"));

		// a project with a row under this template, and one under another template
		for (String[] p : new String[][] { { "p1", modelId }, { "p2", "other" } }) {
			ContentValues v = new ContentValues();
			v.put("project_id", p[0]);
			v.put("model_id", p[1]);
			db.insert("excelProjectTable", null, v);
			v = new ContentValues();
			v.put("line_id", "line1");
			v.put("project_id", p[0]);
			db.insert("excelLineTable", null, v);
		}
		row(list, 0).findViewById(R.id.data_model_delete).performClick();
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(0, count("select * from excelModeTable"));
		assertEquals(0, count("select * from excelProjectTable where model_id=?", modelId));
		assertEquals(0, count("select * from excelLineTable where project_id='p1'"));
		assertEquals(1, count("select * from excelLineTable where project_id='p2'"));
	}

	@Test
	public void editorLoadsAndSavesColumnNames() {
		ExcelModelListActivity list = openTemplates();
		Intent edit = add(list, "Walls");
		// The new template is in the database but not in the list until the editor reports back.
		assertEquals(0, list.getListAdapter().getCount());
		// an editor closed with no result leaves the list as it is
		shadowOf(list).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertEquals(0, list.getListAdapter().getCount());
		// The editor is opened again from the same intent and shows the seven default names.
		ExcelModelActivity editor = Robolectric.buildActivity(ExcelModelActivity.class, edit).setup().get();
		for (int i = 0; i < 7; i++)
			assertEquals(app.getString(R.string.colume1 + i), ((EditText) editor.findViewById(R.id.colume1 + i)).getText().toString());
		((EditText) editor.findViewById(R.id.colume1)).setText("Wall");

		editor.findViewById(R.id.backId).performClick();
		// The back button saves, shows the save_success toast and finishes. Only colume1 changes,
		// so colume2 keeps its default.
		assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		Cursor c = db.rawQuery("select colume1, colume2 from excelModeTable", null);
		assertTrue(c.moveToNext());
		assertEquals("Wall", c.getString(0));
		assertEquals(app.getString(R.string.colume2), c.getString(1));
		c.close();

		shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Walls", ((TextView) row(list, 0).findViewById(R.id.data_model_title)).getText().toString());
	}

	@Test
	public void projectListNewOpenDelete() {
		ExcelModelListActivity list = template("Rooms");
		ContentValues v = new ContentValues();
		// A project under another template must be neither listed here nor removed by the later
		// delete, as the final count of 1 shows.
		v.put("project_id", "elsewhere");
		v.put("model_id", "other");
		db.insert("excelProjectTable", null, v);
		tap(list, 0);
		Intent start = shadowOf(list).getNextStartedActivity();
		ExcelProjectListActivity projects = Robolectric.buildActivity(ExcelProjectListActivity.class, start).setup().get();
		assertEquals("Rooms", ((TextView) projects.findViewById(R.id.sketchNameView)).getText().toString());
		assertEquals(0, projects.getListAdapter().getCount());

		assertNull(add(projects, ""));
		Intent open = add(projects, "Flat 1");
		assertEquals(ExcelProjectActivity.class.getName(), open.getComponent().getClassName());
		String projectId = open.getStringExtra("project_id");
		assertEquals("Flat 1", open.getStringExtra("project_name"));
		// The new project carries the template's model_id, so the table screen knows which columns
		// to show.
		assertEquals(start.getStringExtra("model_id"), open.getStringExtra("model_id"));
		assertEquals(1, count("select * from excelProjectTable where project_id=? and project_name='Flat 1' and model_id=?",
				projectId, start.getStringExtra("model_id")));
		assertEquals(1, projects.getListAdapter().getCount());

		// a template with no renamed column shows all seven
		ExcelProjectActivity table = Robolectric.buildActivity(ExcelProjectActivity.class, open).setup().get();
		// No column was renamed, so all seven are shown and the first row has seven cells.
		assertEquals(7, cells(table).size());
		assertEquals(View.VISIBLE, table.findViewById(R.id.colume7).getVisibility());

		tap(projects, 0);
		Intent again = shadowOf(projects).getNextStartedActivity();
		assertEquals(projectId, again.getStringExtra("project_id"));
		assertEquals("Flat 1", again.getStringExtra("project_name"));

		// The project table screen opened above has left one stored line for the project, and
		// deleting the project removes it too.
		assertEquals(1, count("select * from excelLineTable where project_id=?", projectId));
		row(projects, 0).findViewById(R.id.data_model_delete).performClick();
		assertEquals(0, projects.getListAdapter().getCount());
		assertEquals(0, count("select * from excelProjectTable where project_id=?", projectId));
		assertEquals(0, count("select * from excelLineTable where project_id=?", projectId));
		assertEquals(1, count("select * from excelProjectTable"));
	}

	@Test
	public void projectTableRowsSaveAndReload() {
		// Three named columns, so colume4 to colume7 are GONE and each row has three cells.
		Intent open = project(template("Rooms", "Room", "Len", "Wid"), "Flat 2");
		ExcelProjectActivity table = Robolectric.buildActivity(ExcelProjectActivity.class, open).setup().get();
		assertEquals("Len", ((TextView) table.findViewById(R.id.colume2)).getText().toString());
		assertEquals(View.VISIBLE, table.findViewById(R.id.colume3).getVisibility());
		assertEquals(View.GONE, table.findViewById(R.id.colume4).getVisibility());
		assertEquals(3, cells(table).size());

		// R.id.refreshs adds a row, but only when the last row has no empty cell. It refuses with
		// the input_currrent_row toast when all three cells are empty, adds three cells when all
		// are filled, and refuses again when only the third is empty.
		View addRow = table.findViewById(R.id.refreshs);
		addRow.performClick();
		assertEquals(app.getString(R.string.input_currrent_row), ShadowToast.getTextOfLatestToast());
		assertEquals(3, cells(table).size());
		fill(cells(table), 0, "Hall", "4.5m", "2.1m");
		addRow.performClick();
		assertEquals(6, cells(table).size());
		fill(cells(table), 3, "Bath", "2m");
		// Cleared so that the assert after the next click sees a new toast, not the earlier one.
		ShadowToast.reset();
		addRow.performClick();
		assertEquals(app.getString(R.string.input_currrent_row), ShadowToast.getTextOfLatestToast());
		assertEquals(6, cells(table).size());

		table.findViewById(R.id.backId).performClick();
		assertTrue(table.isFinishing());
		// Back saves the lines to the database and writes a file named after the project under
		// Constant.SDCARD + "excel/". The empty third cell is stored as ''.
		assertTrue(new File(Constant.SDCARD + "excel/Flat 2").length() > 0);
		assertEquals(1, count("select * from excelLineTable where project_id=? and colume1='Bath' and colume2='2m' and colume3=''",
				open.getStringExtra("project_id")));

		// A fresh screen on the same intent reloads both rows, with the empty cell kept empty.
		List<EditText> cells = cells(Robolectric.buildActivity(ExcelProjectActivity.class, open).setup().get());
		assertEquals(6, cells.size());
		String[] want = { "Hall", "4.5m", "2.1m", "Bath", "2m", "" };
		for (int i = 0; i < 6; i++)
			assertEquals(want[i], cells.get(i).getText().toString());
	}

	@Test
	public void pdfExportHasShownColumnsAndRows() throws Exception {
		Intent open = project(template("Rooms", "Room", "Len"), "Flat 3");
		ExcelProjectActivity table = Robolectric.buildActivity(ExcelProjectActivity.class, open).setup().get();
		fill(cells(table), 0, "Hall", "4.5m");
		table.findViewById(R.id.refreshs).performClick();
		fill(cells(table), 2, "Bath", "2m");

		// R.id.share here writes Constant.SDCARD + "PDF/<project_id>.pdf", and idle() lets that
		// finish before the chooser is started. The chooser wraps a view intent of type
		// application/pdf on that path.
		table.findViewById(R.id.share).performClick();
		idle();
		String path = Constant.SDCARD + "PDF/" + open.getStringExtra("project_id") + ".pdf";
		Intent chooser = shadowOf(table).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertEquals(path, view.getData().getPath());

		PdfReader pdf = new PdfReader(path);
		assertEquals(1, pdf.getNumberOfPages());
		// The page holds at least one XObject, such as an image, besides its text.
		assertTrue(pdf.getPageResources(1).getAsDict(PdfName.XOBJECT).size() > 0);
		String text = PdfTextExtractor.getTextFromPage(pdf, 1);
		pdf.close();
		// The project name comes first, then the header and the rows, and only the two shown
		// columns appear.
		assertEquals("Flat 3\nRoom Len\nHall 4.5m\nBath 2m", text.trim());
	}
}
