// Stand-in for Google's sign-in helper for games: connects the client on start when asked to,
// signs in through the account already on the device or through the sign-in screen, and tells
// the listener how it ended.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 1;
	public static final int RC_SIGN_IN = 9001;
	/** The action of Play services' sign-in screen. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final Activity mActivity;
	public final int mRequestedClients;
	private final GoogleApiClient mClient = new GoogleApiClient();
	private GameHelperListener mListener;
	private boolean mConnectOnStart = true;

	public GameHelper(Activity activity, int requestedClients) {
		mActivity = activity;
		mRequestedClients = requestedClients;
	}

	public void setup(GameHelperListener listener) { mListener = listener; }
	public void setConnectOnStart(boolean connectOnStart) { mConnectOnStart = connectOnStart; }
	public GoogleApiClient getApiClient() { return mClient; }

	public void onStart() {
		if (mConnectOnStart) {
			beginUserInitiatedSignIn();
		}
	}

	public void onStop() { mClient.disconnect(); }

	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS) {
			mListener.onSignInFailed();
		} else if (GoogleApiClient.sAccountSignedIn) {
			connect();
		} else {
			mActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
		}
	}

	public void onActivityResult(int request, int response, Intent data) {
		if (request != RC_SIGN_IN) {
			return;
		}
		if (response == Activity.RESULT_OK) {
			GoogleApiClient.sAccountSignedIn = true;
			connect();
		} else {
			mListener.onSignInFailed();
		}
	}

	private void connect() {
		mClient.connect();
		mListener.onSignInSucceeded();
	}

	/** Disconnects, forgets the account on the device and stops connecting on start. */
	public void signOut() {
		GoogleApiClient.sAccountSignedIn = false;
		mConnectOnStart = false;
		mClient.disconnect();
	}
}
