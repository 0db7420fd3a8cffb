/*
 * Robolectric tests for the game's main activity, with a freshly built and resumed activity for
 * each test. They check its content view, the anti-cheat error dialog, the lifecycle calls passed
 * to the anti-cheat client, the back key, the home-screen shortcut broadcast, and the results
 * handed to the account SDK. Most checks read what reached the Android log, the latest dialog or
 * the sent broadcasts. The logs helper turns log entries into plain messages and is also used by
 * PushTest.
 */
package com.callalin.durango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume, so each test starts from a
		// resumed activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Returns only the message text of each log entry for the tag, in logging order, so tests can
	 * compare whole sequences as one list.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * The finishing check before the click shows that only the OK button ends the activity. The
	 * looper is idled after the click so that any work posted by the click runs before finishing
	 * is checked again.
	 */
	private void assertDialogShowsAndOkFinishes(String code) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shown = shadowOf(dialog);
		assertEquals("XignCode", shown.getTitle().toString());
		assertEquals(code, shown.getMessage().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchShowsPlayerAndRefusedLicenceCode() {
		// The first child of the content frame is expected to be the game player view.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		// The client's initialize logs this message and returns 0xE0010001, and the dialog is
		// expected to show that code as E0010001.
		assertEquals("initialize: licence refused", logs("XigncodeClient").get(0));
		assertDialogShowsAndOkFinishes("E0010001");
	}

	@Test
	public void hackDetectedOffMainThreadShowsCode() throws InterruptedException {
		// The callback runs on a background thread. The dialog only appears after the main looper
		// is idled, so the test expects the callback to hand its work to the main thread.
		Thread detector = new Thread(() -> activity.OnHackDetected(-1, "hack"));
		detector.start();
		detector.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Codes are shown as eight uppercase hex digits of the 32-bit value: -1 gives FFFFFFFF,
		// and 255 below gives 000000FF.
		assertEquals("FFFFFFFF", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		activity.OnHackDetected(255, "hack");
		shadowOf(Looper.getMainLooper()).idle();
		assertDialogShowsAndOkFinishes("000000FF");
		// SendPacket is expected to accept a one-byte buffer and return 0.
		assertEquals(0, activity.SendPacket(new byte[] {1}));
	}

	@Test
	public void lifecycleReachesAntiCheat() {
		controller.pause().stop().destroy();
		// The expected order follows the lifecycle: initialize at create, onResume at resume,
		// onPause at pause and cleanup at destroy. Stop adds no entry.
		assertEquals("[initialize: licence refused, onResume, onPause, cleanup]", logs("XigncodeClient").toString());
	}

	@Test
	public void backKeyIsIgnored() {
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shortcutBroadcastCarriesNameIconAndLaunchIntent() {
		// The method is static and takes no context, so the test reads the broadcast from the
		// application's sent broadcasts and takes the last one.
		MainActivity.addHomeScreenShortcut();
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent broadcast = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		assertEquals("Game", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon resource name has the form package:type/name, and it uses the application
		// package com.callalin.durango.lb300 rather than the Java package.
		assertEquals("com.callalin.durango.lb300:drawable/app_icon", icon.resourceName);
		Intent launch = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void resultsReachAccountSdk() {
		// In the SDK log, grant result 0 (granted) prints as [0], RESULT_OK prints as -1, and the
		// null data prints as null.
		activity.onRequestPermissionsResult(7, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {0});
		activity.onActivityResult(9, Activity.RESULT_OK, null);
		assertEquals("[onRequestPermissionsResult 7 [android.permission.RECORD_AUDIO] [0], onActivityResult 9 -1 null]",
				logs("NPAccountForUnity").toString());
	}
}
