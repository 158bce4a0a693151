/*
 * Lets the user walk the folders of external storage, starting at its root, and pick one file,
 * whose absolute path becomes the activity's result. open() refills the shared entries list for a
 * folder and tells the adapter, whose getView draws each row and uses the current field to mark
 * the parent folder as "..". Tapping a folder calls open() on it, and tapping a file sets the
 * result and finishes. Folders always show, while files show only when isShown accepts their
 * extension against the filters Bundle.
 */
package com.dorsanor.swinfen.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.util.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Browses the external storage from its root. Lists the folders and the files whose extension is
 * one of the "filters" extra's values; a chosen file goes back as the extra "file".
 */
public class FileExplorerActivity extends ListActivity {

	/**
	 * The top of browsing: open() adds no parent row here, so the user can't climb above it.
	 */
	private File root;
	/**
	 * The folder being shown. open() sets it before the adapter redraws, because getView compares
	 * each row to its parent.
	 */
	private File current;
	/**
	 * Null shows every file. Otherwise only the Bundle's values are compared, and its keys play no
	 * part.
	 */
	private Bundle filters;
	/**
	 * The adapter's backing list. open() clears and refills this same object, so the adapter keeps
	 * seeing it.
	 */
	private final ArrayList<File> entries = new ArrayList<File>();
	private ArrayAdapter<File> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		filters = getIntent().getBundleExtra("filters");
		root = Environment.getExternalStorageDirectory();
		// Rows reuse convertView when the list offers one and inflate row_explorer only when it is
		// null.
		adapter = new ArrayAdapter<File>(this, R.layout.row_explorer, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : getLayoutInflater()
						.inflate(R.layout.row_explorer, parent, false);
				File file = getItem(position);
				// The parent row is found by equality with current's parent, not by its position.
				// For example, in /sdcard/music the row for /sdcard is drawn as ".." with the up
				// icon.
				boolean up = file.equals(current.getParentFile());
				((TextView) row.findViewById(R.id.lbl_explorer_filename))
						.setText(up ? ".." : file.getName());
				((TextView) row.findViewById(R.id.lbl_explorer_filesize))
						.setText(file.isDirectory() ? "" : file.length() + " bytes");
				((ImageView) row.findViewById(R.id.img_explorer_file))
						.setImageResource(up ? R.drawable.directory_up
								: file.isDirectory() ? R.drawable.directory_icon
										: R.drawable.file_icon);
				return row;
			}
		};
		setListAdapter(adapter);
		// The adapter must be set before this first open(), since open() ends by notifying it.
		open(root);
	}

	private void open(File folder) {
		// This must come before notifyDataSetChanged so that getView sees the new folder's parent.
		current = folder;
		((TextView) findViewById(R.id.path)).setText(folder.getAbsolutePath());
		entries.clear();
		// The parent row goes first, and only below root and when the folder has a parent.
		if (!folder.equals(root) && folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
		}
		// listFiles returns null when the folder can't be read. The list then holds just the
		// parent row, if there is one.
		File[] files = folder.listFiles();
		if (files != null) {
			// File order is by path name, so folders and files are mixed in one sorted sequence.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || isShown(file.getName())) {
					entries.add(file);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private boolean isShown(String name) {
		if (filters == null) {
			return true;
		}
		// A name with no dot counts as having no extension and is hidden whenever filters are
		// given.
		if (name.indexOf('.') < 0) {
			return false;
		}
		// The name is lowercased before getFileInfo's element 1 is compared to each filter value.
		// So "Heart.WAV" can match a lowercase filter value, and a value written in capitals never
		// matches.
		String extension = Global.getFileInfo(name.toLowerCase(Locale.US))[1];
		for (String key : filters.keySet()) {
			if (extension.equals(filters.getString(key))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes entries directly.
		File file = entries.get(position);
		// The parent row is a directory too, so tapping ".." goes up through open().
		if (file.isDirectory()) {
			open(file);
		} else {
			Intent result = new Intent();
			result.putExtra("file", file.getAbsolutePath());
			// Only a chosen file sets RESULT_OK. Leaving by back returns no "file" extra.
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
