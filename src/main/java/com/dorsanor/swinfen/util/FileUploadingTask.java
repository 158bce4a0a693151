/*
 * Sends one multipart/form-data request to Global.BASE_URL plus the action path, using the stored
 * session cookie. Every bundle entry except "upfile" becomes a text field, and the file whose path
 * is under "upfile" is streamed as a file part. The JSON reply is then checked. If the status is
 * not "success", the server message is shown. The activity is then finished, or, for any message
 * other than "No record id found.", the launcher is opened, the cookie is cleared and a login is
 * requested. Any exception, including an HTTP error status, ends in a failure toast. The activity
 * is held only through a weak reference.
 */
package com.dorsanor.swinfen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.dorsanor.swinfen.activities.SwinfenLauncher;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FileUploadingTask implements Runnable {

	public static final int UPLOAD_BEGUN = 1;
	public static final int UPLOAD_RUNNING = 2;
	public static final int UPLOAD_FINISHED = 3;
	public static final int UPLOAD_ERROR = 4;

	private int PROGRESS = 0;
	String action;
	String requestType;
	WeakReference<Activity> mContext;
	Bundle params = new Bundle();

	public FileUploadingTask(final Activity c, String action,
			String requestType, Bundle params) {
		this.action = action;
		this.requestType = requestType;
		this.mContext = new WeakReference<Activity>(c);
		// putAll copies the caller's mappings into this task's own Bundle, so adding or removing
		// keys in the caller's bundle later does not change what is sent.
		this.params.putAll(params);
	}

	private void startTask(Bundle params) {
		HttpURLConnection conn = null;
		try {

			// The same boundary string must appear in the Content-Type header and in every part
			// delimiter, or the server cannot split the body.
			String boundary = "====================";
			String lineEnd = "\r\n";
			String urlString = Global.BASE_URL + action;

			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty(
					"User-Agent",
					System.getProperties().getProperty("http.agent")
							+ " SwinfenNative");
			conn.setRequestMethod(requestType);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestProperty("Connection", "Keep-Alive");

			// SESSION COOKIE FROM SHARED PREFERENCES
			SharedPreferences prefs = mContext.get().getSharedPreferences(
					"session", Context.MODE_PRIVATE);

			// Reads key "sess_data" from the "session" preferences. If nothing is stored, an empty
			// Cookie header is sent.
			conn.setRequestProperty("Cookie", prefs.getString("sess_data", ""));

			if (params != null) {
				OutputStream out = new BufferedOutputStream(
						conn.getOutputStream());

				// The body is built in this order: text fields, then the file part, then the
				// closing "--boundary--". For example, {name:"a", upfile:"/x/y.jpg"} becomes a
				// part named name with value a, then a part with filename "y.jpg" holding the file
				// bytes, then the terminator.
				out.write(encodePostBody(params, boundary).getBytes());

				if (params.containsKey("upfile")) {
					File uploadFile = new File(params.getString("upfile"));
					out.write(("--" + boundary + lineEnd).getBytes());
					out.write(("Content-Disposition: form-data; name=\"upfile\"; filename=\""
							+ uploadFile.getName() + "\"" + lineEnd).getBytes());

					out.write(("Content-Type: content/unknown" + lineEnd + lineEnd)
							.getBytes());
					FileInputStream fileInputStream = new FileInputStream(
							uploadFile);
					byte[] buffer = new byte[4096];
					int bytes_read;

					try {
						// Copies the file in chunks of up to 4096 bytes. The finally block closes
						// the file even if a write fails.
						while ((bytes_read = fileInputStream.read(buffer)) != -1) {

							out.write(buffer, 0, bytes_read);

						}
					} finally {
						fileInputStream.close();
					}

					// This CRLF ends the file data, so the closing delimiter starts on its own
					// line.
					out.write(lineEnd.getBytes());
				}
				out.write(("--" + boundary + "--" + lineEnd).getBytes());
				out.flush();
				out.close();
			}

			// getInputStream sends the request. For an HTTP error status HttpURLConnection throws
			// an IOException, which the catch below turns into the failure toast.
			InputStream is = conn.getInputStream();

			String response = this.read(is);

			JSONObject json = new JSONObject(response);

			// If "status" is missing, a JSONException is thrown and handled by the catch below.
			String status = json.getString("status");

			if (!status.equalsIgnoreCase("success")) {
				SwinfenToast.makeText(mContext.get(),
						json.getString("message"), Toast.LENGTH_SHORT).show();
				
				if(json.getString("message").equalsIgnoreCase("No record id found.")) {
					mContext.get().finish();
				} else {
					Intent i = new Intent(mContext.get(), SwinfenLauncher.class);
			    	
					// CLEAR_TOP removes the activities above an existing launcher instance instead
					// of stacking a new one on them.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					
					mContext.get().startActivity(i);
					mContext.get().finish();

					Global.clearCookie(mContext.get());
					Global.showLogin = true;
				}
				
				
			}

			conn.disconnect();
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();

			SwinfenToast.makeText(
					mContext.get(),
					"One upload has been failed.Reason:"
							+ e.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
		}

	}

	private String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		// Lines are joined without separators, which leaves a single-line JSON reply unchanged.
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

	private String encodePostBody(Bundle parameters, String boundary) {
		if (parameters == null)
			return "";
		StringBuilder sb = new StringBuilder();

		for (String key : parameters.keySet()) {
			// The upload path is left out here because it is written separately as a file part.
			if (key.equalsIgnoreCase("upfile"))
				continue;
			sb.append("--" + boundary + "\r\n");
			// Values are read with getString. A non-String value comes back null and is written as
			// the text "null".
			sb.append("Content-Disposition: form-data; name=\"" + key
					+ "\"\r\n\r\n" + parameters.getString(key));
			sb.append("\r\n");
		}

		return sb.toString();
	}

	@Override
	public void run() {
		// Runs on the engine thread when posted through FileUploaderEngine.enqueueUploadTask.
		startTask(params);

	}
}
