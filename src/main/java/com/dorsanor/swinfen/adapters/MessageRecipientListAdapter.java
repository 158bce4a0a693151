/*
 * Holds recipient Bundles in the order they are added; each one carries "name", "id" and a "state"
 * string, either "checked" or "unchecked". setSelected writes that state and getView chooses the
 * check icon from it. getSelectedList filters on the state, and getSelectedIds and
 * getSelectedNames join the chosen rows into comma-separated strings. Whether setSelected takes
 * effect depends on the multiSelect and canSelect flags.
 */
package com.dorsanor.swinfen.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsanor.swinfen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MessageRecipientListAdapter extends BaseAdapter {

	ArrayList<Bundle> dataset = new ArrayList<Bundle>();
	LayoutInflater lInflater;
	WeakReference<Activity> mContext;

	boolean multiSelect = false;
	// To control the selection - either it can be triggered or not
	boolean canSelect = true;

	public MessageRecipientListAdapter(Activity act) {
		mContext = new WeakReference<Activity>(act);
		lInflater = mContext.get().getLayoutInflater();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void addItem(Bundle b) {
		dataset.add(b);
		refresh();
	}

	public void enableMultiSelection(boolean flag) {
		multiSelect = flag;
	}

	/**
	 * Expects the row to have a "state" string; the comparison ignores case.
	 */
	public boolean isSelected(int position) {
		return getItem(position).getString("state")
				.equalsIgnoreCase("checked") ? true : false;
	}

	/** Get the selected recipient ids **/
	public String getSelectedIds() {
		// Example: selected rows with ids 4 and 9 give "4,9"; with no selection the result is "".
		String val = "";
		ArrayList<Bundle> list = getSelectedList();
		for (int i = 0; i < list.size(); i++) {
			Bundle b = list.get(i);
			val += b.getString("id");
			if (i != list.size() - 1)
				val += ",";
		}
		return val;
	}

	/** Get the selected recipient names **/
	public String getSelectedNames() {
		String val = "";
		ArrayList<Bundle> list = getSelectedList();
		for (int i = 0; i < list.size(); i++) {
			Bundle b = list.get(i);
			val += b.getString("name");
			if (i != list.size() - 1)
				val += ",";
		}
		return val;
	}

	/** Get the list of selected recipients **/
	public ArrayList<Bundle> getSelectedList() {
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		for (int i = 0; i < getCount(); i++) {
			if (isSelected(i))
				list.add(getItem(i));
		}
		return list;
	}

	/**
	 * canSelect starts true and after each call is set to the current multiSelect value. With
	 * multiSelect false, only the first call changes a row and every later call is ignored. If
	 * enableMultiSelection(true) comes after such a call, the next call is skipped and the calls
	 * after it apply.
	 */
	public void setSelected(int position, boolean isSelected) {
		// Consider multiselect here... for recipient selection
		if (canSelect) {
			String s = isSelected ? "checked" : "unchecked";
			getItem(position).putString("state", s);
			refresh();
		}

		if (multiSelect)
			canSelect = true;
		else
			canSelect = false;

	}

	@Override
	public int getCount() {
		return dataset.size();
	}

	@Override
	public Bundle getItem(int position) {
		return dataset.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = lInflater.inflate(R.layout.spc_list_item, null,
					false);
			holder = new ViewHolder();
			holder.lblName = (TextView) convertView.findViewById(R.id.spcNm);
			holder.chckBx = (ImageView) convertView.findViewById(R.id.chkBx);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Bundle content = getItem(position);
		holder.lblName.setText(content.getString("name"));
		// The icon is only set when "state" exists: file33 for checked, file34 for any other
		// value.
		holder.chckBx.setTag("unchecked");
		if (content.containsKey("state")) {
			if (content.getString("state").equals("checked"))
				holder.chckBx.setImageResource(R.drawable.file33);
			else
				holder.chckBx.setImageResource(R.drawable.file34);
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView lblName;
		public ImageView chckBx;
	}

}
