/*
 * Hosts the Moai game view inside a layout shared with ads, and implements the Play Games driver
 * that the engine calls for sign-in, cloud saves, scores, achievements and leaderboards. Most
 * driver calls wrap their work in a Runnable that runs on the UI thread when the API client is
 * connected. When it is not, save, load and score jobs go into one of two static queues, and a
 * Handler drains each queue later, retrying with growing delays. Loads try named snapshots first
 * and fall back to the app-state service until a snapshot opens; after that, a preference flag
 * keeps loads on snapshots. Every callback into the engine's listener is made while holding
 * Moai.sAkuLock.
 */
package com.milaren.reflexis;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.milaren.AdsController;
import com.milaren.GooglePlayGames;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.ziplinegames.moai.Moai;
import com.ziplinegames.moai.MoaiLog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class MainActivity extends MoaiActivity implements GooglePlayGames.GooglePlayGamesDriver {
	private static final int REQUEST_ACHIEVEMENTS = 12413;
	private static final int REQUEST_LEADERBOARD = 12412;
	/**
	 * Preference key; once it is true, loads skip the snapshot probe and the app-state fallback.
	 * The code only ever sets it to true.
	 */
	private static final String KEY_USE_SNAPSHOT = "useSnapshot";
	private static final String KEY_LOGIN_ON_STARTUP = "loginOnStartup";
	/**
	 * The slot number is appended to this base, so slot 2 gives "reflexisGameSave2".
	 */
	private static final String SNAPSHOT_NAME = "reflexisGameSave";
	
	/**
	 * Bounds both the Handler's reconnect retries and the conflict resolutions allowed per load
	 * call.
	 */
	private static final int RETRY_COUNT_LIMIT = 5;
	
	private static final int MSG_RUN_GAMES_JOBS = 0;
	private static final int MSG_RUN_APP_STATE_JOBS = 1;
	
	/**
	 * Static, so these queues are shared by every instance of the activity. A job stays queued
	 * until a Handler message finds the client connected.
	 */
	private static Queue<Runnable> mPendingGamesJobs = new LinkedList<Runnable>();
	private static Queue<Runnable> mPendingAppStateJobs = new LinkedList<Runnable>();
	
	/**
	 * Built without a Looper argument, so it delivers on the thread that creates the activity.
	 * arg1 carries the retry count, starting at 0. Tracing a queue while disconnected: retries 1
	 * to 4 repost after 1500, 3000, 4500 and 6000 ms. At retry 5 nothing is reposted, and the jobs
	 * wait for the message sent by the next enqueue.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int retry = msg.arg1 + 1;
			int delay = retry * 1500;//time to increase with retry
			
			if (msg.what == MSG_RUN_APP_STATE_JOBS) {
				if (!mPendingAppStateJobs.isEmpty()) {
					// The whole queue is drained in one pass, and each job runs directly on the
					// Handler's thread.
					if (getApiClient().isConnected() == true) {
						do {
							mPendingAppStateJobs.remove().run();
						} while (!mPendingAppStateJobs.isEmpty());
					} else if (retry < RETRY_COUNT_LIMIT) {
						// Targets this Handler and passes the incremented count in arg1 for the
						// next round.
						Message newMsg = Message.obtain(this, MSG_RUN_APP_STATE_JOBS, retry, 0);
						mHandler.sendMessageDelayed(newMsg, delay);
					}
					
				}
			}
			// Same steps for the games queue; the two queues count their retries independently.
			if (msg.what == MSG_RUN_GAMES_JOBS) {
				if (!mPendingGamesJobs.isEmpty()) {
					if (getApiClient().isConnected() == true) {
						do {
							mPendingGamesJobs.remove().run();
						} while (!mPendingGamesJobs.isEmpty());
					} else if (retry < RETRY_COUNT_LIMIT) {
						Message newMsg = Message.obtain(this, MSG_RUN_GAMES_JOBS, retry, 0);
						mHandler.sendMessageDelayed(newMsg, delay);
					}
					
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate, so the driver and helper settings are in place before the
        // base activity sets itself up.
        int googlePlayCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayCode == ConnectionResult.SUCCESS) {
	        GooglePlayGames.init(getApplicationContext(), this);
	        setRequestedClients(13);
        }
        else {
        	// With Play Services unavailable, a null driver is registered and no clients are
        	// requested.
        	GooglePlayGames.init(getApplicationContext(), null);
        }
		// Auto-login defaults to true. Sign-out clears it, and a sign-in sets it back.
		getGameHelper().setConnectOnStart(getPreferences(MODE_PRIVATE).getBoolean(KEY_LOGIN_ON_STARTUP, true));
        super.onCreate(savedInstanceState);
        if (googlePlayCode == ConnectionResult.SUCCESS) {
        	// Tells the engine that the game-services calls are available.
        	Moai.setProperty("useGameServices", 1L);
        }
        
        // The banner height is passed to the engine in pixels, taken from the dimension resource.
        Moai.setProperty("banner_height", this.getResources().getDimensionPixelSize(R.dimen.ads_banner_height));
		// Lowercased language code of the default locale, for example "en".
		Moai.setProperty("language", Locale.getDefault().getLanguage().toLowerCase());
    }
    @Override
    protected View initLayout() {
    	// The Moai view goes in first, and the layout is handed to AdsController.init before it is
    	// returned.
    	RelativeLayout layout = new RelativeLayout(this);
    	layout.addView(mMoaiView);
    	
    	AdsController.init(this, layout);
    	
    	return layout;
    }
    @Override
    protected void onResume() {
    	// Ads are notified before the base lifecycle method in onResume, onPause and onDestroy.
    	AdsController.onResume(this);
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	AdsController.onPause(this);
    	super.onPause();
    }
    @Override
    protected void onDestroy() {
    	AdsController.onDestroy(this);
    	super.onDestroy();
    }
    
    public static String getSnapshotName(int slot){
    	return SNAPSHOT_NAME + slot;
    }

	@Override
	public void googlePlayGamesSignIn() {
		// Sign-in is moved to the UI thread, since the engine may call from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				beginUserInitiatedSignIn();
			}
		});
	}

	@Override
	public void googlePlayGamesSignOut() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				signOut();
				// Clearing the flag stops the connection on the next launch until
				// onSignInSucceeded sets it again.
				getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_LOGIN_ON_STARTUP, false).commit();
			}
		});
	}

	/**
	 * Saves go through snapshots whatever the KEY_USE_SNAPSHOT flag says. When disconnected, the
	 * job is queued and the first drain attempt comes after 1000 ms.
	 */
	@Override
	public void googlePlayGamesSaveState(final int slot, final byte[] data) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// The snapshot is created if missing. A conflict is resolved with the opened
				// snapshot and the data written over it; on any other status nothing is written.
				Games.Snapshots.open(getApiClient(), getSnapshotName(slot), true).setResultCallback(
						new ResultCallback<Snapshots.OpenSnapshotResult>() {
							@Override
							public void onResult(final Snapshots.OpenSnapshotResult snapResult) {
								// The bytes replace the snapshot's contents and are committed with
								// no metadata change. The commit result is not checked, and the
								// engine gets no callback on save.
								if (snapResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
									Snapshot snapshot = snapResult.getSnapshot();
									snapshot.getSnapshotContents().writeBytes(data);
	                                // Commit the operation
	                                Games.Snapshots.commitAndClose(getApiClient(), snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
	                                  .setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
	                                      @Override
	                                      public void onResult(Snapshots.CommitSnapshotResult commitResult) {
	                                      }
	                                  });
	                            } else {
	                                int status = snapResult.getStatus().getStatusCode();
	                                if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
	                                	// The resolve result comes back to this same callback, so
	                                	// an OK result writes the data and a further conflict is
	                                	// resolved again.
	                                	Games.Snapshots.resolveConflict(getApiClient(), snapResult.getConflictId(), snapResult.getSnapshot()).setResultCallback(this);
	                                }
	                            }
							}
						}
					);
			}
		};
		
		if (getApiClient().isConnected()) {
			runOnUiThread(run);
		}
		else {
			mPendingAppStateJobs.offer(run);
			mHandler.sendEmptyMessageDelayed(MSG_RUN_APP_STATE_JOBS, 1000);
		}
	}
	
	@Override
	public void googlePlayGamesLoadState(final int slot, final GooglePlayGames.LoadStateListener listener) {
		Runnable run = new Runnable() {
			// The app-state service uses the slot number itself as its state key.
			private void legacyLoad() {
				AppStateManager.load(getApiClient(), slot).setResultCallback(new ResultCallback<AppStateManager.StateResult>() { 
			        @Override 
			        public void onResult(AppStateManager.StateResult stateResult) { 
			        	AppStateManager.StateConflictResult conflict = stateResult.getConflictResult();
			            AppStateManager.StateLoadedResult loaded = stateResult.getLoadedResult(); 
			            // A loaded result takes precedence over a conflict. If both are null
			            // nothing is reported, but the result is still released.
			            if (loaded != null) { 
			                onStateLoaded(loaded.getStatus().getStatusCode(), loaded.getStateKey(), loaded.getLocalData()); 
			            } else if (conflict != null) {
			                onStateConflict(conflict.getStateKey(), conflict.getResolvedVersion(), conflict.getLocalData(), conflict.getServerData()); 
			            } 
			            stateResult.release(); 
			        } 
			  
			        public void onStateLoaded(int statusCode, int stateKey, byte[] localData) { 
			            synchronized (Moai.sAkuLock) {
			            	// Only status 0 counts as success; any other code reaches onLoadError
			            	// unchanged.
			            	if (statusCode == 0) { 
			            		listener.onLoadSuccess(stateKey, localData);
			            	} else { 
			            		listener.onLoadError(stateKey, statusCode);
			            	} 
			            }
			        }
			  
			        public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData) { 
			            synchronized (Moai.sAkuLock) {
				            byte[] resolved = listener.onLoadConflict(stateKey, localData, serverData);
		
				            // The listener has to return merged bytes; a null return throws while
				            // the lock is held.
				            if (resolved == null) {
				                throw new RuntimeException("onStateConflict: unresolved state");
				            }
				            // The engine learns of the resolution before the merged bytes are sent
				            // to the service.
				            listener.onConflictResolved(stateKey, resolved);
				            AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, resolved);
			            }
			        } 
			    }); 
			}
			
			// Opens without creating the snapshot. After the commit, loadSnapshot(null) reopens
			// it, so the merged bytes reach the listener through the normal load path. A conflict
			// here calls resolveSnapshotConflict with the merged data and uses up another try.
			private void saveMergedData(final byte[] data) {
				Games.Snapshots.open(getApiClient(), getSnapshotName(slot), false).setResultCallback(
						new ResultCallback<Snapshots.OpenSnapshotResult>() {
							@Override
							public void onResult(final Snapshots.OpenSnapshotResult snapResult) {
								if (snapResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
									Snapshot snapshot = snapResult.getSnapshot();
									snapshot.getSnapshotContents().writeBytes(data);
	                                // Commit the operation
	                                Games.Snapshots.commitAndClose(getApiClient(), snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
	                                  .setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
										@Override
										public void onResult(
												Snapshots.CommitSnapshotResult commitSnapshotResult) {
											loadSnapshot(null);
										}
	                                  });
	                            } else {
	                                 int status = snapResult.getStatus().getStatusCode();
	                                 if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
	                                	 resolveSnapshotConflict(snapResult, data);
	                                 } else {
	                                	 synchronized (Moai.sAkuLock) {
	                                		 listener.onLoadError(slot, 10000);
	                                	 }
	                                 }
	                            }
							}
						}
					);
			}
			
			// This counter lives in the Runnable, so each load call gets five conflict resolutions
			// across its whole resolve, save and reload cycle. Once they are used up, the listener
			// gets the slot and code 1000.
			private int mRemainingTries = RETRY_COUNT_LIMIT;
			
			// Typical path: run opens and gets a conflict, one try is used (5 to 4), the listener
			// merges, resolveConflict keeps the opened snapshot, saveMergedData writes the merge,
			// then loadSnapshot reopens and reports it through reportSnapshot.
			private void resolveSnapshotConflict(final Snapshots.OpenSnapshotResult snapResult, byte[] resolvedData) {
				//limit retry to avoid infinite retry
				if (mRemainingTries <= 0) {
					synchronized (Moai.sAkuLock) {
						listener.onLoadError(slot, 1000);
					}
					return;
				}
				
				mRemainingTries --;
				
				String conflictId = snapResult.getConflictId();
                Snapshot snapshot = snapResult.getSnapshot();
                // The conflicting snapshot's bytes become localData and the opened snapshot's
                // bytes become serverData.
                Snapshot conflictSnapshot = snapResult.getConflictingSnapshot();
                byte[] localData = null;
                byte[] serverData = null;
                try {
					localData = conflictSnapshot.getSnapshotContents().readFully();
	                serverData = snapshot.getSnapshotContents().readFully(); 
				} catch (IOException e) {
					MoaiLog.e("resolveSnapshotConflict " + conflictId, e);
					synchronized (Moai.sAkuLock) {
						listener.onLoadError(slot, 10000);
					}
					return;
				}
                
                final byte[] resolved;
                synchronized(Moai.sAkuLock) {
            		// When this runs again from saveMergedData, the previous merge replaces the
            		// server bytes as the first argument, so later merges build on earlier ones.
            		if (resolvedData != null) {
            			resolved = listener.onLoadConflict(slot, resolvedData, localData);
            		}
            		else {
            			resolved = listener.onLoadConflict(slot, serverData, localData);
            		}
		          
		            if (resolved == null) {
		                throw new RuntimeException("resolveSnapshotConflict: unresolved state");
		            }
		            
		            // The conflict is resolved with the opened snapshot unchanged. The merged
		            // bytes are written afterwards by saveMergedData, whatever status this result
		            // carries.
		            Games.Snapshots.resolveConflict(getApiClient(), conflictId, snapshot).
		            setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
		            	@Override
		            	public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
		            		//load the resolved state
		            		saveMergedData(resolved);
		            	}
		            });
                }
			}
			
			// A null argument means open the snapshot first and then come back here with the
			// result.
			private void loadSnapshot(Snapshots.OpenSnapshotResult snapResult) {
				if (snapResult == null) {
					Games.Snapshots.open(getApiClient(), getSnapshotName(slot), false).setResultCallback(
							new ResultCallback<Snapshots.OpenSnapshotResult>() {
								@Override
								public void onResult(final Snapshots.OpenSnapshotResult snapResult) {
									loadSnapshot(snapResult);
								}
							}
						);
				}
				else {
					int status = snapResult.getStatus().getStatusCode();
	                switch (status) {
	                    case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
	                        resolveSnapshotConflict(snapResult, null);
	                        break;
	                    case GamesStatusCodes.STATUS_OK:
	                        reportSnapshot(snapResult.getSnapshot());
	                        break;
	                    // Any status other than OK or conflict reaches the listener as 10000 for
	                    // this slot.
	                    default :
	                    	synchronized (Moai.sAkuLock) {
	                    		listener.onLoadError(slot, 10000);
	                    	}
	                }
				}
			}
			
			// A read that throws reports the slot with code 10000. The snapshot is closed either way.
			private void reportSnapshot(Snapshot snapshot) {
				byte[] localData;
				try {
					localData = snapshot.getSnapshotContents().readFully();
					synchronized (Moai.sAkuLock) {
						listener.onLoadSuccess(slot, localData);
					}
				} catch (IOException e) {
					synchronized (Moai.sAkuLock) {
						listener.onLoadError(slot, 10000);
					}
				}
				// The contents are only read, so the snapshot is closed with discardAndClose
				// rather than committed.
				Games.Snapshots.discardAndClose(getApiClient(), snapshot);
			}
			
			@Override
			public void run() {
				// While the flag is false, a snapshot open decides the route. An OK or conflict
				// status sets the flag for good and goes to loadSnapshot; any other status uses
				// the app-state load.
				if (getPreferences(MODE_PRIVATE).getBoolean(KEY_USE_SNAPSHOT, false) == false) {
					Games.Snapshots.open(getApiClient(), getSnapshotName(slot), false).setResultCallback(
						new ResultCallback<Snapshots.OpenSnapshotResult>() {
							@Override
							public void onResult(final Snapshots.OpenSnapshotResult snapResult) {
								int status = snapResult.getStatus().getStatusCode();
								if (status == GamesStatusCodes.STATUS_OK || status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
									getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_USE_SNAPSHOT, true).commit();
									loadSnapshot(snapResult);
								}
								else {
									legacyLoad();
								}
							}
						}
					);
				}
				else {
					loadSnapshot(null);
				}
			}
		};
		
		// Loads share the app-state queue with saves, so each drain runs queued loads and saves in
		// the order they were offered.
		if (getApiClient().isConnected()) {
			runOnUiThread(run);
		}
		else {
			mPendingAppStateJobs.offer(run);
			mHandler.sendEmptyMessageDelayed(MSG_RUN_APP_STATE_JOBS, 1000);
		}
	}

	@Override
	public void googlePlayGamesSubmitScore(final String leaderboardId, final long score) {
		// A null ID, or one shorter than 3 characters, is dropped without being queued and without
		// any report back.
		if (leaderboardId == null || leaderboardId.length() < 3) {
			return;
		}
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
			}
		};
		
		if (getApiClient().isConnected()) {
			runOnUiThread(run);
		}
		else {
			mPendingGamesJobs.offer(run);
			mHandler.sendEmptyMessageDelayed(MSG_RUN_GAMES_JOBS, 1000);
		}
	}

	@Override
	public boolean googlePlayGamesUnlockAchievement(final String achievementId) {
		// Unlocks are never queued. When disconnected, the unlock is dropped and false is
		// returned.
		if (getApiClient().isConnected() == false)
		{
			return false;
		}
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Games.Achievements.unlock(getApiClient(), achievementId);
			}
		};
		
		runOnUiThread(run);
		
		return true;
	}

	@Override
	public boolean googlePlayGamesIncrementAchievement(final String achievementId, final int step) {
		// Same as unlocking: the increment is dropped and false returned when disconnected,
		// otherwise step is passed on as given.
		if (getApiClient().isConnected() == false)
		{
			return false;
		}
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Games.Achievements.increment(getApiClient(), achievementId, step);
			}
		};
		
		runOnUiThread(run);
		
		return true;
	}

	@Override
	public void googlePlayGamesDisplayAchievements() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Connection is checked when the Runnable runs on the UI thread, not when the call
				// is made.
				if (getApiClient().isConnected() == false) {
					return;
				}
				startActivityForResult(
						Games.Achievements.getAchievementsIntent(getApiClient()),
						REQUEST_ACHIEVEMENTS);
			}
		});
	}

	@Override
	public void googlePlayGamesDisplayLeaderboards(final String leaderboardId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getApiClient().isConnected() == false) {
					return;
				}
				// A null ID opens the list of all leaderboards; otherwise the named one opens.
				if (leaderboardId == null) {
					startActivityForResult(
							Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
							REQUEST_LEADERBOARD);
				}
				else {
					startActivityForResult(
							Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId),
							REQUEST_LEADERBOARD);
				}
			}
		});
	}

	@Override
	public void onSignInFailed() {
		// The engine is told that sign-in failed; the startup flag is left unchanged.
		GooglePlayGames.onSignInFinished(false);
	}

	@Override
	public void onSignInSucceeded() {
		// A successful sign-in re-enables connect-on-start for the next launch before the engine
		// is told.
		getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_LOGIN_ON_STARTUP, true).commit();
		GooglePlayGames.onSignInFinished(true);
	}
	
	@Override
	public void onActivityResult(int request, int response, Intent data) {
		// AdsController gets the first chance at the result, and the base activity sees it only
		// when AdsController returns false.
		if(AdsController.handleActivityResult(request, response, data) == false)
		{
			super.onActivityResult(request, response, data);
		}
	}
}
