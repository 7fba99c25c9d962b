/*
 * Drives the service screen with Robolectric, each test opening it from the main menu through
 * openService. For the update tests, serviceAgainst fills a temporary releases folder, starts
 * UpdateServer on it, and points the "back.address" system property at that server on loopback.
 * check taps the update row and drains the main looper. confirm also accepts the offered update,
 * and joinDownload waits for the download thread before draining again. The server, the default
 * ProxySelector and the previous back.address value are per-test state that stopServer restores
 * after every test, so no server, proxy or address carries into the next test.
 */
package com.Bralatro.iMeter.sketch3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.stubs.UpdateServer;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Service screen (issue 7), opened from the main menu; the update server is the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so every releases
	 * folder built by serviceAgainst belongs to one test only.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stays null in tests that never call serviceAgainst, which is why stopServer checks it before
	 * stopping.
	 */
	private HttpServer server;
	private File releases;
	/**
	 * Read when the test instance is built, before any test changes it, so stopServer can restore
	 * the old value, or clear the property when there was none.
	 */
	private final String backAddress = System.getProperty("back.address");
	/**
	 * The JVM-wide selector, kept so that the blocking selector installed by
	 * cancelStopsTheDownload is replaced after that test.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();

	@Before
	public void setUp() {
		// Reports external storage as mounted, because the code under test reads and writes the
		// paths under Constant.SDCARD that these tests check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The update check runs where it is started; its answer still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null) {
			// HttpServer.stop waits up to the given number of seconds for open exchanges; zero
			// closes at once and frees the port.
			server.stop(0);
		}
		ProxySelector.setDefault(proxies);
		if (backAddress == null) {
			System.clearProperty("back.address");
		} else {
			System.setProperty("back.address", backAddress);
		}
	}

	private ServiceMainActivity openService() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// menu buttons exist and take clicks.
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.mainmenu_service).performClick();
		// Robolectric records started intents instead of launching them. The recorded intent is
		// checked for its target and then used to build ServiceMainActivity by hand.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(ServiceMainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ServiceMainActivity.class, intent).setup().get();
	}

	/** The app's version code, as the manifest gives it. */
	private static int appVersion() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Tests pick release codes relative to this value: one more to count as newer, one less to
		// count as older.
		return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
	}

	/** Serves a release folder holding <size> bytes as app-<code>.apk (none when code is null). */
	private ServiceMainActivity serviceAgainst(Integer code, int size) throws Exception {
		releases = tmp.newFolder();
		if (code != null) {
			byte[] bytes = new byte[size];
			// Seeding Random with the size gives the same bytes for the same size, and the
			// download test compares the result byte for byte against this file.
			new Random(size).nextBytes(bytes);
			Files.write(new File(releases, "app-" + code + ".apk").toPath(), bytes);
		}
		server = UpdateServer.start(releases, 0);
		// The address uses the port the server actually bound, read back from it, and it is set
		// before the screen opens.
		System.setProperty("back.address", "http://127.0.0.1:" + server.getAddress().getPort() + "/AppBackend/");
		return openService();
	}

	/** Taps the update row: the check's answer is shown. */
	private static void check(ServiceMainActivity service) {
		service.findViewById(R.id.updateLayout).performClick();
		// idle runs every queued main-looper task, so the check's toast or dialog exists before
		// anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void joinDownload() throws InterruptedException {
		// The download thread is found by its class's simple name among all live threads and
		// joined for at most 20 seconds. The assertion fails the test if the thread is still
		// running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getSimpleName().equals("downloadApkThread")) {
				t.join(20000);
				assertFalse(t.isAlive());
			}
		}
		// The main looper is drained after the join so that the progress and completion messages
		// the thread posted are handled before assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The check offers the update; its confirm runs alone, as the download then floods the main looper. */
	private static ServiceMainActivity confirm(ServiceMainActivity service) {
		check(service);
		Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(service.getString(R.string.alert_gengxin_sure), ok.getText().toString());
		ok.performClick();
		// Runs only the task the click queued, then expects the progress dialog to be up, leaving
		// the rest for joinDownload.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(service.mProgress.isShowing());
		return service;
	}

	@Test
	public void rowsCallBrowseAndMail() {
		ServiceMainActivity service = openService();
		ListView list = service.getListView();
		// Three rows in order: phone call, web page, mail. Each row is clicked by position and its
		// intent is read back at once, so each assertion sees only that row's intent.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent call = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:" + service.getString(R.string.offcial_phone)), call.getData());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent web = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(service.getString(R.string.offcial_web)), web.getData());
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent mail = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:" + service.getString(R.string.offcial_emain)), mail.getData());
		assertEquals(service.getString(R.string.title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(service.getString(R.string.content), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void updateWithoutNetworkToasts() {
		ServiceMainActivity service = openService();
		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen counts as offline. The tap must then toast without
		// opening any update dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		service.findViewById(R.id.updateLayout).performClick();
		assertEquals(service.getString(R.string.cant_connective_netword), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionDownloadsWithProgressAndStartsInstaller() throws Exception {
		// 150 × 1024 = 153600 bytes, which is also the expected progress maximum.
		int size = 150 * 1024;
		File updateDir = new File(Constant.SDCARD + "updateApk");
		updateDir.mkdirs();
		// An older apk left in the download folder, so the test can check that a successful
		// download removes it.
		File stale = new File(updateDir, "app-1.apk");
		Files.write(stale.toPath(), new byte[] {1});
		// One above the installed code, so the served release counts as newer and the update is
		// offered.
		int code = appVersion() + 1;
		ServiceMainActivity service = confirm(serviceAgainst(code, size));
		joinDownload();

		File apk = new File(updateDir, "app-" + code + ".apk");
		assertArrayEquals(Files.readAllBytes(new File(releases, apk.getName()).toPath()), Files.readAllBytes(apk.toPath()));
		assertFalse(stale.exists());
		// Both max and final progress equal the byte count, so progress is measured in bytes.
		assertEquals(size, service.mProgress.getMax());
		assertEquals(size, service.mProgress.getProgress());
		assertFalse(service.mProgress.isShowing());
		Intent install = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The installer is opened by viewing the downloaded file with the Android package MIME
		// type.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		int code = appVersion() + 1;
		ServiceMainActivity service = serviceAgainst(code, 65536);
		// The download's connection to the server waits until cancel has been clicked.
		Semaphore cancelled = new Semaphore(0);
		// HttpURLConnection asks the default ProxySelector before connecting. Blocking here stalls
		// only the .apk request until the semaphore is released, while the version check, on other
		// paths, goes straight through.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (uri.getPath().endsWith(".apk"))
					cancelled.acquireUninterruptibly();
				// A direct connection, since the server listens on loopback.
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// The progress dialog's positive button is the cancel action. The looper is drained so the
		// click is handled before the blocked connection is released.
		confirm(service).mProgress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.release();
		joinDownload();
		// it stops after the first block it reads
		assertTrue(new File(Constant.SDCARD + "updateApk/app-" + code + ".apk").length() <= 1024);
		assertFalse(service.mProgress.isShowing());
		// A cancelled download must not open the installer.
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	@Test
	public void olderVersionIsTheLatest() throws Exception {
		// One below the installed code, so the served release is older and the check reports the
		// current version as the latest.
		ServiceMainActivity service = serviceAgainst(appVersion() - 1, 10);
		check(service);
		assertEquals(service.getString(R.string.lastest_version) + Constant.getCurrentVersionName(service),
				ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noReleaseSaysAboveNext() throws Exception {
		// An empty releases folder gives a different message from the older-release case.
		ServiceMainActivity service = serviceAgainst(null, 0);
		check(service);
		assertEquals(service.getString(R.string.above_next) + Constant.getCurrentVersionName(service),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tutorialRowOpensTheTutorialPage() {
		ServiceMainActivity service = openService();
		service.findViewById(R.id.teachLayout).performClick();
		Intent intent = shadowOf(service).getNextStartedActivity();
		assertEquals(MainTeacher.class.getName(), intent.getComponent().getClassName());
		MainTeacher teacher = Robolectric.buildActivity(MainTeacher.class, intent).setup().get();
		assertEquals(teacher.getString(R.string.offcial_teachs),
				((TextView) teacher.findViewById(R.id.sketchNameView)).getText().toString());
		// Robolectric's WebView shadow records the last URL it was asked to load instead of
		// loading it.
		assertEquals(Constant.youkuUrl, shadowOf((WebView) teacher.findViewById(R.id.teacherWebView)).getLastLoadedUrl());
		teacher.findViewById(R.id.backId).performClick();
		// The back button is expected to finish the tutorial page.
		assertTrue(teacher.isFinishing());
	}
}
