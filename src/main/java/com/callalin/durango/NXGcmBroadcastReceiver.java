/*
 * Receives push broadcasts and hands each one to the account SDK base class, which is given
 * NXGcmIntentService as the service to use. It logs at construction and on every receive.
 */
package com.callalin.durango;

import android.content.Context;
import android.content.Intent;

import kr.co.nexon.mdev.log.NXLog;
import kr.co.nexon.npaccount.gcm.NXBaseGcmBroadcastReceiver;

public class NXGcmBroadcastReceiver extends NXBaseGcmBroadcastReceiver {
	public NXGcmBroadcastReceiver() {
		super(NXGcmIntentService.class.getName());
		
		NXLog.debug("NXGcmBroadcast : NXGcmBroadcastReceiver");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		NXLog.debug("NXGcmBroadcast : Unity onReceive");
	}

}
