/*
 * Holds inbox messages as Bundles, keeps them sorted newest first by their "dateTime" string, and
 * binds each one to a recycled row view. Each change to the list or to a message's expanded or
 * read flag goes through refresh, which tells the outside DatasetChangeListener first and the
 * attached list view second. The expanded and read flags are stored inside each message Bundle, so
 * they stay with the message when it is re-sorted. The row's delete button removes its message by
 * position.
 */
package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.listeners.DatasetChangeListener;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class SysopInboxAdapter extends BaseAdapter {

	LayoutInflater mInflater;

	/**
	 * The inflater is fetched once in the constructor, so the activity must still be reachable
	 * when the adapter is built, or get() returns null and the constructor throws.
	 */
	WeakReference<Activity> mContext;

	ArrayList<Bundle> dataset;

	/**
	 * Keys written into each message Bundle itself; a missing key reads as false, so a fresh
	 * message starts collapsed and unread.
	 */
	String IS_EXPANDED = "is_expanded";
	String IS_READ = "is_read";

	// case status colors
	String COLOR_CASE_STATUS_A = "#bf1e2d";
	/**
	 * getView uses the A color for status "a", the B color for "b", and the C color for any other
	 * status, case ignored.
	 */
	String COLOR_CASE_STATUS_B = "#fdaa35";
	String COLOR_CASE_STATUS_C = "#8cc63f";

	DatasetChangeListener datasetChangeListener;

	public SysopInboxAdapter(Activity act,
			DatasetChangeListener datasetChangeListener) {
		super();

		this.dataset = new ArrayList<Bundle>();

		mContext = new WeakReference<Activity>(act);
		this.mInflater = this.mContext.get().getLayoutInflater();

		this.datasetChangeListener = datasetChangeListener;
	}

	/**
	 * The whole list is re-sorted after the add, so the new message lands at its timestamp's place
	 * rather than at the end, and other messages may change position.
	 */
	public void addMessage(Bundle message) {
		dataset.add(message);
		sortChronologically(false);
		refresh();
	}

	/**
	 * pos indexes the sorted list, as shown; a position outside 0..getCount()-1 makes ArrayList
	 * throw.
	 */
	public void deleteMessage(int pos) {
		dataset.remove(pos);
		refresh();
	}

	public void deleteAllMessages() {
		dataset.clear();
		refresh();
	}

	/**
	 * Only the entries are copied into the adapter's own list, so later changes to data's list
	 * don't reach the adapter, but the Bundles are shared and getting the flags written into them.
	 */
	public void setMessageList(ArrayList<Bundle> data) {
		dataset.clear();
		dataset.addAll(data);

		sortChronologically(false);
		refresh();
	}

	/**
	 * 
	 * @param ascending
	 *            : Set parameter to true for ascending order
	 */
	private void sortChronologically(final boolean ascending) {

		// With ascending false, an older msg1 gives d2.compareTo(d1) > 0, so msg1 sorts after msg2
		// and the newest message comes first.
		Collections.sort(dataset, new Comparator<Bundle>() {

			@Override
			public int compare(Bundle msg1, Bundle msg2) {
				String timeStamp1 = msg1.getString("dateTime");// the date
				// passed
				// should be in
				// the following
				// format :
				// dd-MMM-yyyy
				// HH:mm:ss
				String timeStamp2 = msg2.getString("dateTime");

				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd-MMM-yyyy HH:mm:ss", Locale.US);
				// A date that does not parse compares as equal, the same both ways.
				int i = 0;
				try {
					Date d1 = sdf.parse(timeStamp1);
					Date d2 = sdf.parse(timeStamp2);

					if (ascending)
						i = d1.compareTo(d2);
					else
						i = d2.compareTo(d1);

				} catch (ParseException e) {
					e.printStackTrace();
				}
				return i;
			}
		});
	}

	/**
	 * datasetChangeListener is called on every change without a null check, so it must be
	 * non-null.
	 */
	private void refresh() {
		datasetChangeListener.onDatasetChanged();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataset.size();
	}

	public boolean isExpanded(int position) {
		return dataset.get(position).getBoolean(IS_EXPANDED, false);
	}

	public boolean isRead(int position) {
		return dataset.get(position).getBoolean(IS_READ, false);
	}

	public void setExpanded(boolean expanded, int position) {
		Bundle msg = dataset.get(position);
		msg.putBoolean(IS_EXPANDED, expanded);
		refresh();
	}

	public void setRead(int position) {
		Bundle msg = dataset.get(position);
		msg.putBoolean(IS_READ, true);
		refresh();
	}

	@Override
	public Bundle getItem(int position) {
		return dataset.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when a message is added, deleted or
		// re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {

		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered; its child views are looked
		// up once and kept in the ViewHolder stored as the row's tag.
		if (convertview == null) {
			convertview = mInflater.inflate(R.layout.row_sysopmsg, null, false);
			holder = new ViewHolder();
			holder.lblTitle = (TextView) convertview
					.findViewById(R.id.lbl_msg_title);
			holder.lblHint = (TextView) convertview
					.findViewById(R.id.lbl_msg_hint);
			holder.lblMsg = (TextView) convertview
					.findViewById(R.id.lbl_msg_body);
			holder.lblCase = (TextView) convertview.findViewById(R.id.case_no);
			holder.lblTimeStamp = (TextView) convertview
					.findViewById(R.id.lbl_timestamp);
			holder.btnDelete = (Button) convertview
					.findViewById(R.id.deleteBtn);

			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}

		Bundle message = getItem(position);

		// The hint and the body both show "comment"; expanding only swaps which of the two is
		// visible, so exactly one is shown.
		holder.lblTitle.setText("From " + message.getString("msg_from"));
		holder.lblHint.setText(message.getString("comment"));
		holder.lblMsg.setText(message.getString("comment"));

		boolean isRead = message.getBoolean(IS_READ, false);
		boolean isExpanded = message.getBoolean(IS_EXPANDED, false);

		if (isRead) {
			holder.lblTitle.setTypeface(null, Typeface.NORMAL);
		} else {
			// bold again, also on a row recycled from a read message
			holder.lblTitle.setTypeface(null, Typeface.BOLD);
		}

		holder.lblHint.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
		holder.lblMsg.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

		String timeStamp = message.getString("dateTime");
		holder.lblTimeStamp.setText(timeStamp);

		String caseNo = message.getString("case_no");
		holder.lblCase.setText("Case " + caseNo);

		String caseStatus = message.getString("case_status");

		// case_status must be present, since equalsIgnoreCase is called on it directly.
		if (caseStatus.equalsIgnoreCase("a")) {
			holder.lblCase.setBackgroundColor(Color
					.parseColor(COLOR_CASE_STATUS_A));
		} else if (caseStatus.equalsIgnoreCase("b")) {
			holder.lblCase.setBackgroundColor(Color
					.parseColor(COLOR_CASE_STATUS_B));
		} else {
			holder.lblCase.setBackgroundColor(Color
					.parseColor(COLOR_CASE_STATUS_C));
		}

		// The listener is set again on every bind, so a recycled row deletes the message now at
		// its position, not the one it showed before.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteMessage(position);
			}
		});

		return convertview;
	}

	/**
	 * Caches a row's child views so getView doesn't search the layout again when a row is reused.
	 */
	static class ViewHolder {
		public TextView lblTitle;
		public TextView lblHint;
		public TextView lblMsg;
		public Button btnDelete;
		public TextView lblTimeStamp;
		public TextView lblCase;
	}

}
