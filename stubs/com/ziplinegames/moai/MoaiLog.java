// Stand-in for the Moai engine's log.
package com.ziplinegames.moai;

import android.util.Log;

public class MoaiLog {
	public static void e(String message, Throwable throwable) {
		Log.e("MoaiLog", message, throwable);
	}
}
