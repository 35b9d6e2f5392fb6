// Stand-in for Play Games, kept in memory: saved games, each leaderboard's best score, the
// achievements unlocked and the steps made, and the Intents of Play Games' screens.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Snapshots Snapshots = new Snapshots();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public static class LeaderboardsApi {
		public static final Map<String, Long> sBestScores = new HashMap<>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			// Always keeps the larger score, whereas a real Play Games leaderboard can also be set
			// so that a lower score ranks best.
			sBestScores.merge(leaderboardId, score, Math::max);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent(ACTION_LEADERBOARDS);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent(ACTION_LEADERBOARDS).putExtra("leaderboardId", leaderboardId);
		}
	}

	public static class AchievementsApi {
		public static final Set<String> sUnlocked = new HashSet<>();
		public static final Map<String, Integer> sSteps = new HashMap<>();

		public void unlock(GoogleApiClient client, String achievementId) {
			sUnlocked.add(achievementId);
		}

		public void increment(GoogleApiClient client, String achievementId, int steps) {
			sSteps.merge(achievementId, steps, Integer::sum);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent(ACTION_ACHIEVEMENTS);
		}
	}
}
