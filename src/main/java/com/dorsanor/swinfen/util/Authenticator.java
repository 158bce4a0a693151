/*
 * Sends the user to the login screen by starting SwinfenLauncher with Global.showLogin set, either
 * at once or after a logout request to the server. The online logout path shows a toast, sends a
 * GET for m_logout.php through ServerRequestProcess, and leaves the rest to LogoutHandler, which
 * clears the cookie and finishes the calling activity. The activity is reached only through a
 * WeakReference, whose get() returns null once the activity has been collected.
 */
package com.dorsanor.swinfen.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.app.SwinfenApp;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticator {
	/**
	 * Handles replies to the logout request. CONNECTION_ERROR means no connection, and GOT_RESPONSE
	 * carries the server reply under "response". Every message ends by finishing the activity.
	 */
	static class LogoutHandler extends Handler {
		/**
		 * The activity that the replies act on and finish.
		 */
		WeakReference<Activity> contextref = null;

		public LogoutHandler(WeakReference<Activity> cntxtrf) {
			super();
			contextref = cntxtrf;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ServerRequestProcess.CONNECTION_ERROR:
			{
				Global.showAlert(contextref.get(), -1, "Error", contextref.get()
						.getResources().getString(R.string.no_connection_warning),
						"OK", null, null, null);
				break;
			}
			case ServerRequestProcess.GOT_RESPONSE:
			{
				String response = msg.getData().getString("response");
				try {
					JSONObject json = new JSONObject(response);
					// On success the launcher is brought forward with showLogin set. Otherwise the
					// server message is shown. The cookie is cleared in both cases, and for a reply
					// that can't be read.
					if (json.getString("status").equalsIgnoreCase("success")) {
						Global.showLogin = true;
						Intent intent = new Intent(contextref.get(),
								SwinfenLauncher.class);
						// CLEAR_TOP brings back an existing launcher instance and closes the
						// activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						contextref.get().startActivity(intent);
					} else {
						SwinfenToast.makeText(contextref.get(),
								json.getString("message"), Toast.LENGTH_SHORT).show();
					}
					Global.log(Authenticator.class, "Logout done...");
					Global.clearCookie(contextref.get());
				} catch (JSONException e) {
					e.printStackTrace();
					SwinfenToast.makeText(contextref.get(),
							"Response parsing error.Can be for slow internet",
							Toast.LENGTH_SHORT).show();
					Global.clearCookie(contextref.get());
				}
				break;			
			}
			default:
				break;
			}
			contextref.get().finish();
		}
	}

	/**
	 * Starts the launcher in a new task, sets showLogin and finishes the given activity, without
	 * making any server call.
	 */
	public static void login(Activity act) {
		WeakReference<Activity> contextref = new WeakReference<Activity>(act);
		Intent intent = new Intent(contextref.get(), SwinfenLauncher.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contextref.get().startActivity(intent);
		Global.showLogin = true;
		contextref.get().finish();
	}

	public static void logout(Activity act, boolean offline) {
		WeakReference<Activity> contextref = new WeakReference<Activity>(act);
		// This runs before either branch, so it applies even when logout stops for lack of a
		// network.
		Global.killAllExcept(contextref.get());

		if (!offline) {
			// With no network only a warning toast is shown: the activity stays open and the
			// handler never runs.
			if (((SwinfenApp) contextref.get().getApplication())
					.isNetworkAvailable()
					) {
				LogoutHandler logoutHandler = new LogoutHandler(contextref);
				SwinfenToast.makeText(contextref.get(), "Logging out...", Toast.LENGTH_SHORT).show();

				new ServerRequestProcess(logoutHandler, contextref.get())
				.makeRequest(
						"m_logout.php",
						null,
						"GET");
			} else {
				SwinfenToast.makeText(
						contextref.get(),
						contextref.get().getResources()
						.getString(R.string.logout_failed_internet_warning),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// An offline logout does the same as login and does not contact the server.
			Intent intent = new Intent(contextref.get(),
					SwinfenLauncher.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contextref.get().startActivity(intent);
			Global.showLogin = true;
			contextref.get().finish();
		}
	}

}
