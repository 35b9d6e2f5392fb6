// Stand-in for Play services' older cloud save, kept in memory: data by key, and for each key
// the data that another device wrote, which makes the next load a conflict until it is resolved.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class AppStateManager {
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	public static final Map<Integer, byte[]> sStates = new HashMap<>();
	public static final Map<Integer, byte[]> sOtherDevices = new HashMap<>();

	/** Either a conflict or the stored data. */
	public static class StateResult {
		private final StateLoadedResult mResult;

		StateResult(StateLoadedResult result) {
			mResult = result;
		}

		public StateConflictResult getConflictResult() {
			return mResult instanceof StateConflictResult ? (StateConflictResult) mResult : null;
		}

		public StateLoadedResult getLoadedResult() {
			return mResult instanceof StateConflictResult ? null : mResult;
		}

		public void release() {}
	}

	public static class StateLoadedResult {
		final int mStateKey;
		final byte[] mLocalData;

		StateLoadedResult(int stateKey, byte[] localData) {
			mStateKey = stateKey;
			mLocalData = localData;
		}

		public Status getStatus() { return new Status(mLocalData == null ? STATUS_STATE_KEY_NOT_FOUND : 0); }
		public int getStateKey() { return mStateKey; }
		public byte[] getLocalData() { return mLocalData; }
	}

	public static class StateConflictResult extends StateLoadedResult {
		private final byte[] mServerData;

		StateConflictResult(int stateKey, byte[] localData, byte[] serverData) {
			super(stateKey, localData);
			mServerData = serverData;
		}

		/** Each key has one version on the other device. */
		public String getResolvedVersion() { return "1"; }
		public byte[] getServerData() { return mServerData; }
	}

	public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
		byte[] other = sOtherDevices.get(stateKey);
		return new PendingResult<>(new StateResult(other == null
				? new StateLoadedResult(stateKey, sStates.get(stateKey))
				: new StateConflictResult(stateKey, sStates.get(stateKey), other)));
	}

	public static void resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] resolvedData) {
		sStates.put(stateKey, resolvedData);
		sOtherDevices.remove(stateKey);
	}
}
