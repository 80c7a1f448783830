/*
 * Lists every audio track from local storage, with tap to play, a long-press context menu and
 * pull-to-refresh sync. notifyUI runs a background task that reloads at least 100 elements from
 * GenericDAO and remembers the first visible item. On the UI thread it then binds or updates a
 * LazyLoadAdapter and scrolls back to that item. The refresh flag and isViewShown decide whether a
 * reload happens when the view is created or becomes visible. A long press builds the menu and
 * stores selectedIndex, and the menu's click handler maps the chosen entry to an action.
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
import com.pelratro.mmc.persistence.filter.PlaysFilter;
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

public class Tracks extends BaseFragment {
	
	private SwipeRefreshLayout pullToRefresh;
	private View loadingView;
	private ProgressBar loading;
	
	/**
	 * The current list of loaded elements.
	 */
	private List<ListModel> elements;

	/**
	 * The number of elements to load (at least 100).
	 */
	private int size;

	/**
	 * The total number of audios.
	 */
	private long trackSize;
	
	/**
	 * The adapter responsible for loading more elements. It wraps the original
	 * adapter implementation {@link SectionAdapter}.
	 */
	private LazyLoadAdapter adapter;
	
	private AsyncTask<Void, Void, Void> task;
	
	// The position of the first element to use on the refresh.
	private int lastVisibleIndex;
	
	// The element on the position of the first element of the list.
	private Object firstVisibleObject;
	
	/**
	 * True if this fragment has been shown for the user.
	 */
	private boolean isViewShown;
	
	private ListView list;

	public Tracks() {
		// Starts with refresh set so the first notifyUI call loads the list.
		refresh = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The menu only reports its own position, so the track comes from selectedIndex, which the
		// long-press handler set.
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				Audio audio = (Audio)list.getAdapter().getItem(selectedIndex);
				if(audio != null){
					// Offline, a track not on the device has no Play entry, so its first entry is
					// Add to queue.
					switch (MyMusicCloud.getInstance().isOfflineMode() && !audio.isDownloaded() ? position + 1 : position) {
					// Online, these case numbers follow the order in which the long-press handler
					// adds entries: play, queue, playlist, smart playlist,
					// download/delete/blocked, then delete from account.
					case 0: //Play
						MediaManager.getInstance().playTrack(audio);
						break;
					case 1: //Add to queue
						MediaManager.getInstance().addToQueue(audio);
						break;
					case 2: //Add to playlist
						List<ListModel> audios = new ArrayList<ListModel>();
						audios.add(audio);
						addToPlaylist(audios);
						break;
					case 3: //Create smart playlist
						// Assigning task also blocks notifyUI from starting a reload until this
						// loader finishes, because notifyUI checks task's status.
						task = new CreateSmartPlaylistLoader((BaseFragmentActivity)getActivity(),audio.getId(),"NO_UNIQUE", 15).execute();
						break;
					case 4: // Download / delete from device
						// These three branches match the three labels the menu can show at this
						// position: delete from device, download, or blocked.
						if(audio.isDownloadable()){
							if(audio.isDownloaded()){
								
								// Delete from device
								FileUtils.deleteFile(audio);
								// Clears the enqueue id and the downloaded flag, then saves, so
								// the stored record matches the deleted file before listeners
								// react to the broadcast.
								audio.setEnqueueId(0L);
								audio.setDownloaded(false);
								GenericDAO.getInstance().save(audio);
								LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
							}else{

								// Download
								if(!MyMusicCloud.getInstance().isOfflineMode()){
									MediaDownloadManager.getInstance().addMediaToDownloadQueue(audio);
								}
							}
						}else{
							
							// Not downloadable
							new Alert(getActivity(), Utils.getString(R.string.download_blocked_explanation)).show();
						}
						break;
						
					case 5: // Delete from account
						// Deletion from the account runs only after the user confirms, and its
						// loader is also kept in task.
						new ConfirmationPopup(getActivity(), getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
							@Override
							public void onClick() {
								// Delete from cloud
								task = new DeleteContentLoader((BaseFragmentActivity)getActivity(),audio,true,false).execute();
							}
						}).show();
						break;
					}
				}
			}
		});
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		FrameLayout layout = new FrameLayout(getActivity());
		layout.setLayoutParams(params);

		final View view = inflater.inflate(R.layout.tracks, null);
		loadingView = (LinearLayout) view.findViewById(R.id.loadingView);
		loading = (ProgressBar) view.findViewById(R.id.loading);
		// Tints the spinner with a fixed colour; the null check covers a bar that has no
		// indeterminate drawable.
		Drawable drawable = loading.getIndeterminateDrawable();
		if(drawable!=null){
			drawable.setColorFilter(0xFF00A4E7, PorterDuff.Mode.SRC_IN);
		}
		list = (ListView) view.findViewById(R.id.list);
		list.setFastScrollEnabled(true);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved so the options handler can find the track after the dialog closes.
				selectedIndex = position;
				Audio audio = (Audio)list.getAdapter().getItem(selectedIndex);
				contextMenuItems = new ArrayList<ContextMenuItem>();
				
				// Offline, Play is offered only for downloaded tracks, and the menu stops after
				// Add to queue. For a track that is not downloaded, the queue entry alone is
				// shown.
				if(!MyMusicCloud.getInstance().isOfflineMode() || audio.isDownloaded()){
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
				}
				contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
				if(!MyMusicCloud.getInstance().isOfflineMode()){
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
					if(audio.isDownloadable()){
						if(audio.isDownloaded()){
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
						}else{
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
						}
					}else{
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
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Disabled rows ignore taps.
				if(view.isEnabled()){
					Audio audio = (Audio)list.getAdapter().getItem(position);
					// Offline, tapping a track that is not on the device does nothing.
					if(MyMusicCloud.getInstance().isOfflineMode()){
						if(audio.isDownloaded()){
							MediaManager.getInstance().playTrack(audio);
						}
					}else{
						MediaManager.getInstance().playTrack(audio);
					}
				}
			}
		});
		pullToRefresh = (SwipeRefreshLayout)view.findViewById(R.id.pullToRefresh);
		pullToRefresh.setColorSchemeResources(R.color.blue);
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		
			@Override
			public void onRefresh() {
				// Syncs the audios matched by PlaysFilter in the background, then broadcasts
				// download and queue updates and stops the refresh spinner.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						Synchronize.getInstance().sync(GenericDAO.getInstance().search(Audio.class, new PlaysFilter(),true),false);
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
		layout.addView(view);

		// If the fragment is already visible when the view is created, then we
		// need to set our content.
		if (!isViewShown) {
			// isViewShown is true only when setUserVisibleHint already ran notifyUI with a view
			// present, so this skips a second load in that case.
			notifyUI(false);
		}
		
		return layout;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only when the fragment becomes visible and a reload is pending. With no view yet,
		// isViewShown stays false so that onCreateView does the load.
		if (isVisibleToUser && refresh) {// If the view has been created, then we can set content.
			if (getView() != null) {
				isViewShown = true;
				notifyUI(false);
			}else{
				isViewShown = false;
			}
		}
	}

	@Override
	public void notifyUI(boolean showYearSection) {
		// A reload needs a list, a fragment being shown, a pending refresh, and no running task.
		// These checks keep two reload tasks from overlapping.
		if (list != null) {
			if (isShowing()) {
				if (isRefresh()) {
					if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
						task = new AsyncTask<Void, Void, Void>() {
							
							@Override
							protected Void doInBackground(Void... param) {
								if (getActivity() != null) {
									// Cleared at the start so later calls skip reloading until
									// something sets refresh again.
									refresh = false;
									if(list.getAdapter()!=null){
										firstVisibleObject = list.getAdapter().getItem(list.getFirstVisiblePosition());
									}
									// Keeps the loaded depth: 250 loaded elements reload 250,
									// while 40 or none reload 100.
									size = 100;
									if(elements!=null){
										size = elements.size();
										if(size<100){
											size = 100;
										}
									}
									elements =  GenericDAO.getInstance().getAll(Audio.class,true,0,size);
									// Finds the earlier first visible item by id in the new list;
									// it stays -1 if that item is gone.
									lastVisibleIndex = -1;
									if (firstVisibleObject != null) {
										for (int i = 0; i < elements.size(); i++) {
											ListModel lm = elements.get(i);
											if (lm.getId().equals(((Model)firstVisibleObject).getId())) {
												lastVisibleIndex = i;
												break;
											}
										}
									}
									trackSize = GenericDAO.getInstance().getSize(Audio.class);
									// The adapter is built once, and later reloads pass new data
									// through setElements instead.
									if(adapter==null){
										adapter = new LazyLoadAdapter(elements,size,new SectionAdapter(getActivity(), elements, false, true, false, false,false),trackSize);
									}
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void param) {
								// Checked again because the fragment may have left its activity
								// while the query ran.
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (list.getAdapter() == null) {
												list.setAdapter(adapter);
											}
											adapter.setElements(elements,size,trackSize);
											// Scrolls only for a found index above 0; 0 is already
											// the top, and -1 means the item is gone.
											if (lastVisibleIndex > 0) {
												list.setSelectionFromTop(lastVisibleIndex, 0);
											}
											// An empty result during a library sync keeps refresh
											// set and the loading view shown, so a later notifyUI
											// can reload.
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
				}
			} else {
				// While the fragment is hidden, the reload is marked pending for the next time it
				// is shown.
				refresh = true;
			}
		}
	}
}
