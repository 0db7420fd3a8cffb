// Small replacement for the account SDK's log, which cannot be had here: writes to android.util.Log.
package kr.co.nexon.mdev.log;

import android.util.Log;

public class NXLog {
	public static void debug(String msg) {
		Log.d("NXLog", msg);
	}
}
