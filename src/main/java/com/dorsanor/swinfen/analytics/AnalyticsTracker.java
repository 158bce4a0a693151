/*
 * Wraps a Google Analytics tracker for one fixed property id behind a lazily created single
 * instance; trackEvent passes its category, action, label and value straight to the tracker.
 */
package com.dorsanor.swinfen.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsTracker {

	static AnalyticsTracker myTracker = null;

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	private AnalyticsTracker(Context context) {

		mGaInstance = GoogleAnalytics.getInstance(context);
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");

	}

	/**
	 * The context is used only when the first instance is created; later calls ignore it.
	 */
	public static AnalyticsTracker getInstance(Context context) {
		if (myTracker == null) {
			myTracker = new AnalyticsTracker(context);
		}
		return myTracker;
	}

	public void trackEvent(String category, String action, String label,
			long value) {

		mGaTracker.sendEvent(category, action, label, value);
	}

}
