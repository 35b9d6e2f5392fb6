// Stand-in for Play Games' change to a snapshot's metadata, which the in-memory servers keep none of.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
