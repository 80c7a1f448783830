/*
 * Lists the device's albums with a lazy-loading adapter and reloads them on a background task
 * whenever the fragment is showing and its refresh flag is set. notifyUI is the one reload path;
 * it is reached from onCreateView, setUserVisibleHint and the musicFoundFinished receiver. It
 * starts a load only when the shared task field is empty or finished. The background step fetches
 * albums and remembers the first visible one, and the main-thread step hands them to the adapter
 * and restores the scroll position. A long press builds a context menu whose item order decides
 * the positions handled by the options click listener.
 */
package com.pelratro.mmc.view.fragment;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.filter.PlaysFilter;
import com.pelratro.mmc.persistence.model.Album;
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
import com.pelratro.mmc.view.listener.UINotifier;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This screen is meant to list the albums of the account/device
 * 
 */
public class Albums extends BaseFragment implements UINotifier {
	private ListView list;
	private SwipeRefreshLayout pullToRefresh;
	private View loadingView;
	private ProgressBar loading;
	private LazyLoadAdapter adapter;
	/**
	 * size is the number of albums asked for in the last load (at least 100); lastVisibleIndex is
	 * where the previously top album sits in the new elements, or -1 if it was not found.
	 */
	private int size, lastVisibleIndex;
	/**
	 * Album at the top of the list just before a reload, used to keep the scroll position across
	 * it.
	 */
	private Object firstVisibleObject;
	/**
	 * Total album count from getAlbumSize, passed to the adapter next to the loaded elements.
	 */
	private long albumSize;
	private List<ListModel> elements;
	/**
	 * True when setUserVisibleHint already started a load with a view present, so onCreateView
	 * skips its own load.
	 */
	private boolean isViewShown;

