/*
 * Sets up the application when its process starts. If no connected network is found, it shows a
 * warning toast and starts the launcher activity in a new task. It then points Global.baseFolder
 * at a "swinfen" folder on external storage, creating it if absent, and gives EasyTracker the
 * application context that the analytics trackers need. getAvailableDraftsCount counts the rows of
 * the "cases" table.
 */
package com.dorsanor.swinfen.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.activities.SwinfenLauncher;
import com.dorsanor.swinfen.database.DBManager;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.io.File;

public class SwinfenApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// check internet availability
		if (!isNetworkAvailable()) {
			// No return follows, so the folder and tracker setup below still runs after the
			// launcher is started.
			handleNoInternetSituation();
		}

		// create /swinfen directory
		Global.baseFolder = new File(Environment.getExternalStorageDirectory(),
				"swinfen");
		// mkdir creates only this one level and its result is ignored, so the folder may still be
		// missing afterwards.
		if (!Global.baseFolder.exists())
			Global.baseFolder.mkdir();

		EasyTracker.getInstance().setContext(getApplicationContext());
	}

	/**
	 * Any failure to open or query the table is only logged, and the method then returns 0.
	 */
	public int getAvailableDraftsCount() {

		int retVal = 0;
		try {
			DBManager casesManager = new DBManager(this,
					"cases", Global.FIELDS_CASES_WITH_ID);
			casesManager.open();
			Cursor cursor = casesManager.fetchAllFromDB();
			retVal = cursor.getCount();
			cursor.close();
			casesManager.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal;
	}

	public void handleNoInternetSituation() {
		SwinfenToast.makeText(getApplicationContext(),
				getResources().getString(R.string.no_connection_warning),
				Toast.LENGTH_SHORT).show();
		Intent i = new Intent(this, SwinfenLauncher.class);
		// NEW_TASK is needed because the start comes from the application, not an activity;
		// CLEAR_TOP removes activities above an existing launcher instance.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check
		// if we are connected

		if (activeNetwork != null && activeNetwork.isConnected())
			return true;
		return false;
	}

}
