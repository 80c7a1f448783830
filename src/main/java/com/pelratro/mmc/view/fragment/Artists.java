/*
 * Shows the account's artists in a list inside a pull-to-refresh layout, loading them off the main
 * thread through notifyUI and keeping the scroll position across reloads. A tap makes the artist
 * current and opens AlbumsByArtist. A long press records the row in selectedIndex and builds a
 * context menu in the shared options dialog, whose click handler reads that index and acts by menu
 * position. Both setUserVisibleHint and onCreateView can start a load, and the isViewShown and
 * refresh flags decide which one does. A pull runs a sync and then broadcasts so listening screens
 * update.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.ArtistFilter;
import com.pelratro.mmc.persistence.filter.PlaysFilter;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.LazyLoadAdapter;
import com.pelratro.mmc.view.adapter.SectionAdapter;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.dialog.ConfirmationPopup;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

public class Artists extends BaseFragment {
	
	private ListView list;
	
	private SwipeRefreshLayout pullToRefresh;
	
	private LazyLoadAdapter adapter;
	
	private ProgressBar loading;
	
	private View loadingView;
	
	private List<ListModel> elements;
	
	/**
	 * Artist that sat at the top of the list before a reload, used to find the same row again
	 * afterwards.
	 */
	private Object firstVisibleObject;
	
	/**
	 * Row index of that artist in the reloaded list, or -1 when it is not found.
	 */
	private int lastVisibleIndex;
	
	/**
	 * Total artist count from the DAO, handed to the lazy adapter alongside the loaded page.
	 */
	private long artistSize;
	
	/**
	 * Number of artists requested per reload, never below 100.
	 */
	private int size;
	
	/**
	 * True once setUserVisibleHint has started a load with the view already created, so
	 * onCreateView need not start another.
	 */
	private boolean isViewShown;
	
	public Artists() {
		// Starts true so the first time the fragment is shown it loads.
		refresh = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.options.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				dialog.dismiss();
				// The clicked position here is the menu row, so the artist comes from
				// selectedIndex, which the long-click listener set.
				Artist artist = (Artist) list.getAdapter().getItem(selectedIndex);
				List<ListModel> audios;
				if(artist != null) {
					// Positions must match the order in which the long-click listener adds menu
					// items; offline only play and add-to-queue are added, so only cases 0 and 1
					// can be reached.
					switch (position) {
						case 0:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), false);
							MediaManager.getInstance().addToQueue(audios, false, true);
							break;
						case 1:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), false);
							MediaManager.getInstance().addToQueue(audios);
							break;
						case 2:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), false);
							addToPlaylist(audios);
							break;
						case 3:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), true);
							if(!audios.isEmpty()) {
								// Seeds the smart playlist with the first matching audio's id; if
								// the artist has no audio nothing is started.
								task = new CreateSmartPlaylistLoader((BaseFragmentActivity) getActivity(), audios.get(0).getId(), "UNIQUE_BY_ARTIST", 15).execute();
							}
							break;
						case 4:
							if(GenericDAO.getInstance().isModelDownloadable(artist)) {
								if (!GenericDAO.getInstance().isModelDownloaded(artist)) {
									if(!MyMusicCloud.getInstance().isOfflineMode()) {
										audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), true);
										MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
									}
								} else {
									// Deletes each downloaded file, clears the enqueue id and
									// downloaded flag, saves the audio, then broadcasts so other
									// screens redraw download state.
									audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), true);
									for(ListModel m : audios) {
										Audio audio = (Audio) m;
										FileUtils.deleteFile(audio);
										audio.setEnqueueId(0L);
										audio.setDownloaded(false);
										GenericDAO.getInstance().save(audio);
									}
									LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
								}
							} else {
								new Alert(getActivity(), Utils.getString(R.string.download_blocked_explanation)).show();
							}
							break;
						case 5:
							// Account deletion runs only after the user confirms, and its loader
							// is stored in task like the other long-running actions.
							new ConfirmationPopup(getActivity(), getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

								@Override
								public void onClick() {
									task = new DeleteContentLoader((BaseFragmentActivity) getActivity(), artist, true, false).execute();
								}
							}).show();
							break;
						default:
							break;
					}
				}
			}
			
		});
		// The inflated layout is wrapped in a FrameLayout that fills the parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout layout = new FrameLayout(getActivity());
		layout.setLayoutParams(params);
		View layoutView = inflater.inflate(R.layout.artists, null);
		this.loadingView = (LinearLayout) layoutView.findViewById(R.id.loadingView);
		this.loading = (ProgressBar)  layoutView.findViewById(R.id.loading);
		Drawable drawable = this.loading.getIndeterminateDrawable();
		if (drawable != null) {
		    drawable.setColorFilter(0xFF00A4E7, PorterDuff.Mode.SRC_IN);
		}
		
		this.list = (ListView) layoutView.findViewById(R.id.list);
		this.list.setFastScrollEnabled(true);
		this.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Stored for the options click handler, which runs after the dialog closes.
				selectedIndex = position;
				Artist artist = (Artist) list.getAdapter().getItem(selectedIndex);
				contextMenuItems = new ArrayList<ContextMenuItem>();
				contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
				contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
				
				// Offline mode offers only play and add-to-queue; the download entry shows delete,
				// download or blocked depending on the artist's state.
				if(!MyMusicCloud.getInstance().isOfflineMode()) {
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
					if(GenericDAO.getInstance().isModelDownloadable(artist)) {
						if(GenericDAO.getInstance().isModelDownloaded(artist)) {
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
						} else {
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
						}
					} else {
						contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
					}
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
				}
				menuAdapter = new ContextMenuAdapter(getActivity(), contextMenuItems);
				options.setAdapter(menuAdapter);
				dialog.show();
				return true;
			}
		});
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyMusicCloud.getInstance().setCurrentArtist((Artist) list.getAdapter().getItem(position));
				startActivity(new Intent(getActivity(), AlbumsByArtist.class));
			}

		});
		
		this.pullToRefresh = (SwipeRefreshLayout) layoutView.findViewById(R.id.pullToRefresh);
		this.pullToRefresh.setColorSchemeResources(R.color.blue);
		this.pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... params) {
						// Syncs the audios matched by PlaysFilter; when it ends, both broadcasts
						// go out and the spinner is stopped on the main thread.
						Synchronize.getInstance().sync(GenericDAO.getInstance().search(Audio.class, new PlaysFilter(), true), false);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.queueUpdated"));
						pullToRefresh.setRefreshing(false);
					}
				}.execute();
				
			}
		});
		layout.addView(layoutView);
		// If setUserVisibleHint ran before the view existed, or never ran, the load starts here
		// instead.
		if(!isViewShown) {
			notifyUI(false);
		}
	    return layout;
	    
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only reacts when becoming visible with a reload pending; without a view it leaves
		// isViewShown false so onCreateView loads.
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
		// list is null before onCreateView, in which case nothing happens.
		if (list != null) {
			if (isShowing() && isRefresh()) {
				// A running task blocks the reload; since the menu actions also store their
				// loaders in task, a reload is dropped while one of them runs.
				if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							if (getActivity() != null) {
								// Cleared first so later calls do nothing until something sets
								// refresh again.
								refresh = false;
								if (list.getAdapter() != null) {
									firstVisibleObject = list.getAdapter().getItem(list.getFirstVisiblePosition());
								}
								// Reloads at least as many rows as are already shown, so the kept
								// position stays inside the page: 40 loaded gives 100, 250 loaded
								// gives 250.
								size = 100;
								if(elements != null) {
									size = elements.size();
									if(size < 100) {
										size = 100;
									}
								}
								// Fetches up to size artists from offset 0, then drops artists
								// with no content, so elements can be shorter than size.
								elements = GenericDAO.getInstance().filterEmptyArtists(GenericDAO.getInstance().getAll(Artist.class, true, 0, size));
								lastVisibleIndex = -1;
								// Matches by model id, because the old object and the newly loaded
								// ones are different instances.
								if(firstVisibleObject != null) {
									for(int i=0; i<elements.size(); i++) {
										ListModel m = elements.get(i);
										if(m.getId().equals(((Model) firstVisibleObject).getId())) {
											lastVisibleIndex = i;
											break;
										}
									}
								}
								artistSize = GenericDAO.getInstance().getArtistSize();
								// The adapter is built once; later reloads pass new data through
								// setElements.
								if(adapter == null) {
									adapter = new LazyLoadAdapter(elements, size, new SectionAdapter(getActivity(), elements, false, false, false, true, true), artistSize);
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void param) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(list.getAdapter() == null) {
											list.setAdapter(adapter);
										}
										adapter.setElements(elements, size, artistSize);
										// Index 0 is already the top and -1 means not found, so
										// only positive indexes scroll the list.
										if(lastVisibleIndex > 0) {
											list.setSelectionFromTop(lastVisibleIndex, 0);
										}
										// An empty list during a library sync keeps the loading
										// view and sets refresh, so the next notifyUI tries again;
										// otherwise the list replaces the spinner.
										if(elements.size() <= 0 && Synchronize.getInstance().isSyncingLibrary()) {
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
				// While hidden, a request is only recorded so the reload happens when the fragment
				// is shown again.
				refresh = true;
			}
		}
	}

}
