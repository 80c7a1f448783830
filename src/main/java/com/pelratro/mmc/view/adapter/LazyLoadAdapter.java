/*
 * Wraps a CustomAdapter in the cwac EndlessAdapter so that rows are fetched from GenericDAO in
 * pages of 100 as the list nears its end. cacheInBackground loads a page into the elements field,
 * and appendCachedData then adds it to the wrapped adapter and refreshes it. lastPositionLoaded
 * and total track paging; setElements resets both for a new list.
 */
package com.pelratro.mmc.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;

import java.util.List;

public class LazyLoadAdapter extends EndlessAdapter {

	private long total;
	/**
	 * Offset of the next page in the store: it starts at sizeRead and grows by 100 for each page.
	 */
	private int lastPositionLoaded;
	private List<ListModel> elements;
	
	public LazyLoadAdapter(List<ListModel> elements, int sizeRead, BaseAdapter adapter, long total) {
		super(adapter);
		this.total = total;
		this.lastPositionLoaded = sizeRead;
	}
		
	@Override
	protected View getPendingView(ViewGroup parent) {
	    
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_row, null);
	}

	@Override
	protected boolean cacheInBackground() {
		boolean result = true;
		// Loading ends once the wrapped adapter holds total rows. For example, with total 250 and
		// sizeRead 100, pages load from offsets 100 and 200, and after that the method returns
		// false.
		if (this.getWrappedAdapter().getCount() < this.total) {
			CustomAdapter adapter = (CustomAdapter) this.getWrappedAdapter();
			
			// The first row decides which model class to query, so the wrapped adapter must not be
			// empty here.
			Model model = adapter.getItem(0);
			Class clazz = model.getClass();
			
			// loads the next page of 100 elements
			if (model instanceof Album) {
				this.elements = GenericDAO.getInstance().filterEmptyAlbums(GenericDAO.getInstance().getAll(clazz, true, this.lastPositionLoaded, 100));
			}
			else if (model instanceof Artist) {
				this.elements = GenericDAO.getInstance().filterEmptyArtists(GenericDAO.getInstance().getAll(clazz, true, this.lastPositionLoaded, 100));
			}
			else {
				this.elements = GenericDAO.getInstance().getAll(clazz, true, this.lastPositionLoaded, 100);
			}
			
			this.lastPositionLoaded += 100;
		}
		else {
			result = false;
		}
		
		return result ;
	}

	@Override
	protected void appendCachedData() {
		CustomAdapter adapter = (CustomAdapter) this.getWrappedAdapter();

		if (this.elements != null && this.elements.size() > 0) {
			adapter.addAll(this.elements);
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setElements(List<ListModel> elements , int sizeRead, long total) {
		
		CustomAdapter adapter = (CustomAdapter) this.getWrappedAdapter();
		this.lastPositionLoaded = sizeRead;
		this.total = total;
		adapter.setElements(elements);
		// Re-enables appending, since an earlier false from cacheInBackground stops further
		// loading.
		restartAppending();

		adapter.notifyDataSetChanged();
	}
}
