/*
 * Stand-in for the CWAC endless list adapter, which no registry serves: wraps a ListAdapter and
 * shows a pending row at its end while appending is on; showing that row asks the subclass for
 * more data through cacheInBackground(), once per fetch.
 */
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

	private final Context context;
	private final ListAdapter wrapped;
	private final int pendingResource;
	private boolean keepOnAppending = true;
	private boolean moreAfterFetch = true;
	private boolean isFetching = false;
	private boolean runInBackground = true;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		this.context = context;
		this.wrapped = wrapped;
		this.pendingResource = pendingResource;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** Fetches more data; returns whether more may follow after it. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Hands the fetched data to the wrapped adapter, on the main thread. */
	protected abstract void appendCachedData();

	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(pendingResource, parent, false);
	}

	protected Context getContext() {
		return context;
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public void setRunInBackground(boolean runInBackground) {
		this.runInBackground = runInBackground;
	}

	/** The fetch is over: the pending row stays, and asks for the next one, if more may follow. */
	public void onDataReady() {
		isFetching = false;
		keepOnAppending = moreAfterFetch;
		notifyDataSetChanged();
	}

	/** The fetch is over and no more follows: the pending row goes. */
	public void stopAppending() {
		moreAfterFetch = false;
		onDataReady();
	}

	/** Shows the pending row again, so fetching goes on. */
	public void restartAppending() {
		keepOnAppending = true;
		moreAfterFetch = true;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	private boolean isPending(int position) {
		return keepOnAppending && position == wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return wrapped.getView(position, convertView, parent);
		}
		if (!isFetching) {
			isFetching = true;
			if (runInBackground) {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... nothing) {
						try {
							return cacheInBackground();
						} catch (Exception e) {
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean more) {
						moreAfterFetch = more;
						appendCachedData();
						onDataReady();
					}
				}.execute();
			} else {
				// The subclass calls onDataReady() when its own fetch is over.
				try {
					moreAfterFetch = cacheInBackground();
				} catch (Exception e) {
					moreAfterFetch = false;
				}
				appendCachedData();
			}
		}
		return getPendingView(parent);
	}
}
