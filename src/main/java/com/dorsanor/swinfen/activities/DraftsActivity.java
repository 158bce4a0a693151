/*
 * Shows the saved draft cases in a list backed by DraftsAdapter, and opens a tapped draft for
 * editing through NewRow using that row's "id" value. Views are looked up in onCreate and button
 * listeners are attached in onStart. onResume then reads the "offline_mode" intent extra, restyles
 * the title bar for that mode and reloads the adapter, so the mode flag is only set from the first
 * onResume on. Click handlers read isOfflineMode at click time, not when they are attached.
 * onDatasetChanged keeps the delete-all button enabled only while rows exist.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.DraftsAdapter;
import com.dorsanor.swinfen.listeners.DatasetChangeListener;
import com.dorsanor.swinfen.util.Authenticator;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.NewRow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DraftsActivity extends Activity implements DatasetChangeListener {
	ArrayList<HashMap<String, String>> drafts;
	ListView draftsList;
	DraftsAdapter draftsListAdapter;

	View btnDeleteAll;
	View btnAbout, btnLogout;

	TextView lblTitle, lblSubtitle;

	/**
	 * Set in titlebarSetup from the intent extra. It is false until onResume runs, and also false
	 * when the extra is absent.
	 */
	boolean isOfflineMode;
	Activity context;

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drafts);
		context = this;
		initializeTitlebar();
		// A weak reference lets shared helpers reach the current screen without keeping it from
		// being collected.
		Global.context = new WeakReference<>(this);

		btnDeleteAll = findViewById(R.id.btnDeleteAllDrafts);
		draftsList = (ListView) findViewById(R.id.draftsList);
		// The empty view takes the list's place whenever the adapter has no rows.
		draftsList.setEmptyView((TextView) findViewById(R.id.emptyView));
		draftsListAdapter = new DraftsAdapter(this, this);
		// Rows are loaded before the adapter is attached; onResume refreshes them again on every
		// return.
		draftsListAdapter.refresh();
		draftsList.setAdapter(draftsListAdapter);
		draftsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editItem(position);
			}
		});
		/**
		 * Modifying the selection
		 */
		draftsList.setSelector(R.drawable.list_item_selector);
	}

	@SuppressWarnings("rawtypes")
	private void decorateForOffline(boolean isOfflineMode) {
		// Offline, this hides the nothing2 view inside the home button and shows a create pane
		// whose button starts a new draft (edit flag false, null id). Online, the title becomes
		// the name form of the saved username and the subtitle the user type in capitals. For
		// example, USER_TYPE "doctor" gives "(DOCTOR)", while "sysop" is replaced by "(SYSTEM
		// OPERATOR)".
		if (isOfflineMode) {
			btnAbout.findViewById(R.id.nothing2).setVisibility(View.INVISIBLE);
			LinearLayout btnCreateNew = (LinearLayout) findViewById(R.id.btn_create_new);
			btnCreateNew.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NewRow newrow = new NewRow(context, false, null);
					newrow.createNew(isOfflineMode);
				}
			});
			LinearLayout btnCreatePane = (LinearLayout) findViewById(R.id.btnCreatePane);
			btnCreatePane.setVisibility(View.VISIBLE);
			
		} else {
			SharedPreferences settings = getSharedPreferences(Global.SHARED_PREF_KEY, MODE_PRIVATE);
			Map<String, ?> saved_values = settings.getAll();
			// With no saved preferences the title bar keeps the "SWINFEN" and "Saved Cases" text
			// set by initializeTitlebar.
			if(saved_values.size()>0){
				lblTitle.setText(Global.getNameRepresentation(saved_values.get("username").toString()));
				lblSubtitle.setText("("+Global.USER_TYPE.toUpperCase()+")");
				if(Global.USER_TYPE.equals("sysop")) {
					lblSubtitle.setText("(SYSTEM OPERATOR)");
				}
			}
		}
	}

	/**
	 * Edit the selected draft row
	 */
	private void editItem(int position) {
		HashMap<String, String> map = draftsListAdapter.getItem(position);
		// true marks an edit of the existing draft that the row's "id" value identifies.
		NewRow row = new NewRow(this, true, map.get("id"));
		row.createNew(isOfflineMode);
	}
	
	/**
	 * Must run before decorateForOffline, which uses btnAbout, lblTitle and lblSubtitle.
	 */
	private void initializeTitlebar() {
		btnAbout = findViewById(R.id.home_btn);
		btnLogout = findViewById(R.id.btn_logout_big);
		lblTitle = (TextView) findViewById(R.id.lbl_menu_title);
		lblSubtitle = (TextView) findViewById(R.id.lbl_menu_subtitle);
		lblTitle.setText("SWINFEN");
		lblSubtitle.setText("Saved Cases");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for REFERREL_SENT is acted on; this screen then reports
		// RESULT_OK to its own caller and closes.
		if (resultCode == Activity.RESULT_OK && requestCode == Global.REFERREL_SENT) {
			Log.d(this.getClass().getSimpleName(), "Referral sent successfully!");
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Global.addToActivityStack(this);
		/*
		 * Delete all rows
		 */
		btnDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drafts are deleted only after "Yes"; "No" just closes the dialog.
				Global.showAlert(context, -1, "Confirm", "Discard all?", "Yes", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						draftsListAdapter.deleteAll();
						dialog.dismiss();
					}
				}, "No", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}

				);
			}
		});

		btnAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Online, the home button replaces this screen with the case list; offline, it
				// shows the about dialog instead.
				if(!isOfflineMode){
					// Intent Caselist Activity
					Intent i = new Intent(context, CaselistActivity.class);
					finish();
					startActivity(i);
					
				}else {
					Global.showAbout(context);
				}

			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The logout is told the mode before this screen closes.
				Authenticator.logout(DraftsActivity.this, isOfflineMode);
				finish();
			}
		});
	}
	
	private void titlebarSetup(){
		// Re-read on every resume, so the theme and title bar follow the intent that started this
		// screen.
		isOfflineMode = getIntent().getBooleanExtra("offline_mode", false);
		Log.d("Drafts", ""+isOfflineMode);
		Global.applyBaseTheme(this, isOfflineMode);
		decorateForOffline(isOfflineMode);
	}
	/**
	 * Whenever returning to this activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("Drafts.java", "in Draft, onResume called");
		titlebarSetup();
		// Reloads the rows so that drafts saved or changed through NewRow appear.
		draftsListAdapter.refresh();
	}

	@Override
	public void onBackPressed() {
		// Offline, back clears the other activities, runs login and then does the default back.
		// Online, it only does the default back.
		if(isOfflineMode){
			Global.killAllExcept(this);
			Authenticator.login(this);
			super.onBackPressed();
		}else {
			super.onBackPressed();
		}
		
	}

	@Override
	public void onDatasetChanged() {
		// For example, deleting the last draft drops the count to 0, which disables the button.
		if (draftsListAdapter.getCount() == 0) {
			btnDeleteAll.setEnabled(false);
		} else {
			btnDeleteAll.setEnabled(true);
		}
	}

}
