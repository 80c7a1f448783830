/*
 * Shows newly released store albums in a list and opens StoreAlbum for a tapped row that is
 * enabled. onCreateView inflates the list, wraps it in a full-size FrameLayout, and starts a
 * StoreLoader with a getNewReleasedAlbums StoreRequest, storing it in the inherited task field.
 * The click handler reads the element at the clicked position from that loader's element list, so
 * it relies on row positions indexing that list.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.StoreLoader;
import com.pelratro.mmc.view.adapter.StoreElement;

public class NewReleasesAlbums extends BaseFragment {
	
	public static NewReleasesAlbums newInstance() {
		NewReleasesAlbums albums = new NewReleasesAlbums();
		return albums;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(layoutParams);
        
		// Inflated with a null parent, so the layout's root params are not applied, and the view
		// is added to the FrameLayout afterwards.
		View view = inflater.inflate(R.layout.new_releases_albums, null);
		list = (ListView) view.findViewById(R.id.list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because AsyncTask.execute returns the same task object, and
				// onCreateView sets task to a StoreLoader before the list can be clicked.
				StoreLoader task = (StoreLoader) NewReleasesAlbums.this.task;
				StoreElement element = task.getElements().get(position);
				
				// Clicks on disabled rows do nothing.
				if (view.isEnabled()) {
					// The album's details travel as extras under the com.pelratro.mmc.* keys.
					// The receiving activity must read the same names.
					Intent activity = new Intent(getActivity(), StoreAlbum.class);
					activity.putExtra("com.pelratro.mmc.id", element.getId());
					activity.putExtra("com.pelratro.mmc.album", element.getTitle());
					activity.putExtra("com.pelratro.mmc.artist", element.getSubtitle());
					activity.putExtra("com.pelratro.mmc.amount", element.getAmount());
					activity.putExtra("com.pelratro.mmc.price", element.getPrice());
					activity.putExtra("com.pelratro.mmc.currency", element.getCurrency());
					activity.putExtra("com.pelratro.mmc.alphaCurrency", element.getAlphaCurrency());
					startActivity(activity);
				}
			}
        });
		
		// The request is stored in the inherited request field and handed to the loader that runs
		// it.
		request = new StoreRequest("getNewReleasedAlbums", null, 1, (String[]) null);		
		task = new StoreLoader(list, getActivity(), false, true, false, false, request).execute();
		
		frameLayout.addView(view);
		
		return frameLayout;
	}
	
	/**
	 * Left empty, so this page ignores the notification.
	 */
	@Override
	public void notifyUI(boolean similar) {
		
	}
}
