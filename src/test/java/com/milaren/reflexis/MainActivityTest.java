/*
 * Robolectric tests that drive MainActivity through launch, sign-in, cloud saves, scores,
 * achievements and the Play Games screens, then check the results in static server-side state held
 * by Moai, Snapshots, AppStateManager and the Games APIs. The @Before method empties that state so
 * every test starts from the same place. The helpers build on one another: launchWithPlayServices
 * installs the services package before launching, because the sign-in screen is started during
 * launch. answerSignIn must then consume that screen, and waitFor runs delayed main-looper work
 * such as retries. Tests call the static GooglePlayGames entry points and then assert on the
 * stored state or on the started intents.
 */
package com.milaren.reflexis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;
import com.milaren.GooglePlayGames;
import com.ziplinegames.moai.Moai;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Records what a load tells the engine; merges by joining the two versions with "+". */
	static class Recorder implements GooglePlayGames.LoadStateListener {
		/**
		 * Holds one entry per callback in arrival order, so tests can compare the whole sequence
		 * with a single list equality.
		 */
		final List<String> calls = new ArrayList<>();

		public void onLoadSuccess(int slot, byte[] data) { calls.add("success " + slot + " " + new String(data)); }
		public void onLoadError(int slot, int code) { calls.add("error " + slot + " " + code); }
		public void onConflictResolved(int slot, byte[] data) { calls.add("resolved " + slot + " " + new String(data)); }
		/**
		 * The merged bytes returned here become the winning version; for local "mine" and server
		 * "theirs" the result is "mine+theirs", which the conflict tests expect to find stored
		 * afterwards.
		 */
		public byte[] onLoadConflict(int slot, byte[] localData, byte[] serverData) {
			calls.add("conflict " + slot + " " + new String(localData) + " " + new String(serverData));
			return (new String(localData) + "+" + new String(serverData)).getBytes();
		}
	}

	/**
	 * The server state lives in static fields that survive between tests in one JVM, so without
	 * this reset a save or score from one test would leak into the next.
	 */
	@Before
	public void clearServers() {
		Moai.sProperties.clear();
		// Starting with no signed-in account makes launch show the sign-in screen instead of
		// connecting silently; tests that want a silent connect set this to true before launching.
		GoogleApiClient.sAccountSignedIn = false;
		Snapshots.sSaved.clear();
		Snapshots.sOtherDevices.clear();
		AppStateManager.sStates.clear();
		AppStateManager.sOtherDevices.clear();
		Games.LeaderboardsApi.sBestScores.clear();
		Games.AchievementsApi.sUnlocked.clear();
		Games.AchievementsApi.sSteps.clear();
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** With Play services and no account on the device, the launch shows the sign-in screen. */
	static MainActivity launchWithPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		// Registering the services package lets the availability check pass; plain launch() skips
		// this and takes the path where no game-services driver is registered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return launch();
	}

	/** Answers the sign-in screen that the activity started last. */
	static void answerSignIn(MainActivity activity, int resultCode) {
		// Robolectric returns the most recently started activity-for-result first and removes it,
		// so this picks up the screen just opened.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GameHelper.ACTION_SIGN_IN, screen.intent.getAction());
		// The result is fed back with null data, so the sign-in outcome depends only on the
		// request and result codes.
		activity.onActivityResult(screen.requestCode, resultCode, null);
	}

	static MainActivity launchSignedIn() {
		MainActivity activity = launchWithPlayServices();
		answerSignIn(activity, Activity.RESULT_OK);
		return activity;
	}

	/**
	 * Runs main-looper tasks that fall due within the given time, which lets tests trigger delayed
	 * retries without real waiting.
	 */
	static void waitFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startWithPlayServicesRegistersDriverAndLaysOutBannerUnderGame() {
		MainActivity activity = launchWithPlayServices();
		assertEquals(1L, Moai.sProperties.get("useGameServices"));
		assertEquals(50, Moai.sProperties.get("banner_height"));
		assertEquals("en", Moai.sProperties.get("language"));
		assertEquals(13, activity.getGameHelper().mRequestedClients);

		// The content view's first child is the activity's root RelativeLayout, with the game view
		// at index 0 and the banner at index 1.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(activity.mMoaiView, layout.getChildAt(0));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
		assertEquals(50, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		// Sign-in completes only after the screen is answered; unlockAchievement returning true
		// shows the driver now reaches a connected client.
		answerSignIn(activity, Activity.RESULT_OK);
		assertTrue(GooglePlayGames.unlockAchievement("first"));
	}

	@Test
	public void startWithoutPlayServicesRegistersNoDriver() {
		MainActivity activity = launch();
		assertFalse(Moai.sProperties.containsKey("useGameServices"));
		assertEquals(0L, Moai.sProperties.get("signedIn"));

		// With no driver registered these calls must not start any screen, which the null check
		// below confirms.
		GooglePlayGames.signIn();
		GooglePlayGames.displayAchievements();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void bannerFollowsPauseResumeAndDestroy() {
		// The controller is kept so that pause, resume and destroy can be driven one step at a
		// time while the banner's state is checked.
		var controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup layout = (ViewGroup) controller.get().mMoaiView.getParent();
		AdView banner = (AdView) layout.getChildAt(1);
		assertEquals("resumed", banner.state);
		controller.pause();
		assertEquals("paused", banner.state);
		controller.resume();
		assertEquals("resumed", banner.state);
		// The lifecycle only allows destroy after pause and stop, so the calls are chained in that
		// order.
		controller.pause().stop().destroy();
		assertEquals("destroyed", banner.state);
	}

	@Test
	public void signInThroughTheScreenAndActivityResults() {
		MainActivity activity = launchWithPlayServices();
		answerSignIn(activity, Activity.RESULT_CANCELED);
		assertEquals(0L, Moai.sProperties.get("signedIn"));
		assertFalse(activity.getGameHelper().getApiClient().isConnected());

		// After a cancelled sign-in, signIn must open the screen again for answerSignIn to
		// consume.
		GooglePlayGames.signIn();
		answerSignIn(activity, Activity.RESULT_OK);
		// 12413 is the achievements request code (see the screens test); a cancelled result for
		// that screen must leave the finished sign-in untouched.
		activity.onActivityResult(12413, Activity.RESULT_CANCELED, null);
		assertEquals(1L, Moai.sProperties.get("signedIn"));
		assertTrue(activity.getGameHelper().getApiClient().isConnected());
	}

	@Test
	public void signOutStopsConnectOnTheNextLaunch() {
		// With an account already signed in, launch connects without opening any screen.
		GoogleApiClient.sAccountSignedIn = true;
		MainActivity activity = launchWithPlayServices();
		assertTrue(activity.getGameHelper().getApiClient().isConnected());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		GooglePlayGames.signOut();
		assertFalse(activity.getGameHelper().getApiClient().isConnected());

		// The account is signed in again, yet the next launch still neither connects nor shows a
		// screen, so the sign-out carries over to later launches.
		GoogleApiClient.sAccountSignedIn = true;
		MainActivity next = launch();
		assertFalse(next.getGameHelper().getApiClient().isConnected());
		assertNull(shadowOf(next).getNextStartedActivityForResult());
	}

	@Test
	public void saveQueuedWhileDisconnectedIsWrittenByRetryAndLoadsBack() {
		MainActivity activity = launchWithPlayServices();
		// Slot 2 maps to the snapshot name "reflexisGameSave2"; saving while disconnected only
		// queues the data, so a second of looper time writes nothing.
		GooglePlayGames.saveState(2, "level 7".getBytes());
		waitFor(1000);
		assertFalse(Snapshots.sSaved.containsKey("reflexisGameSave2"));

		// A version from another device is waiting, so the retry after sign-in meets it, and the
		// local "level 7" still ends up stored.
		Snapshots.sOtherDevices.put("reflexisGameSave2", new ArrayDeque<>(Arrays.asList("theirs".getBytes())));
		answerSignIn(activity, Activity.RESULT_OK);
		waitFor(1500);
		assertEquals("level 7", new String(Snapshots.sSaved.get("reflexisGameSave2")));

		Recorder recorder = new Recorder();
		GooglePlayGames.loadState(2, recorder);
		assertEquals(Arrays.asList("success 2 level 7"), recorder.calls);
		// After the snapshot path succeeds, the useSnapshot preference is set to true, while the
		// legacy test below expects it to stay false.
		assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("useSnapshot", false));
	}

	@Test
	public void snapshotConflictIsMergedSavedAndReported() {
		launchSignedIn();
		Snapshots.sSaved.put("reflexisGameSave1", "mine".getBytes());
		Snapshots.sOtherDevices.put("reflexisGameSave1", new ArrayDeque<>(Arrays.asList("theirs".getBytes())));

		Recorder recorder = new Recorder();
		GooglePlayGames.loadState(1, recorder);
		// The merge result is both written back under the slot's name and reported as a normal
		// success.
		assertEquals(Arrays.asList("conflict 1 mine theirs", "success 1 mine+theirs"), recorder.calls);
		assertEquals("mine+theirs", new String(Snapshots.sSaved.get("reflexisGameSave1")));
	}

	@Test
	public void snapshotLoadErrorsNameTheSlot() {
		launchSignedIn();
		ArrayDeque<byte[]> others = new ArrayDeque<>();
		// Six versions from other devices: five are reported as conflicts, and the sixth entry is
		// an error that carries slot 3.
		for (int i = 0; i < 6; i++) {
			others.add(("v" + i).getBytes());
		}
		Snapshots.sSaved.put("reflexisGameSave3", "mine".getBytes());
		Snapshots.sOtherDevices.put("reflexisGameSave3", others);
		Recorder recorder = new Recorder();
		GooglePlayGames.loadState(3, recorder);
		assertEquals(6, recorder.calls.size());
		assertEquals("error 3 1000", recorder.calls.get(5));

		recorder.calls.clear();
		// Slot 4 has nothing stored, so the load gives a single error for that slot and no
		// conflict.
		GooglePlayGames.loadState(4, recorder);
		assertEquals(Arrays.asList("error 4 10000"), recorder.calls);
	}

	@Test
	public void legacyLoadReportsStatusAndResolvesConflict() {
		MainActivity activity = launchSignedIn();
		// The legacy path stores state by slot number; a missing slot 2 gives error 2002, and a
		// conflict ends in onConflictResolved with the merged bytes.
		AppStateManager.sStates.put(1, "old".getBytes());
		Recorder recorder = new Recorder();
		GooglePlayGames.loadState(1, recorder);
		GooglePlayGames.loadState(2, recorder);
		AppStateManager.sOtherDevices.put(1, "theirs".getBytes());
		GooglePlayGames.loadState(1, recorder);
		assertEquals(Arrays.asList("success 1 old", "error 2 2002", "conflict 1 old theirs", "resolved 1 old+theirs"),
				recorder.calls);
		assertEquals("old+theirs", new String(AppStateManager.sStates.get(1)));
		assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("useSnapshot", false));
	}

	@Test
	public void scoresKeepTheBestDropShortIdsAndWaitForConnection() {
		MainActivity activity = launchWithPlayServices();
		// Calls made before connecting: "board" keeps 10, while the two-character id and the null
		// id are dropped. After connecting, a lower score of 5 does not replace 10.
		GooglePlayGames.submitScore("board", 10);
		GooglePlayGames.submitScore("ab", 99);
		GooglePlayGames.submitScore(null, 99);
		answerSignIn(activity, Activity.RESULT_OK);
		waitFor(1000);
		GooglePlayGames.submitScore("board", 5);
		assertEquals(Long.valueOf(10), Games.LeaderboardsApi.sBestScores.get("board"));
		assertEquals(1, Games.LeaderboardsApi.sBestScores.size());
	}

	@Test
	public void achievementsNeedAConnection() {
		MainActivity activity = launchWithPlayServices();
		// Achievement calls made while disconnected return false and are not queued, so nothing is
		// recorded even after sign-in.
		assertFalse(GooglePlayGames.unlockAchievement("first"));
		assertFalse(GooglePlayGames.incrementAchievement("steps", 2));
		answerSignIn(activity, Activity.RESULT_OK);
		assertTrue(Games.AchievementsApi.sUnlocked.isEmpty() && Games.AchievementsApi.sSteps.isEmpty());

		assertTrue(GooglePlayGames.unlockAchievement("first"));
		assertTrue(GooglePlayGames.incrementAchievement("steps", 2));
		assertTrue(Games.AchievementsApi.sUnlocked.contains("first"));
		assertEquals(Integer.valueOf(2), Games.AchievementsApi.sSteps.get("steps"));
	}

	@Test
	public void screensShowOnlyWhileConnected() {
		MainActivity activity = launchWithPlayServices();
		answerSignIn(activity, Activity.RESULT_CANCELED);
		GooglePlayGames.displayAchievements();
		GooglePlayGames.displayLeaderboards(null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		GooglePlayGames.signIn();
		answerSignIn(activity, Activity.RESULT_OK);
		GooglePlayGames.displayAchievements();
		GooglePlayGames.displayLeaderboards(null);
		GooglePlayGames.displayLeaderboards("board");
		// Screens come back newest first, so they are read in the reverse of their start order.
		// Leaderboards use request code 12412, achievements use 12413, and a named board passes
		// its id as the "leaderboardId" extra.
		IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
		IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
		IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("board", board.intent.getStringExtra("leaderboardId"));
		assertEquals(12412, board.requestCode);
		assertEquals(Games.ACTION_LEADERBOARDS, all.intent.getAction());
		assertEquals(12412, all.requestCode);
		assertEquals(Games.ACTION_ACHIEVEMENTS, achievements.intent.getAction());
		assertEquals(12413, achievements.requestCode);
	}
}
