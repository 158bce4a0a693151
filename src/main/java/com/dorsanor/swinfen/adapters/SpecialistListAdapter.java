/*
 * Turns a Bundle of specialist Bundles into a flat, alphabetically sectioned list. setBaseBundle
 * collects the children and indexAlphabetically groups them under the upper-case first letter of
 * the last word of spc_name. It then sorts the sections and each section's items by text and
 * flattens them into rows, recording where each header sits. getItemViewType separates headers
 * from items, setChecked keeps at most one item checked, and getSelectedSpecialist returns that
 * item.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class SpecialistListAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	Activity mContext;
	ArrayList<Bundle> mData;
	/**
	 * The flattened display list: each section header is followed by its sorted items.
	 */
	ArrayList<Row> rows;
	ArrayList<Section> sections;

	public ArrayList<Section> getSections() {
		return sections;
	}

	public SpecialistListAdapter(Activity context) {
		super();
		mContext = context;
		mData = new ArrayList<Bundle>();
		rows = new ArrayList<Row>();
		sections = new ArrayList<Section>();
	}

	/**
	 * Uses String.compareTo, which is case-sensitive, so names starting with upper case sort
	 * before names starting with lower case.
	 */
	Comparator rowComparator = new Comparator<Row>() {
		@Override
		public int compare(Row lhs, Row rhs) {
			return lhs.text.compareTo(rhs.text);
		}
	};

	public void setChecked(int pos) {
		for (int i = 0; i < getCount(); i++) {
			Row r = getItem(i);
			if (r instanceof Item) {
				Item it = (Item) r;
				// Toggles the item at pos and unchecks all others. If pos is a section header,
				// every item ends up unchecked.
				it.isChecked = (i == pos) ? it.isChecked ? false : true : false;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Row getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 for section headers and 0 for items, which matches the two view types declared above.
		return getItem(position) instanceof Section ? 1 : 0;
	}

	/**
	 * Only the flat rows are cleared; sections and mData stay, so getSections still returns the
	 * previous grouping.
	 */
	public void clear() {
		rows.clear();
		notifyDataSetChanged();
	}

	public Item getSelectedSpecialist() {
		for (Row row : rows) {
			if (row instanceof Item) {
				Item it = (Item) row;
				if (it.isChecked)
					return it;
			}
		}
		return null;
	}

	public void setBaseBundle(Bundle bundle) {
		mData.clear();
		sections.clear();
		rows.clear();
		Iterator<String> itr = bundle.keySet().iterator();
		while (itr.hasNext()) {
			mData.add(bundle.getBundle(itr.next()));
		}
		indexAlphabetically();
	}

	private void indexAlphabetically() {
		for (int i = 0; i < mData.size(); i++) {
			Bundle data = mData.get(i);
			String spcName = data.getString("spc_name").trim();
			String usrId = data.getString("user_id");
			// Takes the text after the last space, so "A B Smith" gives "Smith" and the section
			// "S". A single-word name is used whole.
			String lastName = spcName.substring(spcName.lastIndexOf(" ") + 1);
			String firstCharacter = String.valueOf(lastName.charAt(0))
					.toUpperCase(Locale.US);

			Section s = (Section) isSectionAdded(firstCharacter);

			if (s != null) {
				s.addItem(new Item(spcName, usrId, false));
			} else {
				Section s1 = new Section(firstCharacter);
				s1.addItem(new Item(spcName, usrId, false));
				sections.add(s1);

			}

		}

		Collections.sort(sections, rowComparator);
		for (Section section : sections) {
			// Records the header's index in rows; for example, if section A has 3 items, A starts
			// at 0 and the next section at 4.
			section.startIndex = rows.size();
			rows.add(section);
			Collections.sort(section.items, rowComparator);
			for (Item item : section.items) {
				rows.add(item);
			}
		}
		notifyDataSetChanged();
	}

	private Row isSectionAdded(String alphabet) {
		Iterator<Section> iterator = sections.iterator();

		while (iterator.hasNext()) {
			Section s = iterator.next();
			if (s.text.equalsIgnoreCase(alphabet)) {
				return s;
			}
		}

		return null;
	}

	/**
	 * A new view is inflated on every call and convertView is never reused.
	 */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view;
		Row row = getItem(index);

		if (getItemViewType(index) == 0) { // Item
			Item item = (Item) row;
			view = mContext.getLayoutInflater().inflate(R.layout.spc_list_item,
					null, false);
			TextView name = (TextView) view.findViewById(R.id.spcNm);
			ImageView checkBox = (ImageView) view.findViewById(R.id.chkBx);

			name.setText(item.text);

			if (item.isChecked)
				checkBox.setImageResource(R.drawable.file33);
			else
				checkBox.setImageResource(R.drawable.file34);

		} else { // Section
			Section section = (Section) row;
			view = mContext.getLayoutInflater().inflate(
					R.layout.listview_row_section, null, false);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(section.text.toUpperCase(Locale.US));
		}

		return view;
	}

	public static final class Section extends Row {
		public ArrayList<Item> items;
		public int startIndex;

		public Section(String firstCharacter) {
			this.text = firstCharacter;
			items = new ArrayList<Item>();
		}

		public void addItem(Item it) {
			items.add(it);
		}
	}

	public static final class Item extends Row {
		public boolean isChecked;
		public String id;

		public Item(String spcName, String id, boolean ischecked) {
			text = spcName;
			this.id = id;
			isChecked = ischecked;
		}
	}

	/**
	 * Shared base for headers and items; text is both the displayed label and the sort key.
	 */
	public static abstract class Row {
		public String text;
	}
}
