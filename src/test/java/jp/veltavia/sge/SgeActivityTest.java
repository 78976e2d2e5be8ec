/*
 * Tests SgeActivity's Play Games sign-in, leaderboard and achievement calls, the AppsFlyer event
 * that setAFStringBool logs, and the advertising id lookup. answerSignIn checks that the sign-in
 * screen was started with request code 9001 and returns the given result to it. signIn answers OK
 * with a player id and name.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.BaseGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class SgeActivityTest extends SgeTestBase {
	private void answerSignIn(int resultCode, Intent data) {
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9001, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	private void signIn() {
		activity.callSignInGooglePlayGames();
		answerSignIn(Activity.RESULT_OK, new Intent().putExtra(BaseGameActivity.EXTRA_PLAYER_ID, "p1")
				.putExtra(BaseGameActivity.EXTRA_PLAYER_NAME, "Player One"));
	}

	@Test
	public void signInReadsTheProfile() {
		activity.callSignInGooglePlayGames();
		// The sign-in status is 3 while the screen is open, 2 after a cancel and 1 after success.
		assertEquals(3, activity.callIsSignInGooglePlayGames());
		answerSignIn(Activity.RESULT_CANCELED, null);
		assertEquals(2, activity.callIsSignInGooglePlayGames());

		signIn();
		assertEquals(1, activity.callIsSignInGooglePlayGames());
		assertEquals("p1", ReflectionHelpers.callInstanceMethod(activity, "getGoogleAccountID"));
		assertEquals("Player One", ReflectionHelpers.callInstanceMethod(activity, "getGooglePlusUserName"));
	}

	@Test
	public void gamesCallsNeedSignIn() {
		GoogleApiClient client = ReflectionHelpers.callInstanceMethod(activity, "getApiClient");
		activity.callSendLeaderBoardScore(100, "board");
		activity.callSendAchievement("first");
		activity.callShowLeaderBoardScoreAll();
		// Before sign-in these calls record nothing and start no screen.
		assertTrue(client.scores.isEmpty() && client.achievements.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		signIn();
		activity.callSendLeaderBoardScore(100, "board");
		activity.callSendAchievement("first");
		activity.callShowLeaderBoardScore("board");
		assertEquals(Long.valueOf(100), client.scores.get("board"));
		assertTrue(client.achievements.contains("first"));
		// After sign-in the leaderboard screen starts with request code 9002.
		assertEquals(9002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void setAFStringBoolSendsBothKeysInOneEvent() {
		activity.setAFStringBool("level", "name", "forest", "cleared", true);
		// Both key/value pairs must arrive in the one most recent event.
		Map.Entry<String, Map<String, Object>> event = AppsFlyerLib.getInstance().events.get(
				AppsFlyerLib.getInstance().events.size() - 1);
		assertEquals("level", event.getKey());
		assertEquals("forest", event.getValue().get("name"));
		assertEquals(true, event.getValue().get("cleared"));
	}

	private static String advertisingId(SgeActivity activity) throws InterruptedException {
		// Polls up to about 5 s until the id is no longer empty.
		for (int i = 0; i < 500 && activity.callGetAdvertisingId().isEmpty(); i++) {
			Thread.sleep(10);
		}
		return activity.callGetAdvertisingId();
	}

	@Test
	public void advertisingIdOrAndroidIdWithLimitAdTracking() throws Exception {
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), advertisingId(activity));

		// With limit ad tracking on, a newly built activity reports ANDROID_ID instead of the
		// advertising id.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		AdvertisingIdClient.setLimitAdTrackingEnabled(true);
		try {
			assertEquals("android-id", advertisingId(Robolectric.buildActivity(SgeActivity.class).setup().get()));
		} finally {
			// Reset in finally so later tests see tracking allowed again.
			AdvertisingIdClient.setLimitAdTrackingEnabled(false);
		}
	}
}
