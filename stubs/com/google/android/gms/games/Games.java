/*
 * Stand-in for Play games services (not rebuilt): scores and achievements are kept on the client,
 * and the screens are intents that nothing serves.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	public static class LeaderboardsApi {
		/** Keeps the best score of each leaderboard. */
		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			client.scores.merge(leaderboardId, score, Math::max);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return getAllLeaderboardsIntent(client).putExtra("leaderboardId", leaderboardId);
		}
	}

	public static class AchievementsApi {
		public void unlock(GoogleApiClient client, String achievementId) {
			client.achievements.add(achievementId);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}
}
