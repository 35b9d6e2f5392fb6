package com.milaren;

import android.content.Context;

import com.ziplinegames.moai.Moai;

/**
 * The bridge that the engine's scripts call to reach Google Play Games. Each call goes to the
 * driver; without one (no Play services) it does nothing, or answers false.
 */
public class GooglePlayGames {
	public interface GooglePlayGamesDriver {
		void googlePlayGamesSignIn();
		void googlePlayGamesSignOut();
		void googlePlayGamesSaveState(int slot, byte[] data);
		void googlePlayGamesLoadState(int slot, LoadStateListener listener);
		void googlePlayGamesSubmitScore(String leaderboardId, long score);
		boolean googlePlayGamesUnlockAchievement(String achievementId);
		boolean googlePlayGamesIncrementAchievement(String achievementId, int step);
		void googlePlayGamesDisplayAchievements();
		void googlePlayGamesDisplayLeaderboards(String leaderboardId);
	}

	/** Hears how a load ends; the engine hands one in with each load. */
	public interface LoadStateListener {
		void onLoadSuccess(int slot, byte[] data);
		void onLoadError(int slot, int code);
		/** Returns the merge of the two versions. */
		byte[] onLoadConflict(int slot, byte[] localData, byte[] serverData);
		void onConflictResolved(int slot, byte[] data);
	}

	private static GooglePlayGamesDriver sDriver;

	public static void init(Context context, GooglePlayGamesDriver driver) {
		sDriver = driver;
	}

	public static void signIn() {
		if (sDriver != null) sDriver.googlePlayGamesSignIn();
	}

	public static void signOut() {
		if (sDriver != null) sDriver.googlePlayGamesSignOut();
	}

	public static void saveState(int slot, byte[] data) {
		if (sDriver != null) sDriver.googlePlayGamesSaveState(slot, data);
	}

	public static void loadState(int slot, LoadStateListener listener) {
		if (sDriver != null) sDriver.googlePlayGamesLoadState(slot, listener);
	}

	public static void submitScore(String leaderboardId, long score) {
		if (sDriver != null) sDriver.googlePlayGamesSubmitScore(leaderboardId, score);
	}

	public static boolean unlockAchievement(String achievementId) {
		return sDriver != null && sDriver.googlePlayGamesUnlockAchievement(achievementId);
	}

	public static boolean incrementAchievement(String achievementId, int step) {
		return sDriver != null && sDriver.googlePlayGamesIncrementAchievement(achievementId, step);
	}

	public static void displayAchievements() {
		if (sDriver != null) sDriver.googlePlayGamesDisplayAchievements();
	}

	/** A null id shows all the leaderboards. */
	public static void displayLeaderboards(String leaderboardId) {
		if (sDriver != null) sDriver.googlePlayGamesDisplayLeaderboards(leaderboardId);
	}

	public static void onSignInFinished(boolean signedIn) {
		Moai.setProperty("signedIn", signedIn ? 1L : 0L);
	}
}
