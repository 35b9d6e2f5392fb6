package com.milaren.reflexis;

import android.os.Bundle;
import android.view.View;

import com.google.example.games.basegameutils.BaseGameActivity;
import com.ziplinegames.moai.MoaiView;

/**
 * Hosts the Moai engine: creates its view and shows the layout that the subclass builds around it.
 */
public abstract class MoaiActivity extends BaseGameActivity {
	protected MoaiView mMoaiView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMoaiView = new MoaiView(this);
		setContentView(initLayout());
	}

	protected abstract View initLayout();
}
