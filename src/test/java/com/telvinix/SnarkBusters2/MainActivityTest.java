/*
 * Robolectric tests of the game's launch path. Each test writes game.xml settings and mounts
 * storage through GameHost, serves a one-megabyte resource zip from a local server when needed,
 * and starts the main activity. They check that resources are downloaded, unpacked and versioned
 * before the engine surface appears. Broken settings, failed downloads, missing Wi-Fi, low space
 * and unmounted storage must each show the right dialog. Other tests cover the analytics session
 * and restartGame.
 */
package com.telvinix.SnarkBusters2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.Welberex.SnarkBusters2.Connect2Media.R;
import com.flurry.android.FlurryAgent;

import host.ResourceServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * setup drives create, start, resume and visible, so the launch path begins before this
	 * returns.
	 */
	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The latest alert dialog shown, or null if there has been none.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The pixel format the activity requested on the engine surface's holder.
	 */
	private static int depth(MainActivity activity) {
		return shadowOf(GameHost.engine(activity)).getFakeSurfaceHolder().getRequestedFormat();
	}

	@Test
	public void downloadsUnpacksAndStartsTheEngine() throws Exception {
		GameHost.settings("download_link=\"" + GameHost.serveResources().url("resources.zip") + "\"");
		// Built step by step so the download layout can be checked right after resume, before the
		// worker thread finishes.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		assertNotNull(activity.findViewById(R.id.progressBarDownload));
		// Polls, idling the looper, until the engine surface replaces the download layout.
		GameHost.idleUntil(() -> GameHost.engine(activity) != null);
		// No kindle_fire setting, so the 16-bit format is expected.
		assertEquals(PixelFormat.RGB_565, depth(activity));
		File dir = GameHost.filesDir();
		assertEquals(1 << 20, new File(dir, "data/level1.bin").length());
		// The settings give no version, and an empty version file is expected.
		assertEquals("", new String(Files.readAllBytes(new File(dir, "version.txt").toPath())));
		// The archive must be gone after unpacking, while the settings file stays.
		assertFalse(new File(dir, "resources.zip").exists());
		assertTrue(new File(dir, "game.xml").exists());
	}

	@Test
	public void startsAtOnceWhenNothingIsToBeFetched() throws Exception {
		// With no settings written, the engine appears at once and a game.xml exists afterwards.
		assertNotNull(GameHost.engine(launch()));
		assertTrue(new File(GameHost.filesDir(), "game.xml").exists());

		// An existing empty version file means the unreachable link is never fetched.
		GameHost.settings("download_link=\"not fetched\"");
		new File(GameHost.filesDir(), "version.txt").createNewFile();
		assertNotNull(GameHost.engine(launch()));
	}

	@Test
	public void brokenGameXmlShowsTheErrorAndCancelCloses() throws Exception {
		// An attribute without a quoted value makes game.xml malformed XML.
		GameHost.settings("download_link=");
		MainActivity activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error", shadowOf(dialog()).getTitle().toString());
		assertNotNull(shadowOf(dialog()).getMessage());
		// Cancelling the error dialog is expected to finish the activity.
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		ResourceServer server = GameHost.serveResources();
		// The DOCTYPE points at the local server; the server must record no request, so parsing
		// never fetches the external DTD.
		Files.write(new File(GameHost.filesDir(), "game.xml").toPath(),
				("<!DOCTYPE settings SYSTEM \"" + server.url("settings.dtd") + "\"><settings />").getBytes());
		launch();
		assertTrue(server.asked.isEmpty());
	}

	@Test
	public void networkErrorOffersRetryAndExit() throws Exception {
		// Names a file the server does not hold, so the download fails.
		GameHost.settings("download_link=\"" + GameHost.serveResources().url("missing.zip") + "\"");
		MainActivity activity = launch();
		GameHost.idleUntil(() -> dialog() != null);
		AlertDialog first = dialog();
		assertEquals(activity.getString(R.string.network_connection_error_ko), message());
		// Retry must produce a fresh dialog after the second failure, and Exit on that dialog must
		// finish the activity.
		click(first, AlertDialog.BUTTON_POSITIVE);
		GameHost.idleUntil(() -> dialog() != first);
		assertNotSame(first, dialog());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noWiFiOffersMobileData() throws Exception {
		// check_wifi with no Wi-Fi connection brings up the suggestion; the neutral button
		// downloads over mobile data.
		GameHost.settings("download_link=\"" + GameHost.serveResources().url("resources.zip") + "\" check_wifi=\"true\"");
		MainActivity activity = launch();
		assertEquals(activity.getString(R.string.download_suggestion), message());
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		GameHost.idleUntil(() -> GameHost.engine(activity) != null);
		assertNotNull(GameHost.engine(activity));
	}

	@Test
	public void kindleFireTurnsWiFiOnAndGets24Bits() throws Exception {
		// A Kindle Fire device plus the kindle_fire setting must hide the mobile-data button and
		// pick the 24-bit surface.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("Kindle Fire");
		GameHost.settings("download_link=\"" + GameHost.serveResources().url("resources.zip")
				+ "\" check_wifi=\"true\" kindle_fire=\"true\"");
		MainActivity activity = launch();
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent wifiSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIFI_SETTINGS, wifiSettings.getAction());
		// Wi-Fi is connected before the settings screen returns, so the recheck passes and the
		// download starts.
		shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, true));
		shadowOf(activity).receiveResult(wifiSettings, Activity.RESULT_OK, null);
		GameHost.idleUntil(() -> GameHost.engine(activity) != null);
		assertEquals(PixelFormat.RGB_888, depth(activity));
	}

	@Test
	public void tooLittleSpaceOrNoStorageStopsTheDownload() throws Exception {
		GameHost.settings("download_link=\"" + GameHost.serveResources().url("resources.zip") + "\"");
		// A small free-space figure must make the download refuse before any zip is written.
		ShadowStatFs.registerStats(GameHost.filesDir(), 100, 100, 100);
		MainActivity activity = launch();
		GameHost.idleUntil(() -> dialog() != null);
		assertEquals(activity.getString(R.string.no_free_memory_message), message());
		assertFalse(new File(GameHost.filesDir(), "resources.zip").exists());

		// Unmounted storage must stop at the storage error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		launch();
		assertEquals(activity.getString(R.string.storage_unavailable), message());
	}

	@Test
	public void analyticsSessionFollowsStartAndStop() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// openSessions holds each context whose session is open; it must gain the activity on
		// start and lose it after stop.
		assertTrue(FlurryAgent.openSessions.contains(controller.get()));
		controller.pause().stop();
		assertFalse(FlurryAgent.openSessions.contains(controller.get()));
	}

	@Test
	public void restartGameStartsTheLauncherAgainAndExits() {
		MainActivity activity = launch();
		SecurityManager old = System.getSecurityManager();
		// Turns System.exit into a SecurityException the test can catch, while allowing every
		// other permission.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertThrows(SecurityException.class, MainActivity::restartGame);
		} finally {
			// Restored in finally, so later tests run with the usual security manager.
			System.setSecurityManager(old);
		}
		// Before exiting, restartGame must have started the main activity again with CLEAR_TOP
		// set.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
