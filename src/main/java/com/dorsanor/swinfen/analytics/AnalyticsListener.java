/*
 * Callbacks through which a clicked view or a used list reports an analytics event.
 */
package com.dorsanor.swinfen.analytics;

import android.view.View;
import android.widget.AdapterView;

public interface AnalyticsListener {
	public void onEvent(View v);
	public void onListItemEvent(AdapterView<?> l);

	
}
