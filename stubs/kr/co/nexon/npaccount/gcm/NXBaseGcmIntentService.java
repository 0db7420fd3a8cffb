// Small replacement for the account SDK's push service, which cannot be had here: it turns each
// push intent into an NXNotification and hands it to notify, posts system notifications, and tells
// whether the app is in the foreground.
package kr.co.nexon.npaccount.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass supplies notify and receives each push already parsed; the constructor's flag sets
 * whether the system redelivers an intent if the process dies before handling ends.
 * sendNotification draws ids from one static counter, so posts get 1, 2, 3 and so on. Meta JSON
 * becomes nested maps, and malformed meta leaves the map empty after printing the error.
 */
public abstract class NXBaseGcmIntentService extends IntentService {
	private static final String CHANNEL_ID = "push";
	private static int notificationId = 0;

	public NXBaseGcmIntentService(String name, boolean redelivery) {
		super(name);
		setIntentRedelivery(redelivery);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		notify(new NXNotification(this, intent.getExtras()));
	}

	protected abstract void notify(NXNotification noti);

	/** Posts a system notification with the message; touching it opens the app. */
	public static synchronized void sendNotification(Context context, NXNotification noti) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(noti.message)
				.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
		manager.notify(++notificationId, notification);
	}

	public static boolean isRunningForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == Process.myPid()) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/** A push message read from the intent's extras: type, sender, message, meta (JSON) and force. */
	public static class NXNotification {
		public String type;
		public String sender;
		public String message;
		public String metaString;
		public HashMap<String, Object> metaMap = new HashMap<String, Object>();
		public boolean isForce;

		public NXNotification(Context context, Bundle bundle) {
			type = bundle.getString("type");
			sender = bundle.getString("sender");
			message = bundle.getString("message", "");
			metaString = bundle.getString("meta");
			isForce = Boolean.parseBoolean(bundle.getString("force"));
			if (metaString != null) {
				try {
					metaMap = toMap(new JSONObject(metaString));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = json.get(key);
				map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
			}
			return map;
		}
	}
}
