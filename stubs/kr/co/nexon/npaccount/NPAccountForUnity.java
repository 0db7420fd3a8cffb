// Stand-in for the account SDK, a sign-in service that is not rebuilt here: one instance, whose
// result calls log what they got.
package kr.co.nexon.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class NPAccountForUnity {
	private static final String TAG = "NPAccountForUnity";
	private static NPAccountForUnity instance;

	public static synchronized NPAccountForUnity getInstance(Activity activity) {
		if (instance == null) {
			instance = new NPAccountForUnity();
		}
		return instance;
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " "
				+ Arrays.toString(grantResults));
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
	}
}
