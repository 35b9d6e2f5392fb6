// Stand-in for a Play Games saved game: its name and contents.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class Snapshot {
	public static class SnapshotContents {
		byte[] mData;

		public void writeBytes(byte[] data) { mData = data.clone(); }
		public byte[] readFully() throws IOException { return mData.clone(); }
	}

	final String mName;
	private final SnapshotContents mContents = new SnapshotContents();

	Snapshot(String name, byte[] data) {
		mName = name;
		mContents.mData = data;
	}

	public SnapshotContents getSnapshotContents() { return mContents; }
}
