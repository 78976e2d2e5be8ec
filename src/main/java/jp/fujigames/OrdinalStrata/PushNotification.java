package jp.fujigames.OrdinalStrata;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.veltavia.sge.Debug;

/**
 * プッシュ通知. Makes the channel that the app's notifications are posted to, and registers the
 * app for push messages.
 */
public class PushNotification {
	/** 通知チャンネルID */
	static final String CHANNEL_ID = "notification";

	/**
	 * 通知チャンネル作成（Android 8以降はチャンネルがないと通知が表示されない）.
	 */
	public static void initialize(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * GCM登録. Called off the UI thread, since registering waits for the server.
	 *
	 * @param senderId 送信者ID
	 * @return 登録IDが返ればtrue、登録失敗ならfalse
	 */
	public static boolean register(Context context, long senderId) {
		try {
			String regId = GoogleCloudMessaging.getInstance(context).register(String.valueOf(senderId));
			Debug.logI("GCM登録ID: " + regId);
			return regId != null;
		} catch (IOException e) {
			Debug.printStackTrace(e);
			return false;
		}
	}
}
