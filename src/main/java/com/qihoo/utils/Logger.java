/*
 * Writes debug log lines only while the debug flag, which starts false, is on.
 */
package com.qihoo.utils;

import android.util.Log;

public class Logger {

	private static boolean debug = false;

	public static boolean isDebug() {
		return debug;
	}

	public static void debug(String tag, String msg) {
		if (isDebug()) {
			Log.d(tag, msg);
		}
	}
}
