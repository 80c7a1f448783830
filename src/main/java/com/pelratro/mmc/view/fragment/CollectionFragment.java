/*
 * Lists either an artist's albums or an album's tracks. onCreate picks the mode from a boolean
 * argument and reads the matching object from the application singleton. notifyUI reloads the data
 * on a new thread, then on the UI thread either creates the CustomAdapter or swaps its elements.
 * It is called from onResume and from the broadcasts and setShowing(true) in BaseFragment. A tap
 * opens an album or plays a track. A long press builds the context menu in the hosting
 * BaseFragmentActivity's fields and shows that activity's dialog, not the fragment's own.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.view.adapter.CustomAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Main UI element to show the albums or tracks for a given artist or album.
 */
public class CollectionFragment extends BaseFragment
{	
	/**
	 * Created on the first reload and reused afterwards, so the list keeps one adapter.
	 */
	private CustomAdapter adapter;
	/**
	 * This ListModel list hides the inherited StoreElement list of the same name, so getElements
	 * and setElements in BaseFragment still use the inherited field.
	 */
	private List<ListModel> elements;
	private Artist artist;
	private Album album;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing flag reads as false, so the fragment falls back to album mode.
		if(getArguments().getBoolean("com.pelratro.mmc.isArtist"))
		{
			artist = MyMusicCloud.getInstance().getCurrentArtist();	
		}
		else
		{
			album = MyMusicCloud.getInstance().getCurrentAlbum();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.collection_fragment, null);
		list = (ListView)view.findViewById(R.id.list);	
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				((BaseFragmentActivity)getActivity()).selectedIndex = position;
				// The model is fetched only to choose which download-state entry appears below.
				Model model = (Model) list.getAdapter().getItem(position);
				((BaseFragmentActivity)getActivity()).contextMenuItems = new ArrayList<ContextMenuItem>();				
				((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
				((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
				
				// Offline, the menu has just Play and Add to queue. Online, it has six entries:
				// those two, add to playlist, smart playlist, one download-state entry and delete
				// from account.
				if(!MyMusicCloud.getInstance().isOfflineMode())
				{
					((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
					((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
					// A downloadable model shows delete-from-device when already downloaded and
					// download-to-device otherwise. A model that cannot be downloaded gets a
					// blocked entry in the same slot, so the online menu always has six entries.
					if(GenericDAO.getInstance().isModelDownloadable(model))
					{
						if(GenericDAO.getInstance().isModelDownloaded(model))
						{
							((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
						}
						else
						{
							((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
						}
					}
					else
					{
						((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
					}
					((BaseFragmentActivity)getActivity()).contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
				}
				
				((BaseFragmentActivity)getActivity()).menuAdapter = new ContextMenuAdapter(getActivity(), ((BaseFragmentActivity)getActivity()).contextMenuItems);
				((BaseFragmentActivity)getActivity()).options.setAdapter(((BaseFragmentActivity)getActivity()).menuAdapter);											
				((BaseFragmentActivity)getActivity()).dialog.show();
				// Returning true consumes the long press, so the item click handler does not also
				// fire.
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				if(artist != null)
				{
					// In artist mode the position indexes the adapter's albums, the list shown;
					// a reload sorts its new list off the UI thread before handing it over.
					MyMusicCloud.getInstance().setCurrentAlbum((Album)list.getAdapter().getItem(position));
					// The chosen album is passed to the next screen through the singleton, not
					// through intent extras.
					startActivity(new Intent(getActivity(), TracksByAlbum.class));							
				}
				else if(album != null)
				{
					// Disabled rows ignore taps. In album mode the position indexes elements, the
					// track list last loaded.
					if(view.isEnabled())
					{
						//plays the track
						Audio audio = (Audio)elements.get(position);
						// Offline, only downloaded tracks play; a tap on any other row does
						// nothing.
						if(MyMusicCloud.getInstance().isOfflineMode())
						{
							if(audio.isDownloaded())
							{
								MediaManager.getInstance().playTrack(audio);
							}
						}
						else
						{
							MediaManager.getInstance().playTrack(audio);
						}
					}				
				}
			}			
		});
		
		return view;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// If neither mode object is set, there is nothing to load, so the reload is skipped.
		if(artist != null || album != null)
		{
			notifyUI(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelratro.mmc.view.listener.UINotifier#notifyUI(boolean)
	 */
	@Override
	public void notifyUI(boolean similar)
	{
		if(artist != null)
		{
			new Thread()
			{
				public void run()
				{					
					// The artist is re-read from the DAO, so the albums reflect the latest stored
					// state. A null result leaves the list as it was.
					artist = (Artist)GenericDAO.getInstance().getById(artist, false);
					
					if(artist != null)
					{
						MyMusicCloud.getInstance().setCurrentArtist(artist);
						// Albums are sorted in place by name with String.compareTo, which is
						// case-sensitive, so "Zoo" comes before "abc" because 'Z' is 90 and 'a' is
						// 97.
						Collections.sort(artist.getAlbums(), new Comparator<ListModel>() {

							@Override
							public int compare(ListModel lhs, ListModel rhs) {
								return lhs.getName().compareTo(rhs.getName());
							}
						});
						
						// The sorted list object itself is handed to the adapter, so the list
						// shown is the artist's own album list.
						elements = artist.getAlbums();					
						
						// The fragment may have been detached while the thread ran. With no
						// activity, the adapter is left untouched.
						if(getActivity() != null)
						{
							getActivity().runOnUiThread(new Runnable() 
							{								
								@Override
								public void run() 
								{
									// The first load creates the adapter with album styling. Later
									// loads only swap the data and notify.
									if(adapter == null)
									{
										adapter = new CustomAdapter(getActivity(), elements);
										adapter.setAlbum(true);
										list.setAdapter(adapter);
									}
									else
									{
										adapter.setElements(elements);	
										adapter.notifyDataSetChanged();
									}
								}
							});
						}		
					}
				}
			}.start();				
		}
		else if(album != null)
		{
			new Thread()
			{
				public void run()
				{
					if(album != null)
					{
						// Tracks are searched fresh on each reload rather than taken from the
						// album object.
						elements = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);	
						if(getActivity() != null)
						{
							getActivity().runOnUiThread(new Runnable() 
							{								
								@Override
								public void run() 
								{
									if(adapter == null)
									{
										adapter = new CustomAdapter(getActivity(), elements);
										// Numeric mode is set only when the adapter is first
										// built, and it stays on for later reloads.
										adapter.setNumeric(true);
										list.setAdapter(adapter);
									}
									else
									{
										adapter.setElements(elements);	
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
					}
				}
			}.start();			
		}
	}
	
	/**
	 * Returns the selected album at the given position.
	 *
	 * @param index Position of the element.
	 * @return Selected album.
	 */
	public Album getAlbum(int index)
	{
		// Valid only in artist mode, where the adapter holds albums. The index must be a position
		// in the list shown.
		return (Album)list.getAdapter().getItem(index);
	}
	
	/**
	 * Returns the selected audio/track at the given position.
	 *
	 * @param index Position of the element.
	 * @return Selected track.
	 */
	public Audio getAudio(int index)
	{
		// The counterpart for album mode, where the adapter holds tracks, so the cast matches.
		return (Audio)list.getAdapter().getItem(index);
	}
}
