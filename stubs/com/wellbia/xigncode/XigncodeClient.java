// Stand-in for the anti-cheat SDK's client, which is not rebuilt here. initialize is its licence
// check and always refuses with a nonzero code: no key passes it. The lifecycle calls only log.
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

public class XigncodeClient {
	private static final int E_LICENSE_REFUSED = 0xE0010001;

	private static final String TAG = "XigncodeClient";
	private static final XigncodeClient instance = new XigncodeClient();

	public static XigncodeClient getInstance() {
		return instance;
	}

	public int initialize(Activity activity, String licenseKey, String param, XigncodeClientSystem.Callback callback) {
		Log.i(TAG, "initialize: licence refused");
		return E_LICENSE_REFUSED;
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void cleanup() {
		Log.i(TAG, "cleanup");
	}
}
