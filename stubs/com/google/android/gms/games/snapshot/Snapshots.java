// Stand-in for Play Games' saved games, kept in memory: snapshots by name, and for each name the
// versions that other devices wrote, each of which makes an open conflict until it is resolved.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class Snapshots {
	public static final Map<String, byte[]> sSaved = new HashMap<>();
	public static final Map<String, Queue<byte[]>> sOtherDevices = new HashMap<>();

	public static class OpenSnapshotResult {
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
			mStatus = new Status(statusCode);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
		}

		public Status getStatus() { return mStatus; }
		public Snapshot getSnapshot() { return mSnapshot; }
		public Snapshot getConflictingSnapshot() { return mConflictingSnapshot; }
		/** The conflict is named after its snapshot. */
		public String getConflictId() { return mSnapshot.mName; }
	}

	public static class CommitSnapshotResult {}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
		byte[] saved = sSaved.get(name);
		if (saved == null && !createIfMissing) {
			return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null));
		}
		if (saved == null) {
			saved = new byte[0];
			sSaved.put(name, saved);
		}
		Queue<byte[]> others = sOtherDevices.get(name);
		if (others != null && !others.isEmpty()) {
			return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT,
					new Snapshot(name, saved), new Snapshot(name, others.peek())));
		}
		return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, new Snapshot(name, saved), null));
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange change) {
		sSaved.put(snapshot.mName, snapshot.getSnapshotContents().mData);
		return new PendingResult<>(new CommitSnapshotResult());
	}

	/** Nothing is held open here. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {}

	/** Keeps the given snapshot and drops the other device's version that made the conflict. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		sSaved.put(snapshot.mName, snapshot.getSnapshotContents().mData);
		sOtherDevices.get(conflictId).remove();
		return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null));
	}
}
