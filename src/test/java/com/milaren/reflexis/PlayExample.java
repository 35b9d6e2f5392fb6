/*
 * Shows the shortest round trip through the bridge, with prints in place of assertions: sign in,
 * save slot 1, load it back through a Recorder that only prints on success, then print the
 * engine's properties.
 */
package com.milaren.reflexis;

import com.milaren.GooglePlayGames;
import com.ziplinegames.moai.Moai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
	@Test
	public void play() {
		MainActivityTest.launchSignedIn();
		GooglePlayGames.saveState(1, "best=42".getBytes());
		GooglePlayGames.loadState(1, new MainActivityTest.Recorder() {
			@Override
			public void onLoadSuccess(int slot, byte[] data) {
				System.out.println("loaded slot " + slot + ": " + new String(data));
			}
		});
		System.out.println("engine properties: " + Moai.sProperties);
	}
}
