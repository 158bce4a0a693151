/*
 * Stand-in for the analytics service's event tracker, which is not served by any registry:
 * sendEvent writes the event to the log (tag "Tracker") instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", trackingId + " event: " + category + " | " + action + " | " + label
				+ " | " + value);
	}
}
