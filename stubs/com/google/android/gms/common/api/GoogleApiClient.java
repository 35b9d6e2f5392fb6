// Stand-in for Play services' client: connected or not, and the account signed in on the device.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	/** Whether an account is signed in to Play Games on the device. */
	public static boolean sAccountSignedIn;

	private boolean mConnected;

	public boolean isConnected() { return mConnected; }
	public void connect() { mConnected = true; }
	public void disconnect() { mConnected = false; }
}