	public Albums() {
		// Starting with refresh set lets the first notifyUI while showing load the albums.
		this.refresh = true;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Positions match the order in which the long-press handler adds menu items. In offline
		// mode only two items are added, so only positions 0 and 1 can be chosen there.
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				dialog.dismiss();
				// selectedIndex was stored by the long-press handler before the dialog was shown.
				final Album album = (Album) list.getAdapter().getItem(selectedIndex);

				if (album != null) {
					List<ListModel> audios = null;
					switch (position) {
						case 0:
							// Positions 0 and 1 queue the album's audios through two different
							// addToQueue calls; position 2 passes them to addToPlaylist.
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
							MediaManager.getInstance().addToQueue(audios, false, true);
							break;
						case 1:
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
							MediaManager.getInstance().addToQueue(audios);
							break;
						case 2:
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
							addToPlaylist(audios);
							break;
						case 3:
							// Only the first audio's id seeds the smart playlist; an album with no
							// audios starts no task.
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);
							if (!audios.isEmpty()) {
								task = new CreateSmartPlaylistLoader((BaseFragmentActivity) getActivity(), audios.get(0).getId(),
										"UNIQUE_BY_ALBUM", 15).execute();
							}
							break;
						case 4:
							// Mirrors the label chosen at long-press. If the album is not yet
							// downloaded, its audios are queued for download unless the app is
							// offline. If it is downloaded, each file is deleted and its record
							// reset and saved, then a broadcast tells listeners the download state
							// changed.
							if (GenericDAO.getInstance().isModelDownloadable(album)) {
								if (!GenericDAO.getInstance().isModelDownloaded(album)) {
									if (!MyMusicCloud.getInstance().isOfflineMode()) {
										List<ListModel> medias = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);
										MediaDownloadManager.getInstance().addMediasToDownloadQueue(medias);
									}
								} else {
									List<ListModel> medias = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);
									for (ListModel m : medias) {
										Audio audio = (Audio) m;
										FileUtils.deleteFile(audio);
										audio.setEnqueueId(0L);
										audio.setDownloaded(false);
										GenericDAO.getInstance().save(audio);
									}
									// Notify UI
									LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(
											new Intent("com.pelratro.mmc.downloadedOrDeleted"));
								}
							} else {
								// Matches the blocked menu item: nothing is changed and only an
								// explanation is shown.
								new Alert(getActivity(), Utils.getString(R.string.download_blocked_explanation)).show();
							}
							break;
						case 5:
							// Deletion from the account needs confirmation; the loader is stored
							// in task, so notifyUI will not start a reload while it runs.
							new ConfirmationPopup(getActivity(),
									getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
								@Override
								public void onClick() {
									task = new DeleteContentLoader((BaseFragmentActivity) getActivity(), album, true,
											false).execute();
								}
							}).show();
							break;
						default:
							break;
					}
				}
			}
		});

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout layout = new FrameLayout(getActivity());
		layout.setLayoutParams(params);

		View inflatedView = inflater.inflate(R.layout.albums, null);
		this.loadingView = (LinearLayout) inflatedView.findViewById(R.id.loadingView);
		this.loading = (ProgressBar) inflatedView.findViewById(R.id.loading);
		// The indeterminate drawable may be null, so tinting is skipped in that case.
		Drawable ld = this.loading.getIndeterminateDrawable();
		if (ld != null)
			ld.setColorFilter(0xFF00A4E7, PorterDuff.Mode.SRC_IN);

		this.list = (ListView) inflatedView.findViewById(R.id.list);
		this.list.setFastScrollEnabled(true);
		this.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept in the shared field because the options listener reads it later, after the
				// user picks a menu item.
				selectedIndex = position;
				final Album album = (Album) list.getAdapter().getItem(selectedIndex);

				// Rebuilt on every long press so the download item reflects the album's current
				// state; the add order defines the switch positions 0 to 5.
				contextMenuItems = new ArrayList<ContextMenuItem>();
				contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector,
						getResources().getString(R.string.play)));
				contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector,
						getResources().getString(R.string.add_queue)));
				if (!MyMusicCloud.getInstance().isOfflineMode()) {
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector,
							getResources().getString(R.string.add_to_playlist)));
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector,
							getResources().getString(R.string.create_smart_playlist)));
					if (GenericDAO.getInstance().isModelDownloadable(album)) {
						if (GenericDAO.getInstance().isModelDownloaded(album))
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector,
									getResources().getString(R.string.delete_from_device)));
						else
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector,
									getResources().getString(R.string.download_to_device)));
					} else
						contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector,
								getResources().getString(R.string.download_is_blocked)));
					contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector,
							getResources().getString(R.string.delete_from_account)));
				}

				menuAdapter = new ContextMenuAdapter(getActivity(), contextMenuItems);
				options.setAdapter(menuAdapter);

				dialog.show();

				return true;
			};
		});
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped album is set on the application singleton before TracksByAlbum is
				// started.
				MyMusicCloud.getInstance().setCurrentAlbum((Album) list.getAdapter().getItem(position));
				startActivity(new Intent(getActivity(), TracksByAlbum.class));
			}
		});

		this.pullToRefresh = (SwipeRefreshLayout) inflatedView.findViewById(R.id.pullToRefresh);
		this.pullToRefresh.setColorSchemeResources(R.color.blue);
		this.pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Sync runs off the main thread on the audios matched by PlaysFilter; afterwards
				// two broadcasts are sent and the spinner is stopped.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						Synchronize.getInstance().sync(
								GenericDAO.getInstance().search(Audio.class, new PlaysFilter(), true), false);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(
								new Intent("com.pelratro.mmc.downloadedOrDeleted"));
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(
								new Intent("com.pelratro.mmc.queueUpdated"));
						pullToRefresh.setRefreshing(false);
					}
				}.execute();
			}
		});

		layout.addView(inflatedView);

		// Registered with the activity's broadcast manager and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicFoundFinished,
				new IntentFilter("com.pelratro.mmc.musicFoundFinished"));

		// Loads here only if setUserVisibleHint has not already done so with the view in place.
		if (!isViewShown)
			notifyUI(false);

		return layout;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loads only when visible and flagged for refresh; without a view yet, isViewShown is
		// cleared so onCreateView does the load.
		if (isVisibleToUser && this.refresh)
			if (getView() != null) {
				isViewShown = true;
				notifyUI(false);
			} else {
				isViewShown = false;
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicFoundFinished);
	}

	@Override
	public void notifyUI(boolean newAdded) {
		// list stays null until onCreateView, so earlier notifications are ignored.
		if (this.list != null) {
			if (this.isShowing() && this.isRefresh()) {
				// task is shared with the delete and smart playlist loaders, so any running one
				// also blocks a reload.
				if ((this.task == null || this.task.getStatus() == AsyncTask.Status.FINISHED)) {

					this.task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... args) {
							if (getActivity() != null) {
								// Cleared so later notifications do nothing until something sets
								// refresh again.
								refresh = false;
								if (list.getAdapter() != null)
									firstVisibleObject = list.getAdapter().getItem(list.getFirstVisiblePosition());
								// A reload asks for at least as many albums as were shown before,
								// with a floor of 100: 40 loaded gives 100, 250 loaded gives 250.
								size = 100;
								if (elements != null) {
									size = elements.size();
									if (size < 100)
										size = 100;
								}
								// Empty albums are dropped after the fetch, so elements can hold
								// fewer than size.
								elements = GenericDAO.getInstance().filterEmptyAlbums(
										GenericDAO.getInstance().getAll(Album.class, true, 0, size));
								lastVisibleIndex = -1;
								if (firstVisibleObject != null) {
									// Albums are matched by id, because the reload builds new
									// objects.
									for (int i = 0; i < elements.size(); i++) {
										ListModel m = elements.get(i);
										if (m.getId().equals((((Model) firstVisibleObject).getId()))) {
											lastVisibleIndex = i;
											break;
										}
									}
								}
								albumSize = GenericDAO.getInstance().getAlbumSize();
								// The adapter is built once; later loads only update it through
								// setElements.
								if (adapter == null)
									adapter = new LazyLoadAdapter(elements, size, new SectionAdapter(getActivity(),
											elements, false, false, true, true, false), albumSize);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void param) {
							// onPostExecute already runs on the main thread, so runOnUiThread runs
							// the block at once; the null check skips it once the fragment is
							// detached.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// attach the adapter to the list if they
										// are not
										// attached.
										// When using LazyAdapter to load more
										// data, the adapter is only attached
										// once
										if (list.getAdapter() == null)
											list.setAdapter(adapter);

										adapter.setElements(elements, size, albumSize);

										// Index 0 is already at the top and -1 means the album was
										// not found, so only positive indexes scroll.
										if (lastVisibleIndex > 0)
											list.setSelectionFromTop(lastVisibleIndex, 0);

										// While a library sync is still running and no albums
										// exist, the loading view stays and refresh is set so the
										// next notification, such as musicFoundFinished, loads
										// again.
										if (elements.size() <= 0 && Synchronize.getInstance().isSyncingLibrary())
											refresh = true;
										else {
											loadingView.setVisibility(View.GONE);
											pullToRefresh.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						};
					}.execute();
				}
			} else if (!this.isShowing()) { // Set refresh true for List only
				// when is not shown
				// already
				refresh = true;
			}
		}
	}

	/**
	 * When music discovery finishes, this forces a reload on the main thread even if refresh was
	 * cleared.
	 */
	private BroadcastReceiver musicFoundFinished = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh = true;
						notifyUI(false);
					}
				});
		}
	};
}
