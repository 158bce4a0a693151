package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.activities.AllocSpecialistActivity;
import com.dorsanor.swinfen.util.Global;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Holds case bundles sorted oldest first by received_at and shows them newest first. Each row
 * colours one of three status blocks from case_status.
 */
public class CaseListAdapter extends BaseAdapter {
	// three different colors for case states
	String defaultStatusColor = "#d1d2d4";
	String RED = "#bf1e2d";
	String YELLOW = "#fdaa35";
	String GREEN = "#8cc63f";
	boolean showSpName = false;
	final String TAG = getClass().getSimpleName();
	// variables that store case data
	private final int totalCases;

	// List of data is a list of bundles
	ArrayList<Bundle> mData;
	LayoutInflater mInflater;
	Activity mContext;
	Map<String, ?> saved_values;
	String uType;

	// we don't need to set case data when we
	// create the object, we use setData or
	// setBaseBundle to load case data to
	// the adapter

	public CaseListAdapter(Activity context) {
		// totalCases is final and only set here, so getTotalCases always returns 0.
		totalCases = 0;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mData = new ArrayList<Bundle>();

		saved_values = mContext.getSharedPreferences(Global.SHARED_PREF_KEY,
				Context.MODE_PRIVATE).getAll();
		// When any preferences are saved they must include user_type. Only referrers see
		// specialist names by default, and uType stays null when nothing is saved.
		if (saved_values.size() > 0) {
			uType = saved_values.get("user_type").toString();

			if (uType.equals("referrer")) {
				showSpName = true;
			}
		}

	}

