/*
 * Drives the app's Bluetooth flow end to end under Robolectric with simulated LaserMeter devices.
 * A host screen (the sketch pad or a project table) is opened through the main menu, its Bluetooth
 * icon opens the scan screen, a meter is chosen there, and the scan result is handed back to the
 * host the way the system would. Main-looper time only moves when idle is called, so the 10 s
 * scan, the connect dialog and the 30 s timeout are checked at exact moments. The link lives in
 * the ACSUtility singleton, which outlasts screens, so tests reopen screens to see it persist and
 * tearDown closes it. Results are read from the icon drawable, the measure button's enabled state,
 * toasts and what SketchXmlTools stored.
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.adapter.DevicesListAdapter;
import com.Bralatro.iMeter.sketch3.stubs.LaserMeter;
import com.Bralatro.iMeter.sketch3.util.ACSUtility;
import com.Bralatro.iMeter.sketch3.util.MeasureData;
import com.Bralatro.iMeter.sketch3.util.SketchXmlTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The Bluetooth meter (stand-in: stubs' LaserMeter), scanned, linked and read from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * The same application the activities run in, so system services, strings and stored settings
	 * match what the screens see.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothAdapter adapter;
	/**
	 * Two meters with different names and addresses; the assertions expect readings from text with
	 * three decimals ("2.345m", "4.250m") and from d8 without padding ("27.5m", "8.0m").
	 */
	private LaserMeter d8, text;
	private ActivityController<SketchGridViewActivity> grid;
	/**
	 * Kept by scan() so back() can deliver the result against the very intent the host started.
	 */
	private Intent request; // the host's latest startActivityForResult

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run inline, so their database and file work is done before the next
		// assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// MeasureActivity finishes at once on a phone without BLE (see MeasureActivityTest), so
		// the feature is switched on for every test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		// With the adapter enabled, the icon goes straight to the scan screen;
		// iconAsksToTurnBluetoothOnWhenOff covers the disabled case.
		shadowOf(adapter).setEnabled(true);
		d8 = new LaserMeter("Meter D8", "00:11:22:33:44:D8");
		text = new LaserMeter("Meter T2", "00:11:22:33:44:55");
	}

	@After
	public void tearDown() {
		// The singleton keeps its link and callback across tests; without closing it the next test
		// would start already linked.
		ACSUtility.getInstance().closeACSUtility(); // the link outlives screens, not tests
	}

	/**
	 * Runs every main-looper task that falls due within ms; idle(0) runs only tasks already due,
	 * such as posted activity starts.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Main menu, sketch entry, a new sketch named in the dialog: its sketch pad. */
	private ActivityController<MeasureActivity> openSketch() {
		// Each call builds a fresh main menu, so a test can open the pad and a project table one
		// after another.
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.mainmenu_skectch).performClick();
		grid = Robolectric.buildActivity(SketchGridViewActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		grid.get().findViewById(R.id.share).performClick();
		// Accepting the dialog keeps the default sketch name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted start of the new sketch run before the started intent is read.
		idle(0);
		return Robolectric.buildActivity(MeasureActivity.class, shadowOf(grid.get()).getNextStartedActivity()).setup();
	}

	/** Main menu, tables: a new template, a new project in it: the project's table. */
	private ActivityController<ExcelProjectActivity> openProject() {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.mainmenu_excel).performClick();
		ExcelModelListActivity models = Robolectric.buildActivity(ExcelModelListActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		// name() returns the intent the template list started for the new template's editor.
		Intent edit = name(models, "Rooms");
		ExcelModelActivity editor = Robolectric.buildActivity(ExcelModelActivity.class, edit).setup().get();
		editor.findViewById(R.id.backId).performClick();
		// Hands the editor's result back to the list so the new template appears as item 0, which
		// is then tapped.
		shadowOf(models).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		models.getListView().performItemClick(null, 0, 0);
		ExcelProjectListActivity projects = Robolectric.buildActivity(ExcelProjectListActivity.class,
				shadowOf(models).getNextStartedActivity()).setup().get();
		// Naming a project in the project list starts its table.
		return Robolectric.buildActivity(ExcelProjectActivity.class, name(projects, "Flat 1")).setup();
	}

	/** Taps the add button of a list, names the new entry: what it opens. */
	private static Intent name(Activity list, String name) {
		list.findViewById(R.id.share).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		return shadowOf(list).getNextStartedActivity();
	}

	/** Taps the host's Bluetooth icon; the scan screen it opens covers the host. */
	private ActivityController<BloothActivity> scan(ActivityController<? extends Activity> host) {
		// Clicking the icon records the started intent, which scan() must read before it can build
		// the scan screen.
		host.get().findViewById(R.id.blooth).performClick();
		request = shadowOf(host.get()).getNextStartedActivity();
		// Fails here if the icon asked to enable Bluetooth or started something else instead of
		// the scan screen.
		assertEquals(BloothActivity.class.getName(), request.getComponent().getClassName());
		// The host is paused and stopped so back() can run restart and resume, the lifecycle of a
		// screen that was covered.
		host.pause().stop();
		return Robolectric.buildActivity(BloothActivity.class, request).setup();
	}

	/** The finished scan screen hands its result to the host, which comes back to the front. */
	private void back(ActivityController<? extends Activity> host, ActivityController<BloothActivity> scan) {
		// A result is only final once the scan screen has called finish.
		assertTrue(scan.get().isFinishing());
		host.restart();
		// Restart, then the result, then resume: Android delivers onActivityResult before
		// onResume, and the host reacts to the chosen device in that window.
		shadowOf(host.get()).receiveResult(request, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
		host.resume();
		// The scan screen is torn down only after the host is at the front again.
		scan.pause().stop().destroy();
	}

	private static void choose(BloothActivity scan, LaserMeter meter) {
		DevicesListAdapter list = (DevicesListAdapter) scan.getListAdapter();
		// Rows are matched by device, not position, so the test does not depend on scan order.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getDevice(i).equals(meter.device))
				scan.getListView().performItemClick(null, i, i);
	}

	/** Scans from the host, chooses the meter and lets the link come up. */
	private void connect(ActivityController<? extends Activity> host, LaserMeter meter) {
		meter.switchOn();
		ActivityController<BloothActivity> scan = scan(host);
		// 10000 ms lets the whole scan run; at 9000 ms the progress bar is still showing.
		idle(10000);
		choose(scan.get(), meter);
		back(host, scan);
		// 100 ms is enough for the simulated link to come up and the connect dialog to close.
		idle(100);
	}

	/** Scans from the host, but the meter is out of reach by the time it is chosen: the link stays pending. */
	private void unreachable(ActivityController<? extends Activity> host, LaserMeter meter) {
		meter.switchOn();
		ActivityController<BloothActivity> scan = scan(host);
		idle(10000);
		// The meter disappears after the scan but before the choice, so the connect attempt gets
		// no answer and the link stays pending.
		meter.switchOff();
		choose(scan.get(), meter);
		back(host, scan);
	}

	private static int icon(Activity a) {
		// getCreatedFromResId tells which drawable the icon holds: R.drawable.bluetooth when
		// unlinked, bluetooth_a when linked.
		return shadowOf(((ImageView) a.findViewById(R.id.blooth)).getDrawable()).getCreatedFromResId();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.sketchNameView)).getText().toString();
	}

	/** The screen's callback as the link holds it: what a meter library reports to. */
	private static ACSUtility.IACSUtilityCallback reported() throws Exception {
		// The private callback field is read by reflection so tests can call didOpenPort and
		// didClosePort directly, as the meter library would.
		Field f = ACSUtility.class.getDeclaredField("callback");
		f.setAccessible(true);
		return (ACSUtility.IACSUtilityCallback) f.get(ACSUtility.getInstance());
	}

	/** Aims the meter at a distance and taps measure: the newest reading in the pad's measure box. */
	private static String measure(Activity a, int button, LaserMeter meter, double metres) {
		meter.setDistance(metres);
		a.findViewById(button).performClick();
		idle(100);
		// Every measure tap must leave this exact string as the last command the meter received.
		assertEquals("dt\r\n\0", meter.commands.get(meter.commands.size() - 1));
		View box = a.findViewById(R.id.editMeasure);
		// Screens without R.id.editMeasure, such as the project table, give null; their reading is
		// checked in the focused cell instead.
		return box == null ? null : ((MeasureData) box).getSelectedText();
	}

	@Test
	public void scanListsEachDeviceOnceAndChoosingReturnsIt() {
		ActivityController<MeasureActivity> pad = openSketch();
		d8.switchOn();
		text.switchOn();
		ActivityController<BloothActivity> scan = scan(pad);
		BloothActivity s = scan.get();
		assertEquals(app.getString(R.string.search_device), title(s));
		assertEquals(View.VISIBLE, s.findViewById(R.id.progress).getVisibility());
		// At 9 s the scan is still running; one more second ends it.
		idle(9000);
		assertEquals(View.VISIBLE, s.findViewById(R.id.progress).getVisibility());
		idle(1000);
		// each meter advertised ten times in the 10 s
		ListView list = s.getListView();
		// Ten adverts from each meter still give only two rows, so repeats of a device are not
		// added again.
		assertEquals(2, list.getAdapter().getCount());
		// The second row belongs to text, which was switched on after d8.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Meter T2", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.device_address)).getText().toString());
		assertEquals(app.getString(R.string.choose_deivce), title(s));
		assertEquals(View.GONE, s.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.refreshs).getVisibility());
		choose(s, text);
		// A chosen device comes back with result code 1 and the device in EXTRA_DEVICE.
		assertEquals(1, shadowOf(s).getResultCode());
		assertEquals(text.device, shadowOf(s).getResultIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		assertTrue(s.isFinishing());
	}

	@Test
	public void emptyScanSaysSoRefreshScansAgainBackReturnsMinusOne() {
		ActivityController<MeasureActivity> pad = openSketch();
		ActivityController<BloothActivity> scan = scan(pad);
		BloothActivity s = scan.get();
		idle(10000);
		// A scan that finds nothing shows the failure title and an empty list.
		assertEquals(app.getString(R.string.search_deivce_failed), title(s));
		assertEquals(0, s.getListAdapter().getCount());
		d8.switchOn();
		s.findViewById(R.id.refreshs).performClick();
		// While the new scan runs, refresh is hidden and the progress bar is shown.
		assertEquals(View.GONE, s.findViewById(R.id.refreshs).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.progress).getVisibility());
		idle(10000);
		assertEquals(1, s.getListAdapter().getCount());
		assertEquals(app.getString(R.string.choose_deivce), title(s));
		s.findViewById(R.id.backId).performClick();
		// Back gives -1, which the host treats as no device: toast, unlinked icon and a disabled
		// measure button.
		assertEquals(-1, shadowOf(s).getResultCode());
		back(pad, scan);
		assertEquals(app.getString(R.string.no_device_selection), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bluetooth, icon(pad.get()));
		assertFalse(pad.get().findViewById(R.id.measBtn).isEnabled());
	}

	@Test
	public void iconAsksToTurnBluetoothOnWhenOff() {
		shadowOf(adapter).setEnabled(false);
		ActivityController<MeasureActivity> pad = openSketch();
		pad.get().findViewById(R.id.blooth).performClick();
		Intent ask = shadowOf(pad.get()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Bluetooth is enabled before the result arrives, so the host sees it on and goes on to
		// the scan screen.
		shadowOf(adapter).setEnabled(true); // the user agrees
		shadowOf(pad.get()).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.open_bluetooth_success), ShadowToast.getTextOfLatestToast());
		assertEquals(BloothActivity.class.getName(), shadowOf(pad.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void d8MeterLinksAndItsReadingsAndErrorShowInTheMeasureBox() {
		ActivityController<MeasureActivity> pad = openSketch();
		d8.switchOn();
		ActivityController<BloothActivity> scan = scan(pad);
		idle(10000);
		choose(scan.get(), d8);
		back(pad, scan);
		// The connect dialog stays open until the link is reported up.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // in progress
		idle(100);
		MeasureActivity m = pad.get();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.connetive) + "Meter D8", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bluetooth_a, icon(m));
		assertTrue(m.findViewById(R.id.measBtn).isEnabled());
		SketchXmlTools stored = new SketchXmlTools(app);
		assertTrue(stored.get_bluetooth_status());
		// The stored remote value is the device name, not its address.
		assertEquals("Meter D8", stored.get_remote_address());
		assertEquals("1.234m", measure(m, R.id.measBtn, d8, 1.234));
		assertEquals("27.5m", measure(m, R.id.measBtn, d8, 27.5));
		// A distance of 150 is reported as "error255" rather than a length.
		assertEquals("error255", measure(m, R.id.measBtn, d8, 150));
		// The box lists readings newest first, separated by spaces.
		assertEquals("error255 27.5m 1.234m", ((TextView) m.findViewById(R.id.editMeasure)).getText().toString());
	}

	@Test
	public void textMeterReadingShowsAndTheIconDisconnects() {
		ActivityController<MeasureActivity> pad = openSketch();
		connect(pad, text);
		MeasureActivity m = pad.get();
		assertEquals("2.345m", measure(m, R.id.measBtn, text, 2.345));
		// Tapping the icon while linked disconnects, and the box is emptied.
		m.findViewById(R.id.blooth).performClick();
		idle(100);
		assertEquals(app.getString(R.string.disconnetive) + "Meter T2", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bluetooth, icon(m));
		assertFalse(m.findViewById(R.id.measBtn).isEnabled());
		assertEquals("", ((TextView) m.findViewById(R.id.editMeasure)).getText().toString());
		assertFalse(new SketchXmlTools(app).get_bluetooth_status());
	}

	@Test
	public void projectTableReadingGoesIntoTheFocusedCell() {
		ActivityController<ExcelProjectActivity> table = openProject();
		ExcelProjectActivity t = table.get();
		connect(table, d8);
		assertEquals(R.drawable.bluetooth_a, icon(t));
		assertTrue(t.findViewById(R.id.btnMeas).isEnabled());
		// Child 1 of table row 1: a cell of the project's table.
		EditText cell = (EditText) ((ViewGroup) ((ViewGroup) t.findViewById(R.id.project_table)).getChildAt(1)).getChildAt(1);
		// With no cell focused, the reading is dropped.
		measure(t, R.id.btnMeas, d8, 2); // no cell has the focus
		assertEquals("", cell.getText().toString());
		cell.requestFocus();
		measure(t, R.id.btnMeas, d8, 3.5);
		assertEquals("3.5m", cell.getText().toString());
		t.findViewById(R.id.blooth).performClick();
		idle(100);
		assertEquals(R.drawable.bluetooth, icon(t));
		// After a disconnect, the same table can link to the other meter; its reading comes out as
		// "4.250m".
		connect(table, text);
		measure(t, R.id.btnMeas, text, 4.25);
		assertEquals("4.250m", cell.getText().toString());
	}

	@Test
	public void linkHoldsWhenScreensAreLeftAndReopened() {
		ActivityController<MeasureActivity> pad = openSketch();
		connect(pad, d8);
		pad.get().findViewById(R.id.backId).performClick();
		// Only the pad is destroyed; the link in the singleton stays up.
		pad.pause().stop().destroy();
		((android.widget.GridView) grid.get().findViewById(R.id.gridViewSketch)).performItemClick(null, 0, 0);
		MeasureActivity again = Robolectric.buildActivity(MeasureActivity.class,
				shadowOf(grid.get()).getNextStartedActivity()).setup().get();
		// The reopened pad shows the linked icon and measures without a new scan.
		assertEquals(R.drawable.bluetooth_a, icon(again));
		assertEquals("8.0m", measure(again, R.id.measBtn, d8, 8));
		// A different screen type sees the same link and stored device.
		ExcelProjectActivity t = openProject().get();
		assertEquals(R.drawable.bluetooth_a, icon(t));
		assertEquals("Meter D8", new SketchXmlTools(app).get_remote_address());
	}

	@Test
	public void linkLostOrNeverMadeShowsTimeOut() {
		ActivityController<MeasureActivity> pad = openSketch();
		MeasureActivity m = pad.get();
		// switched off after the scan: the link never comes up, the phone gives up after 30 s
		unreachable(pad, d8);
		// One second short of the 30 s timeout the connect dialog is still open.
		idle(29000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(1000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.conect_outtime), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bluetooth, icon(m));
		// linked, then out of reach
		connect(pad, d8);
		assertTrue(m.findViewById(R.id.measBtn).isEnabled());
		// Losing a live link gives the same timeout toast and resets icon, button and stored
		// status.
		d8.switchOff();
		idle(100);
		assertEquals(app.getString(R.string.conect_outtime), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bluetooth, icon(m));
		assertFalse(m.findViewById(R.id.measBtn).isEnabled());
		assertFalse(new SketchXmlTools(app).get_bluetooth_status());
	}

	@Test
	public void failedOpenAndCloseFromLinkThreadLeaveScreensUnlinked() throws Exception {
		ActivityController<MeasureActivity> pad = openSketch();
		MeasureActivity m = pad.get();
		unreachable(pad, d8);
		// A failed open is reported straight to the host's callback, with no port.
		reported().didOpenPort(null, false); // the connect attempt fails
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.conect_outtime), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bluetooth, icon(m));
		assertFalse(m.findViewById(R.id.measBtn).isEnabled());
		assertFalse(new SketchXmlTools(app).get_bluetooth_status());

		// linked, then the close comes on the link's own thread
		connect(pad, text);
		// The close arrives on a thread other than main, so the screen must post its UI changes;
		// they only show after idle.
		Thread link = new Thread(() -> {
			try {
				reported().didClosePort(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		link.start();
		// join makes sure the callback has returned before the looper runs what it posted.
		link.join();
		idle(100);
		assertEquals(R.drawable.bluetooth, icon(m));
		assertFalse(m.findViewById(R.id.measBtn).isEnabled());

		ExcelProjectActivity t = openProject().get();
		// reported() returns the callback held when this line runs, so the failure now goes to the
		// newly opened table.
		reported().didOpenPort(null, false);
		idle(100);
		assertEquals(R.drawable.bluetooth, icon(t));
		assertFalse(t.findViewById(R.id.btnMeas).isEnabled());
		assertFalse(new SketchXmlTools(app).get_bluetooth_status());
	}
}
