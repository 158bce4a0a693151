/*
 * Stand-in for the analytics service's automatic tracker (not served by any registry): keeps the
 * application context and hands out the app's logging Tracker.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();
	private static Tracker tracker = new Tracker("default");

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		tracker = GoogleAnalytics.getInstance(context).getTracker("default");
	}
}
