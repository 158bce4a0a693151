/*
 * Downloads a file in the background into a "downloads" folder under Global.baseFolder and, on
 * success, opens it with the default app. Progress goes to the given Handler as messages whose
 * what is one of the DOWNLOAD_ constants and whose arg1 is the last percentage. execute() takes
 * the URL, then an optional name and description that are passed on to
 * Global.openFileWithDefaultApp; these two are read only when at least three arguments are given.
 */
package com.dorsanor.swinfen.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileFromURL extends AsyncTask<String, Integer, File> {
	String file_name = "";
	String file_desc = "";
	/**
	 * The last published percentage, copied into arg1 of every message. It stays 0 until the first
	 * progress update.
	 */
	private int lastProgress = 0;
	Handler handler = null;
	WeakReference<Activity> context;

	public static final int DOWNLOAD_BEGUN = 1;
	public static final int DOWNLOAD_RUNNING = 2;
	public static final int DOWNLOAD_FINISHED = 3;
	public static final int DOWNLOAD_ERROR = 4;

	public DownloadFileFromURL(Activity act, Handler handler) {
		this.handler = handler;
		context = new WeakReference<Activity>(act);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_BEGUN;
		msg.arg1 = lastProgress;
		handler.sendMessage(msg);
	}

	@Override
	protected File doInBackground(String... f_url) {
		try {
			// Only spaces are encoded; every other character of the URL is used as given.
			URL url = new URL(f_url[0].replaceAll(" ", "%20"));
			Global.log(this.getClass().getSimpleName(),
					"Downloading from:" + url.toString());
			if (f_url.length > 2) {
				if (f_url[1] != null)
					file_name = f_url[1];
				if (f_url[2] != null)
					file_desc = f_url[2];
			}

			String fileInfo[] = Global.getFileInfo(f_url[0]);
			// The local file name is the first two entries joined with a dot, and fewer than two
			// entries means failure.
			if (fileInfo.length < 2)
				return null;

			File baseFolder = new File(Global.baseFolder, "downloads");
			if (!baseFolder.exists()) {
				baseFolder.mkdirs();
			}

			File file = new File(baseFolder, fileInfo[0] + "." + fileInfo[1]);
			// A file that already exists with this name is returned without downloading again. A
			// download is written to a ".part" file that takes this name only once it is whole.
			if (file.exists())
				return file;
			File part = new File(baseFolder, file.getName() + ".part");

			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			int lenghtOfFile = connection.getContentLength();

			// An unknown length (-1) or a zero length fails here, since the percentage divides by
			// this value.
			if (lenghtOfFile <= 0)
				return null;

			// download the file
			InputStream input = new BufferedInputStream(url.openStream(), 8192);
			OutputStream output = new FileOutputStream(part);

			byte data[] = new byte[1024];

			long total = 0;

			try {
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress((int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
			} finally {
				// closing streams
				output.close();
				input.close();
			}
			// A body that ends before its length is a failed download.
			if (total < lenghtOfFile || !part.renameTo(file))
				return null;
			return file;
		} catch (Exception e) {
			Log.e("Error: ", e.toString());
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		lastProgress = progress[0];
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_RUNNING;
		msg.arg1 = lastProgress;
		handler.sendMessage(msg);
	}

	@Override
	protected void onPostExecute(File file) {
		Message msg = Message.obtain();
		// A file that was already present gets here with arg1 still 0, because no progress was
		// published. A null result, from any failure, sends DOWNLOAD_ERROR and opens nothing.
		if (file != null) {
			msg.what = DOWNLOAD_FINISHED;
			msg.arg1 = lastProgress;
			handler.sendMessage(msg);
			Global.openFileWithDefaultApp(context.get(), file, file_name,
					file_desc);
		} else {
			msg.what = DOWNLOAD_ERROR;
			msg.arg1 = lastProgress;
			handler.sendMessage(msg);
		}

	}
}
