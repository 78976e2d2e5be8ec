/*
 * Schedules one-shot, daily or weekly local notifications with AlarmManager, and posts each one
 * when its alarm broadcast comes back to this receiver. schedule packs the text and repeat
 * settings into intent extras. setAlarm then adds the fire time to the same intent and wraps it in
 * a PendingIntent keyed by regId. onReceive reads those extras back, posts under regId and, while
 * repeats remain, calls setAlarm again with the stored time plus one interval. Since regId is both
 * the request code and the notification id, scheduling the same regId again replaces the earlier
 * alarm, and cancel removes both.
 */
package jp.fujigames.OrdinalStrata;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * ローカル通知. Schedules a notification with AlarmManager, and as the receiver of that alarm
 * posts it and sets the next one while loops are left. Alarms are keyed by regId.
 */
public class LocalNotification extends BroadcastReceiver {
	/** intervalType: 0 一回のみ, 1 毎日, 2 毎週 */
	private static final long[] INTERVAL = {0, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY * 7};

	/**
	 * ローカル通知予約: the next time of day at hour:minute.
	 */
	public static void schedule(Context context, int regId, String title, String message, int hour, int minute,
			int intervalType, int loopCnt, int sendCnt, int index) {
		Calendar now = Calendar.getInstance();
		Calendar time = (Calendar)now.clone();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// A time that is now or earlier today moves to tomorrow, so the alarm is at most one day
		// ahead: at 14:00 a request for 06:15 fires at 06:15 tomorrow, and one for 14:30 fires
		// today.
		if (!time.after(now)) {
			time.add(Calendar.DAY_OF_MONTH, 1);
		}

		Intent intent = new Intent(context, LocalNotification.class);
		intent.putExtra("regId", regId);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("intervalType", intervalType);
		intent.putExtra("loopCnt", loopCnt);
		intent.putExtra("sendCnt", sendCnt);
		intent.putExtra("index", index);
		setAlarm(context, regId, intent, time.getTimeInMillis());
	}

	private static void setAlarm(Context context, int regId, Intent intent, long time) {
		// The planned fire time travels in the intent so onReceive can add the interval to it
		// rather than to the moment of delivery.
		intent.putExtra("time", time);
		PendingIntent operation = PendingIntent.getBroadcast(context, regId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, operation);
	}

	/**
	 * ローカル通知キャンセル: the pending alarm and the shown notification of regId.
	 */
	public static void cancel(Context context, int regId) {
		// FLAG_NO_CREATE returns the existing PendingIntent or null. Intent matching ignores
		// extras, so a bare intent for this class with the same regId finds the scheduled one.
		PendingIntent operation = PendingIntent.getBroadcast(context, regId, new Intent(context, LocalNotification.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (operation != null) {
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
			operation.cancel();
		}
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(regId);
	}

	/**
	 * 予約時刻に通知を表示し、繰り返しが残っていれば次を予約.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int regId = intent.getIntExtra("regId", 0);
		// The channel id is the one PushNotification.initialize creates.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, PushNotification.CHANNEL_ID)
				: new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"));
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(regId, builder.build());

		int intervalType = intent.getIntExtra("intervalType", 0);
		// sendCnt counts deliveries including this one, so loopCnt is the total number of
		// notifications. With daily and loopCnt 2, the first delivery makes sendCnt 1 and sets the
		// next alarm, and the second makes it 2 and stops. Type 0 never repeats.
		int sendCnt = intent.getIntExtra("sendCnt", 0) + 1;
		if (intervalType != 0 && sendCnt < intent.getIntExtra("loopCnt", 0)) {
			intent.putExtra("sendCnt", sendCnt);
			// intervalType must be 1 or 2 here to index INTERVAL, which gives one day or seven
			// days.
			setAlarm(context, regId, intent, intent.getLongExtra("time", 0) + INTERVAL[intervalType]);
		}
	}
}
