/*
 * Shows a splash screen that either goes straight to the case list, when the network is up and a
 * session cookie is stored, or after three seconds fades out the category banner and shows a login
 * form. The login button posts the credentials through ServerRequestProcess, and loginHandler then
 * opens CaselistActivity on success; the offline button opens DraftsActivity instead.
 * Global.showLogin links this screen with logout: onResume shows the form at once, and the delayed
 * task then only resets the flag so a second form is not added. activityOpen stops the delayed
 * task from touching views after the activity is destroyed.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.app.SwinfenApp;
import com.dorsanor.swinfen.customviews.WaitingDialog;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.ServerRequestProcess;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwinfenLauncher extends Activity {

	TextView ttl, sbTttl, appCtgry;

	Activity context;
	LinearLayout centerPane, appCategoryName;
	String user, pass;
	WaitingDialog waitingAlert;

	/**
	 * Set true in onCreate and false in onDestroy; the delayed login task checks it before
	 * changing any view.
	 */
	boolean activityOpen = false;

	String TAG = this.getClass().getSimpleName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		context = this;
		waitingAlert = new WaitingDialog(this);

		Global.context = new WeakReference<Activity>(this);

		centerPane = (LinearLayout) findViewById(R.id.center);
		appCategoryName = (LinearLayout) findViewById(R.id.app_category);
		ttl = (TextView) findViewById(R.id.splsh_ttl);
		sbTttl = (TextView) findViewById(R.id.splsh_sbttl);
		appCtgry = (TextView) findViewById(R.id.app_category_tv);

		Typeface tf = Global.getFont(context, "century.ttf");
		ttl.setTypeface(tf);
		sbTttl.setTypeface(tf);

		appCtgry.setTypeface(Global.getFont(context, "myriadpro-regular.otf"));

		// Get the session cookie
		SharedPreferences settings = getSharedPreferences("session", MODE_PRIVATE);
		// An empty string stands for no stored session.
		String cookie = settings.getString("sess_data", "");

		// finish() does not end onCreate, so the delayed login still starts; it skips its work
		// once onDestroy has cleared activityOpen.
		if (((SwinfenApp) getApplication()).isNetworkAvailable() && !cookie.equals("")) {

			Intent intent = new Intent();
			intent.setClass(this, CaselistActivity.class);
			startActivity(intent);
			finish();
		}

		Global.context = new WeakReference<Activity>(this);
		activityOpen = true;
		waitingAlert = new WaitingDialog(this);
		delayLogin();
	}

	@Override
	public void onStart() {
		super.onStart();
		Global.addToActivityStack(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the user logs out from any inner activity, this will force the login
		// to appear
		if (Global.showLogin) {
			// The banner is removed before the form is added so both do not share the center pane.
			centerPane.removeView(appCategoryName);
			showLogin();
		}
	}

	private void delayLogin() {

		// Created on the UI thread, so the runnable posted from the background thread runs on the
		// main thread and may change views.
		final Handler handler = new Handler();

		Thread loginThread = new Thread() {

			@Override
			public void run() {
				try {
					// Waits three seconds off the main thread so the splash stays responsive.
					sleep(3000);
					handler.post(new Runnable() {

						@Override
						public void run() {

							if (activityOpen) {

								// When onResume has already shown the form after a logout, the
								// flag is just reset here instead of showing a second form.
								if (!Global.showLogin) {
									Animation fadeOutAnim = AnimationUtils
											.loadAnimation(context, R.anim.fadeout);
									fadeOutAnim
											.setAnimationListener(new Animation.AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													// The banner is swapped for the form only once the
													// fade-out ends, and the new form then fades in.
													centerPane
															.removeView(appCategoryName);
													Animation fadeInAnim = AnimationUtils
															.loadAnimation(
																	context,
																	R.anim.fadein);
													showLogin().startAnimation(
															fadeInAnim);
												}
											});

									appCategoryName.startAnimation(fadeOutAnim);

								} else
									Global.showLogin = false;
							}

						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		loginThread.start();
	}

	/**
	 * Show the login layout
	 */
	private View showLogin() {

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lp.topMargin = 10;

		View loginView = getLayoutInflater().inflate(R.layout.login, null);
		loginView.setLayoutParams(lp);

		centerPane.addView(loginView);

		final AutoCompleteTextView username = (AutoCompleteTextView) loginView
				.findViewById(R.id.username);
		final EditText password = (EditText) loginView.findViewById(R.id.password);
		Button btnLgn = (Button) loginView.findViewById(R.id.btnLgn);
		Button btnOfln = (Button) loginView.findViewById(R.id.btnOfln);

		// Get all stored preferences.
		SharedPreferences settings = getSharedPreferences(Global.SHARED_PREF_KEY, MODE_PRIVATE);
		Map<String, ?> values = settings.getAll();

		// Pre-fills the form whenever any preference exists, which assumes "username" is among
		// them; the password defaults to "" when that key is absent.
		if (values.size() > 0) { // At least one value exists.
			username.setText(values.get("username").toString());
			password.setText(settings.getString("password", ""));
		}

		// Implement autocomplete
		ArrayList<String> previous_names = Global
				.getPreviousUsernamesForAutocomplete(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, previous_names);
		username.setAdapter(adapter);
		// Suggestions from earlier usernames appear after a single typed character.
		username.setThreshold(1);
		username.setDropDownBackgroundResource(R.color.selected_listitem_color);
		username.setDropDownAnchor(R.id.username);
		username.setDropDownVerticalOffset(3);

		btnLgn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stored in fields so that loginHandler can pass the same values to goToMainMenu.
				user = username.getText().toString().trim();
				pass = password.getText().toString().trim();

				// Save the username to the previous names list
				Global.addUsernameToPreviousList(user, v.getContext());

				// Without a network the request is not sent and only a warning toast is shown.
				if (((SwinfenApp) getApplication()).isNetworkAvailable()) {
					login(user, pass);
				} else {
					SwinfenToast.makeText(SwinfenLauncher.this,
							getResources().getString(R.string.try_offline_warning),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		btnOfln.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToDrafts();
			}
		});
		
		return loginView;
	}
	
	private void goToDrafts() {
		Intent intent = new Intent(this, DraftsActivity.class);
		// NEW_TASK with CLEAR_TOP opens the drafts screen in offline mode, and this screen then
		// finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("offline_mode", true);
		startActivity(intent);
		finish();
	}

	private Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The waiting dialog is hidden for every message type before the response is examined.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					waitingAlert.hideWaiting();
				}
			});

			String response;
			switch (msg.what) {
			case ServerRequestProcess.GOT_RESPONSE:
				response = msg.getData().getString("response");
				JSONObject json;
				try {
					json = new JSONObject(response);
					// The status is compared without regard to case, and on success the server's
					// "u_type" becomes the user type.
					if (json.getString("status").equalsIgnoreCase("success")) {
						String userType = json.getString("u_type");
						goToMainMenu(user, pass, userType, false);

					} else {
						SwinfenToast.makeText(context,
								"Username or password incorrect. Please try again",
								Toast.LENGTH_SHORT).show();
						// A rejected login also clears the stored cookie, so the next launch will
						// not skip the form.
						Global.clearCookie(context);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					SwinfenToast.makeText(context, "Response parsing error.Can be for slow internet.",
							Toast.LENGTH_SHORT).show();
					Global.clearCookie(context);
				}

				break;
				
			case ServerRequestProcess.CONNECTION_ERROR:
				SwinfenToast.makeText(context,
						getResources().getString(R.string.no_connection_warning),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	// Send data to server
	private void login(String user, String pass) {
		Bundle params = new Bundle();
		params.putString("user", user);
		params.putString("pass", pass);

		waitingAlert.showWaiting("Logging in...");
		// Posts "user" and "pass" to the login endpoint; the reply comes back to loginHandler.
		ServerRequestProcess srp = new ServerRequestProcess(loginHandler, this);
		srp.makeRequest("m_login.php", params, "POST");

	}

	/**
	 * Switch to the caselist screen and save the username and user type when online; the
	 * password is not kept.
	 * 
	 * @param username
	 *            username
	 * @param password
	 *            password
	 * @param user_type
	 *            type of the logged-in user
	 * @param isOffline
	 *            skip saving credentials when true
	 */
	private void goToMainMenu(String username, String password, String user_type,
			boolean isOffline) {

		// The only shown caller passes false, so the save branch always runs there.
		if (!isOffline) {
			Bundle data = new Bundle();
			data.putString("username", username);
			data.putString("user_type", user_type);

			Global.USER_TYPE = user_type;

			// Saving the username and user type
			SharedPreferences settings = getSharedPreferences(Global.SHARED_PREF_KEY, MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();

			// Writes the "username" and "user_type" keys that SingleCaseActivity and showLogin
			// later read.
			for (String index : data.keySet()) {
				e.putString(index, data.getString(index));
			}
			// A password that an earlier login kept in plain text is removed.
			e.remove("password");

			e.commit();
			
			// Check if they are actually saved
			SharedPreferences svd_data = getSharedPreferences(Global.SHARED_PREF_KEY, MODE_PRIVATE);
			Log.d(TAG,"Size:"+svd_data.getAll().size());
			
			
		}

		// Go to main menu
		Intent intent = new Intent();
		intent.setClass(this, CaselistActivity.class);

		// Forwards the "from_doc2doc" extra from the launching intent, defaulting to false.
		intent.putExtra("from_doc2doc",
				getIntent().getBooleanExtra("from_doc2doc", false));

		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared here so a pending delayed login does nothing after the activity is gone.
		activityOpen = false;
	}

}
