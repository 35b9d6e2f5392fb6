// Stand-in for the Moai engine's view, where the engine renders the game: one solid colour.
package com.ziplinegames.moai;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MoaiView extends View {
	public MoaiView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(20, 30, 80));
	}
}
