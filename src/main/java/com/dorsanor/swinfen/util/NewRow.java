/*
 * Opens the new-referral form: online, after asking the server for the message id and user
 * details, and offline straight away with empty values. createNew starts the request, and the
 * reply comes back through newReferralHandler. That handler either calls startActivityCreateNew
 * with the returned values or, on a rejected status, sends the user back to the launcher with the
 * session cookie cleared and Global.showLogin set. The activity is held weakly and must still be
 * alive when the reply arrives, since each use dereferences get() directly.
 */
package com.dorsanor.swinfen.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorsanor.swinfen.activities.NewReferralActivity;
import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.customviews.WaitingDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRow {

	WeakReference<Activity> contextref;
	WaitingDialog waitingAlert;

	/**
	 * When true, the form is opened as an existing draft and refId is passed along as ref_id.
	 */
	boolean fromDrafts;
	String refId;

	public NewRow(Activity context, boolean fromDraft, String refId) {
		contextref = new WeakReference<Activity>(context);
		// The waiting dialog is built once here and shown and hidden around each request.
		waitingAlert = new WaitingDialog(contextref.get());

		fromDrafts = fromDraft;
		this.refId = refId;
	}

	public void createNew(boolean isOfflineMode) {
		//if working online then fetch user data before redirection.
		if (!isOfflineMode) {
			waitingAlert.showWaiting("Loading referral form...");
			// The request carries no parameters.
			Bundle params = new Bundle();
			// The reply arrives in newReferralHandler: CONNECTION_ERROR means a connection error and
			// GOT_RESPONSE a response. Other codes only hide the waiting dialog.
			new ServerRequestProcess(newReferralHandler, contextref.get())
					.makeRequest("m_create_referral.php", params,
							Global.POST);
		//otherwise just pass empty values.
		} else {
			// Offline there is nothing to fetch, so the form opens with empty msg_id, full_name
			// and email.
			startActivityCreateNew("", "", "", isOfflineMode);
		}
	}

	public void startActivityCreateNew(String msgId, String fullName,
			String email, boolean isOfflineMode) {
		Intent intent = new Intent();
		intent.setClass(contextref.get(), NewReferralActivity.class);
		intent.putExtra("msg_id", msgId);
		intent.putExtra("full_name", fullName);
		intent.putExtra("email", email);
		intent.putExtra("offline_mode", isOfflineMode);
		
		if (fromDrafts) {
			intent.putExtra("fromDrafts", true);
			intent.putExtra("ref_id", refId);
		}
		// Global.REFERREL_SENT is the request code the calling activity receives back in
		// onActivityResult.
		contextref.get().startActivityForResult(intent, Global.REFERREL_SENT);
	}

	/**
	 * A Handler built with no Looper argument handles messages on the thread that created this
	 * NewRow, so NewRow must be created on a thread with a Looper, and the dialog and toast calls
	 * here need that to be the UI thread.
	 */
	private Handler newReferralHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is hidden first for every message code, including ones the switch does
			// not handle.
			waitingAlert.hideWaiting();

			switch (msg.what) {
			case ServerRequestProcess.CONNECTION_ERROR:
				Global.showAlert(contextref.get(), -1, "Error!",
						"Connection Error! Please check your connection.",
						"OK", null, null, null);
				break;
			case ServerRequestProcess.GOT_RESPONSE:
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");

				try {
					JSONObject json = new JSONObject(response);
					// A missing "status", "msg_id", "full_name", "email" or "message" key throws
					// JSONException. That is caught: the user stays on the current screen and is told.
					String status = json.getString("status");

					if (status.equalsIgnoreCase("success")) {
						String msgId = json.getString("msg_id");
						String fullName = json.getString("full_name");
						String email = json.getString("email");
						startActivityCreateNew(msgId, fullName, email, false);
					} else {
						SwinfenToast.makeText(contextref.get(),
								json.getString("message"),
								Toast.LENGTH_SHORT).show();

						// A non-success status finishes the current screen and starts the launcher
						// with CLEAR_TOP, so any activities above an existing launcher in the task
						// are finished. It then clears the cookie and sets Global.showLogin.
						contextref.get().finish();
						Intent intent = new Intent(contextref.get(),
								SwinfenLauncher.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						contextref.get().startActivity(intent);

						Global.clearCookie(contextref.get());
						Global.showLogin = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SwinfenToast.makeText(contextref.get(),
							"Response parsing error.Can be for slow internet",
							Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	};
}
