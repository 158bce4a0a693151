/*
 * Lists referral drafts kept in the local "cases" table, newest first, and lets the user discard
 * one draft or all of them. refresh clears the list, reads every row through fetchReferrals and
 * loads the rows via setData. Each change notifies both the ListView and the DatasetChangeListener
 * given to the constructor. A delete removes the case row and its attachments from the database by
 * the draft's id and then reloads, so after a delete the list matches the database.
 */
package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.customviews.WaitingDialog;
import com.dorsanor.swinfen.database.DBManager;
import com.dorsanor.swinfen.listeners.DatasetChangeListener;
import com.dorsanor.swinfen.util.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class DraftsAdapter extends BaseAdapter {

	/**
	 * Rows built by fetchReferrals carry the keys id, patient, referral_msg and timestamp, which
	 * getView and deleteReferrals read.
	 */
	ArrayList<HashMap<String, String>> dataset = new ArrayList<HashMap<String, String>>();
	Activity context;
	DatasetChangeListener dataChangedListener = null;
	WaitingDialog waitingAlert;
	
	public DraftsAdapter(Activity context, DatasetChangeListener listener) {
		this.context = context;
		dataChangedListener = listener;
		waitingAlert = new WaitingDialog(context);

	}

	/**
	 * Clearing first makes this a replace rather than an append; the caller's rows are copied into
	 * the field's own list.
	 */
	public void setData(ArrayList<HashMap<String, String>> data) {
		// set new data
		dataset.clear();
		dataset.addAll(data);
		updateDataset();
	}

	public void addData(HashMap<String, String> data) {
		dataset.add(data);
		updateDataset();
	}

	
	@Override
	public int getCount() {
		return dataset.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return dataset.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	static class ViewHolder {
		public TextView lblTitle;
		public TextView lblMsg;
		public TextView lblTimeStamp;
		public Button btnDelete;
	}

	
	/**
	 * The database read runs synchronously on the calling thread, between showing and hiding the
	 * waiting dialog.
	 */
	public void refresh() {
		waitingAlert.showWaiting("Fetching pre-saved cases...");
		dataset.clear();

		fetchReferrals();
		updateDataset();
		
		waitingAlert.hideWaiting();
	}

	private void updateDataset() {
		notifyDataSetChanged();
		
		// let the parent know datasetchanged
		dataChangedListener.onDatasetChanged();
	}

	/**
	 * The indices run from 0 to count-1, so three drafts give {0, 1, 2}. They stay valid during
	 * the loop because deleteReferrals removes rows only from the database, never from dataset,
	 * until refresh reloads it.
	 */
	public void deleteAll() {
		log("Drafts:" + getCount());
		// we need to delete this from the db
		int[] indices = new int[getCount()];
		for (int i = 0; i < indices.length; i++) {
			log("Deleting:" + i + " no.draft");
			indices[i] = i;
		}
		// just list out all the positions
		deleteReferrals(indices);
		
		// refresh
		refresh();
	}
	
	
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(
					R.layout.row_drafts, null, false);

			holder = new ViewHolder();

			// fetch views
			holder.lblTitle = (TextView) convertView
					.findViewById(R.id.lbl_msg_title);
			holder.lblMsg = (TextView) convertView
					.findViewById(R.id.lbl_msg_body);
			holder.lblTimeStamp = (TextView) convertView
					.findViewById(R.id.lbl_timestamp);
			holder.btnDelete = (Button) convertView
					.findViewById(R.id.deleteBtn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The delete dialog uses the position this row was bound to, which matches dataset until
		// the next refresh.
		final int index = position;
		final HashMap<String, String> content = getItem(position);
		holder.lblTitle.setText(content.get("patient"));
		holder.lblMsg.setText(content.get("referral_msg"));
		

		// modify the entry to contain only
		// date and time
		String timeStamp = "";

		// The code expects the text after the comma to hold a word it drops, then h:m:s and an
		// am/pm marker. For "D, W 10:15:30 PM" the label becomes "D, 10:15PM", with the seconds
		// removed and no space before the marker. An empty timestamp leaves the label empty.
		StringTokenizer tokens = new StringTokenizer(
				content.get("timestamp"), ",");
		
		if (tokens.countTokens() > 0) {

			String date = tokens.nextToken();
			String rest = tokens.nextToken();

			// split by the space character
			StringTokenizer tempTokens = new StringTokenizer(rest, " ");

			tempTokens.nextToken(); // skip the first token

			// get time
			String rawtime = tempTokens.nextToken();
			// get am or pm
			String info = tempTokens.nextToken();

			// split the time by the colon character
			tempTokens = new StringTokenizer(rawtime, ":");

			// get hour and min
			String time = tempTokens.nextToken() + ":"
					+ tempTokens.nextToken() + info;

			timeStamp = date + ", " + time;
		}


		holder.lblTimeStamp.setText(timeStamp);
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// confirm first and delete them
				Global.showAlert(
						context,
						-1,
						"Confirm",
						"Are you sure you want to discard it?",
						"Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// delete
								deleteReferrals(new int[] { index });
								
								// refresh
								refresh();
								
								dialog.dismiss();

							}
						},
						"No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						});

			}
		});

		return convertView;
	}

	/**
	 * The positions index the current dataset, so this must run before any refresh reloads it.
	 */
	private void deleteReferrals(int[] positions) {

		// get db manager for cases and attachments
		DBManager caseManager = new DBManager(context, "cases",
				Global.FIELDS_CASES_WITH_ID);
		caseManager.open();

		DBManager attachmentsManager = new DBManager(context, "attachments",
				Global.FIELDS_ATTACHMENTS_WITH_ID);
		attachmentsManager.open();

		HashMap<String, String> content;

		for (int position : positions) {

			// iterate through dataset and delete
			// the entities at these positions

			content = dataset.get(position);
			// The draft's "id" value is parsed as an int and used as _id in cases and as case_id
			// in attachments.
			log("Inside deleteReferral::Deleting::" + position);

			// get case id of drafts
			String refId = content.get("id");

			// Let's go in the order of parent->offspring
			// so..
			// deleting cases table

			caseManager.deleteFromDB("_id", Integer.parseInt(refId)); // delete
																			// case
			attachmentsManager.deleteFromDB("case_id",
					Integer.parseInt(refId)); // delete attachments if any
		}

		caseManager.close();
		attachmentsManager.close();
	}

	private void fetchReferrals() {

		// This local list hides the dataset field; setData later clears the field and copies these
		// rows into it.
		ArrayList<HashMap<String, String>> dataset = new ArrayList<HashMap<String, String>>();

		DBManager casesManager = new DBManager(context, "cases",
				Global.FIELDS_CASES_WITH_ID);
		casesManager.open();

		// Moving to the last row and stepping back once per row reverses the cursor's order, so
		// the last stored row comes first.
		Cursor cursor = casesManager.fetchAllFromDB();

		// iterate though ALL OF IT, newest first
		cursor.moveToLast();

		// fetch them from DB

		for (int i = 0; i < cursor.getCount(); i++) {

			// get all information concerning a case

			HashMap<String, String> referral = new HashMap<String, String>();
			referral.put("id",
					cursor.getString(cursor.getColumnIndex("_id")));

			String patient = cursor.getString(cursor.getColumnIndex("patient"));

			// An empty patient name gives the title "Referral for N/A".
			patient = patient.equals("") ? "N/A" : patient;
			referral.put("patient", "Referral for " + patient);

			referral.put("referral_msg",
					cursor.getString(cursor.getColumnIndex("referral_msg")));
			referral.put("timestamp", cursor.getString(cursor
					.getColumnIndex("timestamp")));
			dataset.add(referral);

			cursor.moveToPrevious();

		}

		cursor.close();
		casesManager.close();

		// setData already notifies the ListView and the listener, and refresh then notifies them a
		// second time.
		setData(dataset);
	}
	
}
