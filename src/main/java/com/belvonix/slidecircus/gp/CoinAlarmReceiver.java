/*
 * Turns the alarm's broadcast into a status-bar notification: the title is the app name, the text
 * comes from the intent, and tapping it starts Spurga.
 */
package com.belvonix.slidecircus.gp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fired by the alarm of Spurga.androidLocalNotification: posts its "msg" as a notification that opens the game. */
public class CoinAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Request code 0 and no flags, so every alarm builds the same PendingIntent to Spurga.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Spurga.class), 0);
		// Auto-cancel clears it once tapped; the fixed notify id 0 makes a later alarm replace a
		// notification still shown rather than add another.
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(intent.getStringExtra("msg"))
			.setContentIntent(open)
			.setAutoCancel(true)
			.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
	}
}
