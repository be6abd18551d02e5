/*
 * Drives QoocoActivity's two checks, opened the way the game opens them through AppActivity.
 * checkQA is expected to compare the game server's version with the installed build and, if the
 * user confirms, download and install an APK. checkQT is expected to sync with the lesson app's
 * server and then either update or open that app. Each test registers only the answers its path
 * needs on GameServers. It then asserts on the recorded requests, the started intents and the
 * files in the cache directory.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QoocoActivityTest {
	private static final String GAME_INFO = "/index.php/Home/ConfigInfo/getInfo/spid/" + ChekVersion.SPID;
	/**
	 * Version 2 is above the build version 1 that AppActivity stores, so this answer should bring
	 * up the update dialog.
	 */
	private static final String NEWER_GAME = "{\"version\":\"2\",\"AndroidDownloadHost\":\"http://dl.example/game.apk\"}";
	/**
	 * Served as the APK download; the saved file is compared with it byte for byte.
	 */
	private static final byte[] APK = {'P', 'K', 3, 4, 0, (byte) 0xff, 42};

	private GameServers servers;
	private AppActivity app;

	@Before
	public void setUp() throws Exception {
		servers = new GameServers();
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	/** Idles the paused main looper while background work goes on, until done. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms and fails with an assertion after 10 seconds; idling is needed because
		// results that background tasks post to the UI thread, such as onPostExecute, otherwise
		// never run.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Opens QoocoActivity as the game does, through AppActivity. */
	private QoocoActivity open(String type) {
		AppActivity.openQoocoActivity(type);
		// Robolectric only records the start, so the activity is then built from that intent by
		// hand.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(QoocoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(QoocoActivity.class, intent).setup().get();
	}

	private static AlertDialog awaitDialog() throws InterruptedException {
		// The dialog appears only after background work has finished, so this polls for it.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		button.performClick();
	}

	private static void assertInstallerStarted(QoocoActivity activity) throws Exception {
		// Finishing marks the end of the flow. Then temp.apk in the cache directory must hold APK,
		// and an ACTION_VIEW intent with its file URI and the package-archive type must have been
		// started.
		idleUntil(activity::isFinishing);
		File apk = new File(activity.getCacheDir(), "temp.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	private static String permissions(File file) {
		// Gives a string such as rw-r--r--; the IOException is wrapped because a BooleanSupplier
		// can't throw checked exceptions.
		try {
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The lesson app, installed at 1.7.3 (build 42), and the server info that names its hosts. */
	private void installLessonAppAndItsServerInfo() {
		// The apiHost and mediaHost named here are the hosts that the lesson tests answer on.
		servers.answer("api.example", "/service/getSpidInfo.jsp",
				"{\"serverInfo\":{\"apiHost\":\"http://lessons.example\",\"mediaHost\":\"http://media.example\"}}");
		PackageInfo info = new PackageInfo();
		info.packageName = ChekVersion.LIM_PACKAGE_NAME;
		info.versionName = "1.7.3";
		info.versionCode = 42;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(ChekVersion.LIM_PACKAGE_NAME, "Lesson");
		// The launcher filter lets getLaunchIntentForPackage find the app, which openQoocoTalk
		// needs.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void gameUpdateDownloadsTheNewerApkAndStartsTheInstaller() throws Exception {
		servers.answer("game.example", GAME_INFO, NEWER_GAME);
		servers.answer("dl.example", "/game.apk", APK);
		File stale = new File(app.getCacheDir(), "stale");
		// The update flow is expected to empty the cache, which the last assertion checks.
		assertTrue(stale.createNewFile());

		QoocoActivity activity = open("checkQA");
		click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);

		assertInstallerStarted(activity);
		assertFalse(stale.exists());
	}

	@Test
	public void gameUpdateWhoseDownloadFailsFinishesWithoutInstaller() throws Exception {
		servers.answer("game.example", GAME_INFO, NEWER_GAME);

		QoocoActivity activity = open("checkQA");
		click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);

		idleUntil(activity::isFinishing);
		// dl.example has no answer, so its one request gets 404 and no installer is started.
		assertEquals(1, servers.requestsTo("dl.example", "/game.apk").size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void gameUpdateFinishesWithoutDownloadOnSameVersionCancelOrBadAnswer() throws Exception {
		// Version 1 equals the build version, so no dialog appears and the activity finishes by
		// itself.
		servers.answer("game.example", GAME_INFO, "{\"version\":\"1\",\"AndroidDownloadHost\":\"http://dl.example/game.apk\"}");
		QoocoActivity same = open("checkQA");
		idleUntil(same::isFinishing);

		servers.answer("game.example", GAME_INFO, NEWER_GAME);
		QoocoActivity cancelled = open("checkQA");
		click(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
		idleUntil(cancelled::isFinishing);

		// This answer isn't JSON, yet the activity is still expected to finish.
		servers.answer("game.example", GAME_INFO, "<html>busy</html>");
		QoocoActivity bad = open("checkQA");
		idleUntil(bad::isFinishing);

		assertEquals(3, servers.requestsTo("game.example", GAME_INFO).size());
		assertTrue(servers.requestsTo("dl.example", "/game.apk").isEmpty());
	}

	@Test
	public void lessonAppUpdateSendsInstalledVersionsAndInstallsFromMediaHost() throws Exception {
		installLessonAppAndItsServerInfo();
		// Version 43 is above the installed build 42, and /talk.apk is answered only on
		// media.example, so the download must join the url to mediaHost.
		servers.answer("lessons.example", "/service/sync.jsp", "{\"appUpdate\":{\"version\":\"43\",\"url\":\"/talk.apk\"}}");
		servers.answer("media.example", "/talk.apk", APK);
		File apk = new File(app.getCacheDir(), "temp.apk");
		// CREATE_NEW fails if the file exists; starting from rw------- lets the test see the
		// permissions change.
		Files.write(apk.toPath(), new byte[0], StandardOpenOption.CREATE_NEW);
		Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));

		QoocoActivity activity = open("checkQT");
		click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);

		assertInstallerStarted(activity);
		// chmod runs as a process of its own: the installer may read the APK, no other app may write it
		idleUntil(() -> !permissions(apk).equals("rw-------"));
		assertEquals("rw-r--r--", permissions(apk));
		String sync = servers.requestsTo("lessons.example", "/service/sync.jsp").get(0).getQuery();
		// appVersion is versionCode 42, and v is 7 from versionName 1.7.3, the same value
		// ChekVersionTest expects from getMajorVersion; it must be the last parameter.
		assertTrue(sync, sync.contains("appVersion=42") && sync.endsWith("v=7"));
	}

	@Test
	public void lessonAppWithoutUpdateIsOpened() throws Exception {
		installLessonAppAndItsServerInfo();
		// The answer has no appUpdate, so the lesson app is expected to be opened instead.
		servers.answer("lessons.example", "/service/sync.jsp", "{}");

		QoocoActivity activity = open("checkQT");
		idleUntil(activity::isFinishing);

		// The launch is read from AppActivity's started intents, not from QoocoActivity's.
		Intent lesson = shadowOf(app).getNextStartedActivity();
		assertNotNull(lesson);
		assertEquals(ChekVersion.LIM_PACKAGE_NAME, lesson.getComponent().getPackageName());
	}

	@Test
	public void lessonResultIsLogged() {
		// Built directly with an empty type, so only onActivityResult is under test.
		QoocoActivity activity = Robolectric.buildActivity(QoocoActivity.class,
				new Intent(app, QoocoActivity.class).putExtra("type", "")).setup().get();
		Intent data = new Intent().putExtra("userResult", "{\"score\":90}");

		activity.onActivityResult(ChekVersion.RUN_LIM_LESSON, Activity.RESULT_OK, data);

		assertTrue(ShadowLog.getLogsForTag("LIMLauncher").stream().anyMatch(l -> l.msg.equals("json: {\"score\":90}")));
	}
}
