/*
 * Declares a single no-argument callback for a data set change.
 */
package com.dorsanor.swinfen.listeners;

public interface DatasetChangeListener {
	public void onDatasetChanged();
}
