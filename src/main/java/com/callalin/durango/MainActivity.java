/*
 * Hosts the Unity player and ties an anti-tamper client to the activity lifecycle. The client is
 * initialized in onCreate, told of each pause and resume, and cleaned up on destroy. A nonzero
 * init result or a detection callback shows a dialog with the code as eight hex digits, and
 * tapping OK finishes the activity. Permission and activity results go to the account SDK, and a
 * static helper asks the launcher to add a home-screen shortcut.
 */
package com.callalin.durango;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import kr.co.nexon.npaccount.NPAccountForUnity;

public class MainActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback {

	@Override
	protected void onCreate(Bundle bundle) {
		// super.onCreate은 최 상단에
		super.onCreate(bundle);

		// Passing this as the last argument registers the activity as the callback, so
		// OnHackDetected, OnLog and SendPacket below receive the client's events. Any nonzero
		// return counts as failure.
		int error_code = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE_KEY", "", this);
		if (error_code != 0)
		{
			// Init failure reuses the detection dialog, so it also ends in finish() once the user
			// taps OK.
			OnHackDetected(error_code, "InitFail");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		XigncodeClient.getInstance().cleanup();
	}

	@Override
	protected void onPause() {
		super.onPause();

		XigncodeClient.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		XigncodeClient.getInstance().onResume();
	}

	// The back key is ignored.
	@Override
	public void onBackPressed() {
	}

	@Override
	public void OnHackDetected(int error_code, String info) {
		// %08X pads to eight uppercase hex digits, so 255 becomes "000000FF". A negative int shows
		// its two's-complement bits, so -1 becomes "FFFFFFFF".
		final String showMessage = String.format("%08X", error_code);

		// Dialogs must be built on the UI thread, and this callback is not guaranteed to arrive
		// there.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("XignCode")
						.setMessage(showMessage)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
			}
		});
	}

	@Override
	public void OnLog(String msg) {
	}

	@Override
	public int SendPacket(byte[] rcvBuffer) {
		return 0;
	}

	/**
	 * The method is static so Unity can call it without an instance, but it still needs
	 * UnityPlayer.currentActivity to be set. Resources are found by name, so if app_icon or
	 * app_name is renamed, getIdentifier returns 0 and getString(0) throws
	 * Resources.NotFoundException.
	 */
	public static void addHomeScreenShortcut() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		// make an Intent to launch the app
		Intent shortcutIntent = new Intent(context, MainActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		// need to unpack the icon resource from the package
		Resources appR = context.getResources();
		int iconID =
				appR.getIdentifier("app_icon", "drawable", context.getPackageName());
		int nameID =
				appR.getIdentifier("app_name", "string", context.getPackageName());
		String appName = appR.getString(nameID);

		// make an intent to add to launcher
		Intent addShortcut = new Intent();
		addShortcut.putExtra(
				Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addShortcut.putExtra(
				Intent.EXTRA_SHORTCUT_NAME, appName);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconID));
		// The shortcut is requested by broadcasting the launcher's install-shortcut action.
		// Nothing is returned, so the caller gets no sign of whether a shortcut was added.
		addShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		context.sendBroadcast(addShortcut);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The switch has only a default branch, so every request code is passed to the account
		// SDK.
		switch (requestCode) {
			default:
				NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// super runs first, then every result is also passed on to the account SDK.
		NPAccountForUnity.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}
}
