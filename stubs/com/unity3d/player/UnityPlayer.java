// Stand-in for the Unity engine's player, which is not rebuilt here: a blank view. Creating one
// sets currentActivity; UnitySendMessage logs what the game would receive, and throws
// UnsatisfiedLinkError while no player exists (the engine's native library is not loaded then).
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
		currentActivity = (Activity) context;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		if (currentActivity == null) {
			throw new UnsatisfiedLinkError("UnitySendMessage: no Unity player in this process");
		}
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
