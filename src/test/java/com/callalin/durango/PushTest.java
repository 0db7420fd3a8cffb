/*
 * Robolectric tests for push delivery. Each test fakes a device push broadcast, lets the receiver
 * start NXGcmIntentService, and runs that service's handler directly on the test thread. The
 * outcome is read from two places: the Unity log tag, where messages sent to the game appear, and
 * the notification manager's posted notifications. Whether a game player exists is controlled
 * through the static UnityPlayer.currentActivity. Whether the app counts as foreground is
 * controlled through the shadowed activity manager's process list.
 */
package com.callalin.durango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The meta JSON holds a nested object so the tests can check that nested values survive the
	 * trip to the game.
	 */
	private static final String META = "{\"id\":7,\"deep\":{\"flag\":true}}";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// currentActivity is static, so an activity built by an earlier test would otherwise still
		// count as a running game. With it null, sending to the game throws and nothing is logged
		// under Unity.
		UnityPlayer.currentActivity = null;
	}

	/** Delivers a push intent to the receiver as the device would, then runs the service it started. */
	private void push(String force) {
		// The intent has the push receive action and the app's package as category. Force is added
		// only when given, and a missing force reads as false.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("type", "gift")
				.putExtra("sender", "1234").putExtra("message", "Hello").putExtra("meta", META);
		if (force != null) {
			push.putExtra("force", force);
		}
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast, so the receiver has started the service
		// before the next line looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NXGcmIntentService.class.getName(), started.getComponent().getClassName());
		// The service is built and onHandleIntent is called directly, because the test runs no
		// worker thread for an IntentService. The push is therefore fully handled when push
		// returns.
		NXGcmIntentService service = Robolectric.buildService(NXGcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushWithGameRunningSendsJsonToGame() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		push(null);
		// Anything sent to the game is logged as object.method: message, so the JSON starts at the
		// first brace.
		String sent = MainActivityTest.logs("Unity").get(0);
		assertTrue(sent, sent.startsWith("NPAccount.OnReceiveNotification: "));
		// The game receives msgType, senderNPSN, message and meta, with meta as a nested object.
		// getString coerces, so 7 reads back as "7" and true as "true".
		JSONObject json = new JSONObject(sent.substring(sent.indexOf('{')));
		assertEquals("gift", json.getString("msgType"));
		assertEquals("1234", json.getString("senderNPSN"));
		assertEquals("Hello", json.getString("message"));
		assertEquals("7", json.getJSONObject("meta").getString("id"));
		assertEquals("true", json.getJSONObject("meta").getJSONObject("deep").getString("flag"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void pushWithoutPlayerOrForcedPostsNotification() {
		// With no player, the first push becomes notification 1 with the message as its text.
		push(null);
		assertEquals(1, notifications().size());
		assertEquals("Hello", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// A forced push without a player also posts, bringing the count to 2.
		push("true");
		assertEquals(2, notifications().size());
		Robolectric.buildActivity(MainActivity.class).setup();
		// With a player, the forced push is both sent to the game and posted. That is the single
		// Unity log line, because the earlier sends threw. The notification count reaches 3.
		push("true");
		assertEquals(1, MainActivityTest.logs("Unity").size());
		assertEquals(3, notifications().size());
	}

	@Test
	public void localPushGoesToGameInForegroundElseNotification() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Bundle bundle = new Bundle();
		bundle.putString("message", "Later");
		bundle.putString("meta", META);
		// With the activity running, the game gets the meta string exactly as given, not rebuilt
		// JSON.
		NXGcmIntentService.onLocalPush(app, bundle);
		assertEquals(Collections.singletonList("NPAccount.OnReceiveNotification: " + META), MainActivityTest.logs("Unity"));

		// This entry carries this process's pid with cached importance, so the foreground check
		// finds it and reports false. The second local push therefore posts a notification and
		// adds no Unity log line.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background));
		NXGcmIntentService.onLocalPush(app, bundle);
		assertEquals(1, MainActivityTest.logs("Unity").size());
		assertEquals("Later", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void manifestDeclaresAndUsesC2dMessagePermission() throws Exception {
		// GET_PERMISSIONS fills permissions with those the app declares and requestedPermissions
		// with those it uses. The test expects the C2D message permission in both, and first among
		// the declared ones.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		assertEquals(com.callalin.durango.lb300.Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
		assertTrue(Arrays.asList(info.requestedPermissions).contains(com.callalin.durango.lb300.Manifest.permission.C2D_MESSAGE));
	}
}