	public int getTotalCases() {
		return totalCases;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Bundle getItem(int pos) {
		// mData is kept oldest first, so the list shows newest first. With 3 items, position 0
		// reads mData[2] and position 2 reads mData[0].
		return mData.get((getCount() - pos - 1)); // reversed order
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * pos indexes mData directly, not in the reversed order getItem uses. An out-of-range pos
	 * changes nothing but still re-sorts and redraws.
	 */
	public void replace(int pos, Bundle data) {
		if ((pos >= 0) && (pos < getCount())) {
			mData.set(pos, data);
		}

		updateView();
	}

	public void toggleSPName(boolean flag) {
		showSpName = flag;
		updateView();
	}

	/**
	 * This uses the same indexing as replace: raw mData order, with an out-of-range pos ignored.
	 */
	public void delete(int pos) {
		if ((pos >= 0) && (pos < getCount())) {
			mData.remove(pos);
		}

		updateView();
	}

	public void setBaseBundle(Bundle data) {
		// consider data to be a base - so clear everything
		// in mData and append everything in data to mData
		mData.clear();

		// The case-number keys are dropped and only the case bundles are kept. updateView then
		// re-sorts them by date.
		Iterator<String> iterData = data.keySet().iterator();
		while (iterData.hasNext()) {
			String caseno = iterData.next();
			Bundle b = data.getBundle(caseno);
			mData.add(b);
		}

		updateView();
	}

	// data is a single case bundle
	public void setData(Bundle data) {
		mData.add(data);

		updateView();
	}

	// data is a bundle with case no as key and case
	// data as value - the value is a Bundle object
	public void appendData(Bundle data) {
		// a case already listed (pages shift when new cases come in) is not added twice
		Iterator<String> iter = data.keySet().iterator();
		while (iter.hasNext()) {
			String caseno = iter.next();
			Bundle b = data.getBundle(caseno);
			boolean listed = false;
			for (Bundle old : mData) {
				listed |= b.getString("case_no").equals(old.getString("case_no"));
			}
			if (!listed) {
				mData.add(b);
			}
		}

		updateView();
	}

	/**
	 * Every change goes through here, so mData is sorted before the list redraws.
	 */
	private void updateView() {

		sortByDate();

		notifyDataSetChanged();
	}

	public void clear() {
		mData.clear();

		updateView();
	}

	private void sortByDate() {

		// Sorts ascending by received_at, which every bundle must hold as "yyyy-MM-dd HH:mm:ss". A
		// new formatter is built for each comparison.
		Collections.sort(mData, new Comparator<Bundle>() {
			@Override
			public int compare(Bundle lhs, Bundle rhs) {
				String time1 = lhs.getString("received_at");
				String time2 = rhs.getString("received_at");
				Date currTime = null;
				Date time = null;

				DateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US);

				try {
					currTime = formatter.parse(time1);
					time = formatter.parse(time2);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				return currTime.compareTo(time);
			}

		});

	}

	private static class ViewHolder {
		public LinearLayout statusBlock1;
		public LinearLayout statusBlock2;
		public LinearLayout statusBlock3;
		public TextView caseNo;
		public TextView specialist;
		public ImageView btnAddSp;
		public TextView patient;
		public TextView submissionTime;
	}

	/**
	 * Exactly one block gets its colour and the other two are reset, because recycled rows keep
	 * their old colours. A state outside 1 to 3 leaves all three unchanged.
	 */
	private void drawStatusBlock(ViewHolder holder, int caseState) {
		// we need to change the color of these
		// hard-coded values
		switch (caseState) {
		case 1: // state A
			holder.statusBlock1.setBackgroundColor(Color.parseColor(RED));
			holder.statusBlock2.setBackgroundColor(Color
					.parseColor(defaultStatusColor));
			holder.statusBlock3.setBackgroundColor(Color
					.parseColor(defaultStatusColor));

			break;
		case 2: // state B
			holder.statusBlock2.setBackgroundColor(Color.parseColor(YELLOW));
			holder.statusBlock1.setBackgroundColor(Color
					.parseColor(defaultStatusColor));
			holder.statusBlock3.setBackgroundColor(Color
					.parseColor(defaultStatusColor));
			break;
		case 3: // state C
			holder.statusBlock3.setBackgroundColor(Color.parseColor(GREEN));
			holder.statusBlock1.setBackgroundColor(Color
					.parseColor(defaultStatusColor));
			holder.statusBlock2.setBackgroundColor(Color
					.parseColor(defaultStatusColor));
			break;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		Bundle data = getItem(position);

		// inflate the row if its null, if it is the empty row (null tag) or if the data is the
		// empty marker, so a case always gets a case row and the marker always the empty row
		if (convertView == null || convertView.getTag() == null
				|| data.containsKey(Global.SWINFEN_EMPTY)) {
			if (data.containsKey(Global.SWINFEN_EMPTY)) {
				// return empty view
				Log.d(TAG, "No messages.generating empty view...");
				convertView = mInflater.inflate(R.layout.empty_list, null);
				TextView lbl = (TextView) convertView
						.findViewById(R.id.emptyLabel);
				lbl.setText(mContext.getString(R.string.empty_case_list_info));
				convertView.setTag(null);
				return convertView;
			}

			convertView = mInflater.inflate(R.layout.row_caseitem, null);
			holder = new ViewHolder();

			holder.statusBlock1 = (LinearLayout) convertView
					.findViewById(R.id.statusBlock1);
			holder.statusBlock2 = (LinearLayout) convertView
					.findViewById(R.id.statusBlock2);
			holder.statusBlock3 = (LinearLayout) convertView
					.findViewById(R.id.statusBlock3);

			holder.caseNo = (TextView) convertView.findViewById(R.id.caseNo);
			holder.patient = (TextView) convertView
					.findViewById(R.id.patientName);
			holder.specialist = (TextView) convertView
					.findViewById(R.id.specialistName);
			holder.btnAddSp = (ImageView) convertView
					.findViewById(R.id.btnAddSp);
			holder.submissionTime = (TextView) convertView
					.findViewById(R.id.submitionTime);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// get data
		// based on this data decide which of these will be
		// hidden or visible
		if (holder != null) {
			// use data to setup the rows and widgets

			String case_status = data.getString("case_status");

			Log.d(TAG, "Case status:" + case_status);
			// Only "a", "b" and "c" update the status blocks and the name line. Any other status
			// keeps what the recycled row last showed.
			if (case_status.equals("a")) {

				drawStatusBlock(holder, 1);

				// In state a with names shown, a sysop gets the allocate button instead of a name,
				// and anyone else sees the name text.
				if (showSpName) {
					// we dont have specialist name
					// means action is needed to be
					// taked
					if (uType.equals("sysop")) {
						setIconForAllocateSpecialist(position, holder);
					} else {// referrer
						desetIconForAllocateSpecialist(position, holder, data);
					}
				} else {
					// contacts and experts
					desetIconForAllocateSpecialist(position, holder, data);
				}
			} else if (case_status.equals("b")) {
				drawStatusBlock(holder, 2);
				desetIconForAllocateSpecialist(position, holder, data);

			} else if (case_status.equals("c")) {
				drawStatusBlock(holder, 3);
				desetIconForAllocateSpecialist(position, holder, data);
			}

			holder.caseNo.setText(data.getString("case_no"));
			holder.patient.setText(data.getString("patient_name"));

			// show the difference between submission time
			// and current time
			try {
				// Any exception from getTimeDiff falls back to a fixed text.
				holder.submissionTime.setText(Global.getTimeDiff(
						data.getString("received_at"),
						data.getString("current_time")));

			} catch (Exception e) {
				holder.submissionTime.setText("submission time unknown");
			}
			// listen for click

			holder.btnAddSp.setOnClickListener(new View.OnClickListener() {
				// The listener is replaced on every bind, and getItem runs at click time, so the
				// case number is the one at this position when tapped.
				@Override
				public void onClick(View v) {
					// call referrer AllocateSpecialist Activity
					Intent i = new Intent(mContext,
							AllocSpecialistActivity.class);
					// pass the case number as an intent
					// we will need it later
					i.putExtra("case_no",
							getItem(position).getString("case_no"));
					// The result returns to the hosting activity under ALLOC_DONE.
					mContext.startActivityForResult(i, Global.ALLOC_DONE);
				}
			});
		}

		return convertView;
	}

	private void desetIconForAllocateSpecialist(int position,
			ViewHolder holder, Bundle bundle) {
		Log.d(TAG, "Normal text for:" + position);
		// Clears any drawable left on a recycled row. Shows the specialist when names are on,
		// otherwise the referrer, and "..." when the value is missing.
		holder.specialist.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		String name;
		if (showSpName) {
			name = bundle.getString("specialist");
		} else {
			name = bundle.getString("referrer");
		}
		holder.specialist.setText(name == null ? "..." : name);
		holder.btnAddSp.setVisibility(View.GONE);
	}

	private void setIconForAllocateSpecialist(int position, ViewHolder holder) {
		Log.d(TAG, "Icon for:" + position);
		// The name is cleared so a recycled row does not show an earlier case's name beside the
		// button.
		holder.specialist.setText("");
		holder.btnAddSp.setVisibility(View.VISIBLE);
	}
}
