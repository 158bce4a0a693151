/*
 * Declares a single no-argument callback for an uploading state update.
 */
package com.dorsanor.swinfen.listeners;

public interface FileUploadingListener {
	public void onUpdateUploadingState();
}
