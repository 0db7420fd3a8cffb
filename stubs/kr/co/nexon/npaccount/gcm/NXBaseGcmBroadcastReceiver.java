// Small replacement for the account SDK's push receiver, which cannot be had here: it starts the
// service whose class name it was given, handing on the push intent.
package kr.co.nexon.npaccount.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NXBaseGcmBroadcastReceiver extends BroadcastReceiver {
	private final String serviceClassName;

	public NXBaseGcmBroadcastReceiver(String serviceClassName) {
		this.serviceClassName = serviceClassName;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, serviceClassName));
	}
}
