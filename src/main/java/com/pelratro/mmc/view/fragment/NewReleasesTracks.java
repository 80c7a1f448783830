/*
 * Shows newly released store tracks in a list, loaded by a StoreLoader running a
 * getNewReleasedMedias StoreRequest, and plays a preview of the tapped row through the inherited
 * playPreview. It mirrors NewReleasesAlbums except for the request name, the loader's flag set and
 * the click action.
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

public class NewReleasesTracks extends BaseFragment {
	
	public static NewReleasesTracks newInstance() {
		NewReleasesTracks tracks = new NewReleasesTracks();
		return tracks;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(layoutParams);
        
		View view = inflater.inflate(R.layout.new_releases_tracks, null);
		list = (ListView) view.findViewById(R.id.list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// As on the albums page, task holds the StoreLoader started in onCreateView, and
				// the row position indexes its element list.
				StoreLoader task = (StoreLoader) NewReleasesTracks.this.task;
				StoreElement element = task.getElements().get(position);
				
				// Unlike the albums page, there is no enabled check here, and the clicked view is
				// passed to playPreview along with its element.
				playPreview(element, view);
			}
        });
		
		request = new StoreRequest("getNewReleasedMedias", null, 1, (String[]) null);
		// Sets the third boolean flag where the albums page sets the second, with the other flags
		// the same.
		task = new StoreLoader(list, getActivity(), false, false, true, false, request).execute();
		
		frameLayout.addView(view);
		
		return frameLayout;
	}
	
	@Override
	public void notifyUI(boolean similar) {
		
	}
}
