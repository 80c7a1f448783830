/*
 * Shows the current artist's biography text, or an unavailable notice in offline mode. When the
 * fragment becomes visible while online and its text is empty, it starts a BioLoader and stores it
 * in the inherited task field, so onDestroy can cancel it. The loader then calls notifyUI, which
 * copies the biography held by the application singleton into the view.
 */
package com.pelratro.mmc.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Artist;

/**
 * Main biography element to display info about an artist.
 */
public class BiographyFrament extends BaseFragment {

	private Artist artist;
	private TextView bioContent;
	private TextView bioUnavailable;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The artist is read only once, at creation, so a later change to the current artist does
		// not reach this fragment.
		artist = MyMusicCloud.getInstance().getCurrentArtist();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.biography_fragment, null);
		
		bioUnavailable = (TextView)view.findViewById(R.id.bioUnavailable);
		bioContent = (TextView)view.findViewById(R.id.bioContent);
		
		if(MyMusicCloud.getInstance().isOfflineMode())
		{
			bioContent.setVisibility(View.GONE);
			bioUnavailable.setVisibility(View.VISIBLE);
		}
		
		return view;		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
	 */
	@Override public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && !MyMusicCloud.getInstance().isOfflineMode())
        {
        	// Blank or whitespace-only text means nothing has been loaded yet. Once the text is
        	// filled, later visibility changes skip the reload.
        	if(bioContent.getText().toString().trim().equals(""))
        	{
        		task = new BioLoader(this, artist).execute();
        	}
        }
    }
	
	/* (non-Javadoc)
	 * @see com.pelratro.mmc.view.listener.UINotifier#notifyUI(boolean)
	 */
	@Override
	public void notifyUI(boolean similar)
	{
		if(MyMusicCloud.getInstance().getBiography() != null)
		{
			bioContent.setText(MyMusicCloud.getInstance().getBiography());
			// Clearing the shared value means a later notifyUI, such as one from a download
			// broadcast, leaves the shown text unchanged until a new biography is set.
			MyMusicCloud.getInstance().setBiography(null);
		}		
	}
}
