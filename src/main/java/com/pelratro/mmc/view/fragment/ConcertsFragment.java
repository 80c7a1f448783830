/*
 * Shows concerts for the artist that was current when the fragment was created. A ConcertLoader is
 * started the first time the page becomes visible while online, and its callback to notifyUI
 * builds the list adapter from concerts held in MyMusicCloud. In offline mode the list is hidden
 * and an unavailable message is shown, and no load is started.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Concert;
import com.pelratro.mmc.view.adapter.ConcertAdapter;

public class ConcertsFragment extends BaseFragment {

	private ListView		concertsList;
	private TextView		concertsUnavailable;
	private Artist			artist;
	private ConcertAdapter	concertAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		artist = MyMusicCloud.getInstance().getCurrentArtist();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.concerts_fragment, null);
		concertsUnavailable = (TextView) view.findViewById(R.id.concertsUnavailable);
		concertsList = (ListView) view.findViewById(R.id.concertsList);

		concertsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row opens the concert's URL through ACTION_VIEW, so whichever app handles
				// that URI shows it.
				Concert c = concertAdapter.getItem(position);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(c.getUrl()));
				startActivity(i);				
			}
		});
		// Offline mode swaps the list for the unavailable text; setUserVisibleHint also skips
		// loading in this mode, so the list stays empty.
		if (MyMusicCloud.getInstance().isOfflineMode()) {
			concertsList.setVisibility(View.GONE);
			concertsUnavailable.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loading waits until the page is actually visible, and the null adapter check means a
		// page that has already been filled is not fetched again when the user swipes back to it.
		if (isVisibleToUser && !MyMusicCloud.getInstance().isOfflineMode() && concertAdapter == null) {
			task = new ConcertLoader(this, artist).execute();
		}
	};

	@Override
	public void notifyUI(boolean similar) {
		// getActivity is null once the fragment is detached, and null concerts means there is
		// nothing new, so in both cases the current list is left as it is.
		if (getActivity() != null && MyMusicCloud.getInstance().getConcerts() != null) {
			concertAdapter = new ConcertAdapter(getActivity(), MyMusicCloud.getInstance().getConcerts());
			concertsList.setAdapter(concertAdapter);
			// Clearing the shared concerts after building the adapter stops a later notifyUI call
			// from rebuilding the list from stale data.
			MyMusicCloud.getInstance().setConcerts(null);
		}
	};
}
