/*
 * Gets the running app's first signing certificate as a character string. It reaches the
 * Application by reflection through ActivityThread.currentApplication(), so callers need no
 * Context.
 */
package com.qihoo.utils;

import android.app.Application;
import android.content.pm.PackageManager;

public class AppSignatureProvider {

	/** The running app's signing certificate. */
	public static String get() {
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
		} catch (Exception e) {
			// Any failure comes out as one unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
