/*
 * Runs a SwinfenRequest call on AsyncTask's thread pool executor, so several tasks can be in
 * flight at once. The worker returns either the response String or the IOException it caught.
 * onPostExecute then calls exactly one listener method on the main thread, chosen by the result's
 * type. Unchecked exceptions are not caught here.
 */
package com.dorsanor.swinfen.util;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs a SwinfenRequest off the main thread and reports its outcome to a SwinfenTaskListener on
 * the main thread.
 */
public class AsyncSwinfenTask {

	public interface SwinfenTaskListener {
		void onComplete(String response);

		void onMalformedURLException(MalformedURLException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onIOException(IOException e);
	}

	/**
	 * Every runTask call on this object uses the same request.
	 */
	private SwinfenRequest request;

	public AsyncSwinfenTask(SwinfenRequest request) {
		this.request = request;
	}

	public void runTask(final String url, final Bundle params,
			final String method, final SwinfenTaskListener listener) {
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... nothing) {
				try {
					return request.request(url, params, method);
				} catch (IOException e) {
					// The exception is returned as the result rather than thrown, since
					// doInBackground can't hand a checked exception to the main thread.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// FileNotFoundException and MalformedURLException are IOExceptions, so they are
				// told apart first.
				if (result instanceof String) {
					listener.onComplete((String) result);
				} else if (result instanceof MalformedURLException) {
					listener.onMalformedURLException((MalformedURLException) result);
				} else if (result instanceof FileNotFoundException) {
					listener.onFileNotFoundException((FileNotFoundException) result);
				} else {
					// Any other IOException, such as a refused connection, lands here.
					listener.onIOException((IOException) result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
