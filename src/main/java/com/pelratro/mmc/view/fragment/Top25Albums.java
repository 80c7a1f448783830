package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.StoreLoader;
import com.pelratro.mmc.view.adapter.StoreElement;

/**
 * Top25Albums class
 * This class shows the Top 25 albums
 */
public class Top25Albums extends BaseFragment {
	
	// Returns a new instance of the fragment
	public static Top25Albums newInstance() {
		Top25Albums f = new Top25Albums();
		return f;
	}
	
	// Overridden method
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated layout is wrapped in a FrameLayout that fills its parent, and that
		// FrameLayout is returned as the page view.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(layoutParams);
		View v = inflater.inflate(R.layout.top_25_albums, null);
		// Get the grid before calling the server in order to pass it with the task
		GridView grid = (GridView) v.findViewById(R.id.grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Gets the selected element
				StoreElement element = ((StoreLoader) task).getElements().get(position);
				if (view.isEnabled()) { // Only enabled items can be selected
					Intent intent = new Intent(getActivity(), StoreAlbum.class);
					intent.putExtra("com.pelratro.mmc.id", element.getId());
					intent.putExtra("com.pelratro.mmc.album", element.getTitle());
					intent.putExtra("com.pelratro.mmc.artist", element.getSubtitle());
					intent.putExtra("com.pelratro.mmc.amount", element.getAmount());
					intent.putExtra("com.pelratro.mmc.price", element.getPrice());
					intent.putExtra("com.pelratro.mmc.currency", element.getCurrency());
					intent.putExtra("com.pelratro.mmc.alphaCurrency", element.getAlphaCurrency());
					startActivity(intent);
				} } });
		// A single top-25 request for page 1, with no URL and no search terms.
		request = new StoreRequest("getTop25Albums", null, 1, (String[]) null);
		// The loader is given the grid so it can fill it when the request completes.
		task = new StoreLoader(grid, getActivity(), request, null).execute();
		frameLayout.addView(v);
		return frameLayout;
	}
	
	// Nothing needs refreshing in this fragment, so this method is empty
	@Override
	public void notifyUI(boolean similar) {}
}
