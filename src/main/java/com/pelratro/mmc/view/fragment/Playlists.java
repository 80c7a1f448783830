/*
 * Shows the user's playlists in a grid, loading them from GenericDAO on a background AsyncTask and
 * binding them to a PlaylistAdapter. Every reload goes through notifyUI: the two sync broadcasts,
 * view creation and the fragment becoming visible all call it. It reloads only when the fragment
 * is showing and the inherited refresh flag is set, and while no other task is running. A long
 * press builds a context menu whose entries depend on offline mode, download state and whether the
 * playlist is dynamic. The options dialog's click handler maps the menu position back to an
 * action. Pull-to-refresh syncs play data and then broadcasts so other screens can update.
 */
package com.pelratro.mmc.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.EmptyPlaylistFilter;
import com.pelratro.mmc.persistence.filter.PlaysFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.PlaylistAdapter;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.dialog.ConfirmationPopup;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.listener.UINotifier;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

public class Playlists extends BaseFragment implements UINotifier {

	private PlaylistAdapter adapter;
	private GridView grid;
	private List<ListModel> elements;
	private ProgressBar loading;
	private View loadingView;
	private SwipeRefreshLayout pullToRefresh;
	/**
	 * True once setUserVisibleHint has loaded data with the view already present. While it is
	 * false, onCreateView does the first load itself.
	 */
	private boolean isViewShown;
	
