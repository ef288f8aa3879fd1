/*
 * Holds one shared list of activities: addActivity() adds to it, and exit() finishes each one and
 * empties it. getInstance() creates the single instance on its first call, under the class lock.
 */
package com.miledex.castleinthefog;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class SysApplication {

	private static SysApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Finishes every activity of the game; the process goes on. */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
