/*
 * Stand-in for CWAC EndlessAdapter (CommonsWare), written from its callers: wraps a ListAdapter
 * and adds a pending row (getPendingView) at the end. When the pending row is shown,
 * cacheInBackground() runs off the UI thread (AsyncTask), then appendCachedData() runs on the UI
 * thread; this goes on until cacheInBackground returns false (or throws) and restartAppending()
 * starts it again. Changes of the wrapped adapter are passed on to the list.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private boolean keepOnAppending = true;
	private View pendingView;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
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

	/**
	 * Runs off the UI thread; returns whether there may be more to append.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Runs on the UI thread after cacheInBackground returned true.
	 */
	protected abstract void appendCachedData();

	protected abstract View getPendingView(ViewGroup parent);

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public void restartAppending() {
		keepOnAppending = true;
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) {
			return wrapped.getView(position, convertView, parent);
		}
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			new AppendTask().execute();
		}
		return pendingView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return cacheInBackground();
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean more) {
			keepOnAppending = more;
			if (more) {
				appendCachedData();
			}
			pendingView = null;
			notifyDataSetChanged();
		}
	}
}