	/**
	 * Both sync receivers only call notifyUI(false), so whether a reload actually happens is
	 * decided there by the showing, refresh and task checks.
	 */
	private BroadcastReceiver paginatedSyncPlaylists = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyUI(false);
		}
	};
	
	private BroadcastReceiver syncDynamicPlaylists = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyUI(false);
		}
	};
	
	public Playlists() {
		// Starts true so the first notifyUI made while the fragment is showing performs a load.
		this.refresh = true;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same receiver objects are unregistered in onDestroy, and registration and
		// unregistration must stay paired across these two callbacks.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncDynamicPlaylists, new IntentFilter("com.pelratro.mmc.syncDynamicPlaylists"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paginatedSyncPlaylists, new IntentFilter("com.pelratro.mmc.paginatedSyncPlaylists"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paginatedSyncPlaylists);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncDynamicPlaylists);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The listener is set once, but the menu contents are rebuilt on every long press, so
		// position is an index into the list built in onItemLongClick and not a fixed action.
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// Uses selectedIndex saved by the long press, because position here is the menu
				// row and not the grid item.
				final Playlist playlist = (Playlist) grid.getAdapter().getItem(selectedIndex);
				if (playlist != null) {
					switch (position) {
					case 0: // TOCAR
						// Re-reads the playlist through GenericDAO.getById before queueing its
						// audios, instead of using the grid's instance.
						Playlist p = (Playlist) GenericDAO.getInstance().getById(playlist, false);
						MediaManager.getInstance().addToQueue(p.getAudios(), false, true);
						break;
					case 1: // ADD FILA
						p = (Playlist) GenericDAO.getInstance().getById(playlist, false);
						MediaManager.getInstance().addToQueue(p.getAudios());
						break;
					case 2:
						// Unlike cases 0, 1 and 4, this uses the audio list of the grid's instance
						// directly.
						addToPlaylist(playlist.getAudios());
						break;
					case 3:
						// The smart playlist is seeded with the first audio's id, so an empty
						// playlist does nothing. The result is stored in the shared task, which
						// also blocks grid reloads until it finishes.
						if (!playlist.getAudios().isEmpty()) {
							task = new CreateSmartPlaylistLoader((BaseFragmentActivity) getActivity(), playlist.getAudios().get(0).getId(), "NO_UNIQUE", 15).execute();
						}
						break;
					case 4:
						// Toggles the download state. A downloadable playlist that is not fully
						// downloaded is queued for download, but only in online mode. A fully
						// downloaded one has each local file deleted and its flags reset.
						p = (Playlist) GenericDAO.getInstance().getById(playlist, false);

	                    List<ListModel> medias = p.getAudios();
	                    
	                    // Check whether the playlist may be downloaded.
						if (GenericDAO.getInstance().isModelDownloadable(p))
						{
							// Validate if all are downloaded.
		                    if(!GenericDAO.getInstance().isModelDownloaded(p)) {
		                        // If in online mode start the download.
		                        if(!MyMusicCloud.getInstance().isOfflineMode()) {
		                            MediaDownloadManager.getInstance().addMediasToDownloadQueue(medias);
		                        }
		                    } else {
		                        // Remove all.
		                        for(ListModel m : medias) {
		                        	// Assumes every element of a playlist is an Audio; any other
		                        	// ListModel would throw ClassCastException.
		                        	Audio audio = (Audio) m;
		                            FileUtils.deleteFile(audio);
		                        	audio.setEnqueueId(0L);
		                        	audio.setDownloaded(false);
		                        	GenericDAO.getInstance().save(audio);
		                        }
		                        // Sent once after the whole loop, not per audio, so listeners
		                        // refresh a single time.
		                        LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast (new Intent("com.pelratro.mmc.downloadedOrDeleted"));
		                    }
						} else {
							// Reached when the menu showed the blocked entry at position 4 because
							// the playlist is not downloadable.
							new Alert(getActivity(), Utils.getString(R.string.download_blocked_explanation)).show();
						}
						break;
					case 5:
						// Deletion runs only after the user confirms. DeleteContentLoader is also
						// stored in task, so grid reloads wait for it.
						new ConfirmationPopup(getActivity(), getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

							@Override
							public void onClick() {
								task = new DeleteContentLoader((BaseFragmentActivity) getActivity(), playlist, true, false).execute();
							}
						}).show();
						break;
					}
				}
			}
		});

		// The inflated layout is wrapped in a full-size FrameLayout, and that frame is what the
		// fragment returns as its view.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(params);

        View content = inflater.inflate(R.layout.playlists, null);
    	loadingView = (LinearLayout) content.findViewById(R.id.loadingView);
		loading = (ProgressBar) content.findViewById(R.id.loading);
		Drawable d =  loading.getIndeterminateDrawable();
		if (d != null) {
			// Tints the indeterminate spinner with a fixed opaque color. The null check covers
			// progress bars that have no indeterminate drawable.
			d.setColorFilter(0xFF00A4E7, PorterDuff.Mode.SRC_IN);
		}
		grid = (GridView) content.findViewById(R.id.grid);
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved for the options listener, which runs later, after the dialog item is
				// tapped.
				selectedIndex = position;
				final Playlist playlist = (Playlist) grid.getAdapter().getItem(selectedIndex);
                contextMenuItems = new ArrayList<ContextMenuItem>();
                
                // Play
                contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
                
                // Add Queue
                contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
                
                // The order of additions fixes the positions the options listener switches on.
                // Online, downloadable and not dynamic gives Play 0, Add Queue 1, Add Playlist 2,
                // Smart 3, Download or Delete-from-device 4, Delete-from-account 5. Offline mode
                // gives only 0 and 1. A dynamic playlist has no position 5.
                if (!MyMusicCloud.getInstance().isOfflineMode())
                {
	                // Add Playlist
	                contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
	                
	                // Smart Playlist
	                contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
	                
	                // Download
	                if (GenericDAO.getInstance().isModelDownloadable(playlist))
	                {
	                	if (GenericDAO.getInstance().isModelDownloaded(playlist)) // Delete
		                	contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
		                else // Download
		                	contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
	                } else {
	                	// Download blocked.
	                	contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
	                }
	                
	                if (!playlist.isDynamic())
	                {
		                // Delete
		                contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
	                }
                }
                
				menuAdapter = new ContextMenuAdapter(getActivity(), contextMenuItems);
				options.setAdapter(menuAdapter);
                dialog.show();
				return true;
			}
		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped playlist is handed over through MyMusicCloud's current playlist. The
				// intent carries no extras.
				MyMusicCloud.getInstance().setCurrentPlaylist((Playlist) grid.getAdapter().getItem(position));
				startActivity(new Intent(getActivity(), PlaylistTracks.class));
			}
		});
		
		pullToRefresh = (SwipeRefreshLayout) content.findViewById(R.id.pullToRefresh);
		pullToRefresh.setColorSchemeResources(R.color.blue);
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	         @Override
	         public void onRefresh() {
	        	 // Sync plays.
	        	 new AsyncTask<Void, Void, Void>() {
	        		@Override
	 				protected Void doInBackground(Void... params) {
	        			// Syncs the audios matched by PlaysFilter off the main thread, because the
	        			// search and the sync block.
	        			Synchronize.getInstance().sync(GenericDAO.getInstance().search(Audio.class, new PlaysFilter(), true), false);
	        			return null;
	 				}
	        		
	        		@Override
	 				protected void onPostExecute(Void value) {
	        			super.onPostExecute(value);
	        			LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
	        			LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.queueUpdated"));
	        			// The spinner stops only after both broadcasts have been sent.
	        			pullToRefresh.setRefreshing(false);
	        		}
	 			}.execute();
	         }
	     });
		
		layout.addView(content);
		
		// When setUserVisibleHint could not load because there was no view yet, the load happens
		// here. notifyUI still checks isShowing.
		if (!isViewShown) {
			notifyUI(false);
		}

		return layout;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only when the fragment becomes visible with a refresh pending. Without a view, the
		// flag is cleared so that onCreateView performs the load.
		if (isVisibleToUser && refresh) {
			if (getView() != null) {
				isViewShown = true;
				notifyUI(false);
			} else {
				isViewShown = false;
			}
		}
	}
	
	@Override
    public void notifyUI(boolean similar) {
		// grid is null until onCreateView has run, so any earlier notification is ignored.
		if (grid != null)
		{
			if (isShowing() && isRefresh()) {
				// At most one task runs at a time. A notification that arrives while a task is
				// running is dropped, not queued.
				if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
		                    if (getActivity() != null) {
		                        // Cleared when loading starts. onPostExecute sets it again only
		                        // when the result is empty while the library is still syncing.
		                        refresh = false;
		                        elements = GenericDAO.getInstance().search(Playlist.class, new EmptyPlaylistFilter(), false);
		                        // The adapter is created once, from the first result. Later loads
		                        // pass their lists through setElements.
		                        if(adapter == null && getActivity() != null) {
		                        	adapter = new PlaylistAdapter(getActivity(), elements);
		                        }
		                    }
		                    return null;
						}

						@Override
						protected void onPostExecute(Void param) {
							if (getActivity() != null && elements != null) {
		                		getActivity().runOnUiThread(new Runnable() {
		                			public void run() {
		                				// The adapter is attached on the first successful load
		                				// only.
		                				if(grid.getAdapter() == null) {
		                					grid.setAdapter(adapter);
		        		                }
		        						adapter.setElements(elements);
		        						adapter.notifyDataSetChanged();
		        						// If the library is still syncing and no playlists exist
		        						// yet, the loading view stays up and refresh is set again,
		        						// so the next sync broadcast retries. Otherwise the grid
		        						// is revealed.
		        						if (elements.size() <= 0 && Synchronize.getInstance().isSyncingLibrary()) {
		        							refresh = true;
		        						} else {
		        							loadingView.setVisibility(View.GONE);
		        							pullToRefresh.setVisibility(View.VISIBLE);
		        						}
		                			}
		                		});
	                		}
						}
					}.execute();
				}
			} else if (!isShowing()) {
				// A notification received while hidden marks the data stale, so the next
				// setUserVisibleHint(true) reloads it.
				refresh = true;
			}
		}
    }
	
}
