// Stand-in for the Moai engine (not part of this repository): keeps the properties that the
// game's Lua scripts would read.
package com.ziplinegames.moai;

import java.util.HashMap;
import java.util.Map;

public class Moai {
	public static final Object sAkuLock = new Object();
	public static final Map<String, Object> sProperties = new HashMap<>();

	public static void setProperty(String key, Object value) {
		synchronized (sAkuLock) {
			sProperties.put(key, value);
		}
	}
}
