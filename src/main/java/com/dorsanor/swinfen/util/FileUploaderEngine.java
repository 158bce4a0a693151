/*
 * Runs upload tasks one after another on its own looper thread, keeping counts of tasks queued and
 * finished and telling an optional listener after each change. run() prepares the Looper, creates
 * the Handler, then loops until a quit is posted. enqueueUploadTask and requestStop post work to
 * that Handler, and block in handler() until run() has created it, so they may be called right
 * after start(). Tasks run in the order posted, and a stop request only takes effect after the
 * tasks posted before it.
 */
package com.dorsanor.swinfen.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorsanor.swinfen.listeners.FileUploadingListener;

public class FileUploaderEngine extends Thread {

	public final static int STARTED = 1;
	public final static int RUNNING = 2;
	public final static int FINISHED = 3;
	public final static int ERROR = 4;

	private static final String TAG = FileUploaderEngine.class.getSimpleName();

	private Handler handler;
	FileUploadingListener listener;
	private int totalCompleted;
	private int totalQueued;
	

	public FileUploaderEngine(FileUploadingListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			Looper.prepare();

			Global.log(TAG, "UploadThread entering the loop");

			// enqueueUploadTask and requestStop, called right after start(), wait in handler() for this.
			synchronized (this) {
				handler = new Handler();
				notifyAll();
			}

			Looper.loop();

			Global.log(TAG, "UploadThread exiting the loop");
		} catch (Throwable t) {
			Log.e(TAG, "UploadThread halted due to an error", t);
		}
	}

	/** The engine's handler; waits for run() to make it when called before the loop has begun. */
	private synchronized Handler handler() {
		// wait() gives up this object's monitor, so run() can still enter its synchronized block
		// to create the handler. An interrupt does not end the wait; it is remembered and the flag
		// is set again afterwards, so callers still see it.
		boolean interrupted = false;
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	public synchronized void requestStop() {
		handler().post(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "UploadThread loop quitting by request");

				// myLooper() is the engine's own looper here, because this Runnable runs on the
				// engine thread.
				Looper.myLooper().quit();
			}
		});
	}

	int currentUploadIndex = 0;

	public synchronized void enqueueUploadTask(final FileUploadingTask task) {
		handler().post(new Runnable() {

			@Override
			public void run() {
				try {
					task.run();
				} finally {
					synchronized(FileUploaderEngine.this) {
						// finally makes the count go up even when the task throws.
						totalCompleted++;
					}
					
					signalUpdate();
				}
			}
		});

		// This counter is updated on the caller's thread and totalCompleted on the engine thread.
		// That is why the listener may be called from either thread.
		totalQueued++;
		signalUpdate();
	}

	public synchronized int getTotalQueued() {
		return totalQueued;
	}

	public synchronized int getTotalCompleted() {
		return totalCompleted;
	}
	
	private void signalUpdate() {
		if(this.listener != null) {
			this.listener.onUpdateUploadingState();
		}
	}
}
