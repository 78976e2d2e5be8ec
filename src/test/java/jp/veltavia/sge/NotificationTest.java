/*
 * Drives LocalNotification through SgeApp's notify and cancel calls and checks the result with
 * Robolectric's alarm and notification shadows. goOff takes the intent saved in the next alarm's
 * PendingIntent and hands it to a new receiver, as a fired alarm would.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import jp.fujigames.OrdinalStrata.LocalNotification;

public class NotificationTest extends SgeTestBase {
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** Delivers the next alarm's broadcast to the receiver. */
	private void goOff() {
		Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		new LocalNotification().onReceive(activity, intent);
	}

	@Test
	public void dailyNotificationIsPostedAndSetAgain() {
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		SgeApp app = activity.getSgeApp();
		app.notifyLocalNotification(7, "Title", "Message", 0, 30, 2, 9, 0, 4);
		// The second call with the same regId 7 replaces the first, leaving one alarm at 06:15.
		app.notifyLocalNotification(7, "Title", "Message", 6, 15, 1, 2, 0, 4);
		assertEquals(1, alarms().getScheduledAlarms().size());
		long first = alarms().peekNextScheduledAlarm().triggerAtTime;
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(first);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, at.get(Calendar.MINUTE));
		long ahead = first - System.currentTimeMillis();
		// The first alarm lies in the future and at most one day ahead.
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);

		goOff();
		Notification posted = shadowOf(manager).getNotification(7);
		assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", posted.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
		// The repeat is one day after the planned time, not after delivery, and keeps index 4 with
		// sendCnt 1.
		assertEquals(first + AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().triggerAtTime);
		Intent next = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(1, next.getIntExtra("sendCnt", -1));
		assertEquals(4, next.getIntExtra("index", -1));

		// The loop count is reached: nothing is set again.
		alarms().getNextScheduledAlarm();
		new LocalNotification().onReceive(activity, next);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void cancelRemovesAlarmAndNotification() {
		SgeApp app = activity.getSgeApp();
		app.notifyLocalNotification(4, "Title", "Message", 12, 0, 0, 1, 0, 0);
		// The one-shot regId 4 posts and sets no new alarm. Cancelling 4 then removes its
		// notification but leaves regId 3's alarm.
		goOff();
		app.notifyLocalNotification(3, "Other", "Message", 12, 0, 0, 1, 0, 0);
		app.cancelLocalNotification(4);
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, manager.getActiveNotifications().length);
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(3, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("regId", 0));
	}

	@Test
	public void registGCMNeedsAPositiveSenderId() throws Exception {
		final boolean[] registered = new boolean[2];
		asNative(() -> {
			registered[0] = activity.getSgeApp().registGCM(123456789L);
			// A sender id of 0 gives false, and a positive one gives true.
			registered[1] = activity.getSgeApp().registGCM(0);
		});
		assertTrue(registered[0]);
		assertFalse(registered[1]);
	}
}
