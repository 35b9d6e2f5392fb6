// Stand-in for Google's sign-in helper for games: an activity that hands its lifecycle to a
// GameHelper and hears how sign-in ends.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Makes one GameHelper on first use and hands it the lifecycle and activity results; onStart,
 * onStop and onActivityResult need onCreate to run first.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
	private GameHelper mHelper;
	private int mRequestedClients = GameHelper.CLIENT_GAMES;

	/** Takes effect only before onCreate. */
	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	public GameHelper getGameHelper() {
		if (mHelper == null) {
			mHelper = new GameHelper(this, mRequestedClients);
		}
		return mHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGameHelper().setup(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		mHelper.onActivityResult(request, response, data);
	}

	protected GoogleApiClient getApiClient() { return mHelper.getApiClient(); }
	protected void beginUserInitiatedSignIn() { mHelper.beginUserInitiatedSignIn(); }
	protected void signOut() { mHelper.signOut(); }
}
