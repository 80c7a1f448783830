/*
 * Shows the top 25 store media in a list and plays a preview of a row when it is tapped.
 * onCreateView builds the list, then starts a StoreLoader with a getTop25Medias request that fills
 * it. The click handler reads that loader's elements by row position, so it relies on task still
 * holding the StoreLoader started here.
 */
package com.pelratro.mmc.view.fragment;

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

public class Top25Tracks extends BaseFragment {

	public static Top25Tracks newInstance() {
		Top25Tracks f = new Top25Tracks();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		FrameLayout layout = new FrameLayout(getActivity());
		layout.setLayoutParams(params);

		final View view = inflater.inflate(R.layout.top_25_tracks, null);		

		list = (ListView) view.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because task is the StoreLoader created below, and position
				// indexes straight into its elements.
				StoreElement se = ((StoreLoader) task).getElements().get(position);
				playPreview(se,view);
			}
		});

		request = new StoreRequest("getTop25Medias", null, 1, (String[]) null);
		task = new StoreLoader(list, getActivity(), false, false, true, false, request).execute();

		layout.addView(view);
		return layout;
	}

	/**
	 * Left empty: the list is filled only by the loader started in onCreateView.
	 */
	@Override
	public void notifyUI(boolean showYearSection) {
		
	}
	

}
