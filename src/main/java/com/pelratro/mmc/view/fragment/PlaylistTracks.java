/*
 * Shows the tracks of the app's current playlist as a drag-sortable list, with a four-image
 * album-cover header, a per-track context menu and a page menu. onCreate wires every listener, and
 * notifyUI reloads the playlist from storage on a worker thread. It sorts the tracks by offset and
 * builds or refreshes the adapter on the UI thread. Drags and fling-removes edit the in-memory
 * list, save it locally and set userChangedPlaylist, and onPause then clears the server copy and
 * re-adds every track in the new order. Both background jobs lock on PlaylistTracks.class, so a
 * reload never runs in the middle of a push.
 */
package com.pelratro.mmc.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.json.AddToPlaylistRequest;
import com.pelratro.mmc.synchronize.request.json.ClearPlaylistRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.CustomAdapter;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.dialog.ConfirmationPopup;
import com.pelratro.mmc.view.dialog.UpgradePopup;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistTracks extends BaseFragmentActivity {

	private Playlist playlist;
	private DragSortListView list;
	/**
	 * Set by a drop or a remove and cleared by onPause when it starts a push; while it is false,
	 * onPause sends nothing.
	 */
	private boolean userChangedPlaylist;
	/**
	 * Built by the first notifyUI that finds tracks; later reloads hand this instance the new
	 * element list instead of replacing it.
	 */
	private CustomAdapter adapter;
	private ImageView cover1, cover2, cover3, cover4;
	/**
	 * The four header slots in display order; its length caps how many distinct albums are
	 * collected for the header.
	 */
	private ImageView[] covers;

	/** Refreshes the list when a paginated playlist sync arrives */
	private BroadcastReceiver paginatedSyncPlaylists = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from storage without syncing, so playlists stored page by page during a sync
			// appear while the screen is open.
			notifyUI(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The playlist chosen before this screen opened; when none is set, the screen finishes at
		// once.
		playlist = MyMusicCloud.getInstance().getCurrentPlaylist();

		// Registered before the null check, so the unregister in onDestroy has a matching
		// registration even when the screen finishes right away.
		LocalBroadcastManager.getInstance(this).registerReceiver(paginatedSyncPlaylists, new IntentFilter("com.pelratro.mmc.paginatedSyncPlaylists"));

		if (playlist != null) {
			setContentView(R.layout.playlist_tracks);

			// Positions follow the item order built in more(). Offline, only Add to queue exists,
			// at 0, so positions 1 to 3 are reached only online, and position 3 exists only for
			// non-dynamic playlists.
			pageOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					pageDialog.dismiss();
					switch (position) {
					case 0: // Add to Queue
						MediaManager.getInstance().addToQueue(playlist.getAudios());
						break;

					case 1: // Create Smart Playlist
						// The smart playlist is seeded with the first track's id, so an empty
						// playlist starts nothing.
						if (!playlist.getAudios().isEmpty()) {
							task = new CreateSmartPlaylistLoader(PlaylistTracks.this, playlist.getAudios().get(0).getId(), "UNIQUE_BY_ARTIST", 15)
									.execute();
						}
						break;

					case 2: // download/delete from device
						List<ListModel> audios = playlist.getAudios();
						// When the playlist counts as downloaded, each track's file is deleted,
						// its enqueue id and downloaded flag are reset and saved, and one
						// broadcast follows for the whole batch; otherwise its tracks are queued
						// for download unless offline.
						if (GenericDAO.getInstance().isModelDownloadable(playlist)) {
							if (GenericDAO.getInstance().isModelDownloaded(playlist)) {
								for (ListModel m : audios) {
									Audio audio = (Audio) m;
									FileUtils.deleteFile(audio);
									audio.setEnqueueId(Long.valueOf(0));
									audio.setDownloaded(false);
									GenericDAO.getInstance().save(audio);
								}
								LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
							} else {
								if (!MyMusicCloud.getInstance().isOfflineMode()) {
									MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
								}
							}
						} else {
							new Alert(PlaylistTracks.this, Utils.getString(R.string.download_blocked_explanation)).show();
						}
						break;

					case 3: // Delete from account
						new ConfirmationPopup(PlaylistTracks.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

							@Override
							public void onClick() {
								task = new DeleteContentLoader(PlaylistTracks.this, playlist, false, false).execute();
							}
						}).show();
						break;

					default:
						break;
					}

				}
			});

			// Positions follow the item order built in the long-click listener. Online, all six
			// entries exist, so positions 0 to 5 map straight to the cases, and a blocked download
			// entry still lands on case 4, where it shows the alert. Offline with the track
			// downloaded, only Play and Add to queue exist, at 0 and 1.
			options.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					// selectedIndex was stored by the long click that opened this menu.
					final Audio audio = (Audio) list.getAdapter().getItem(selectedIndex);
					// Offline, a track not on the device has no Play entry, so its first entry is
					// Add to queue.
					switch (MyMusicCloud.getInstance().isOfflineMode() && !audio.isDownloaded() ? position + 1 : position) {
					case 0: // play
						MediaManager.getInstance().playTrack(audio);
						break;

					case 1: // add queue
						MediaManager.getInstance().addToQueue(audio);
						break;

					case 2: // add to playlist
						// addToPlaylist takes a list, so the single track is wrapped in a
						// one-element list.
						List<ListModel> audios = new ArrayList<ListModel>();
						audios.add(audio);
						addToPlaylist(audios);
						break;

					case 3: // create smart
						task = new CreateSmartPlaylistLoader(PlaylistTracks.this, audio.getId(), "NO_UNIQUE", 15).execute();
						break;

					case 4: // download/remove from device
						if (audio.isDownloadable()) {
							// Same path as the page menu's download case, for one track: delete
							// the file, reset enqueue id and downloaded flag, save, then
							// broadcast.
							if (audio.isDownloaded()) {
								FileUtils.deleteFile(audio);
								audio.setEnqueueId(Long.valueOf(0));
								audio.setDownloaded(false);
								GenericDAO.getInstance().save(audio);
								LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
							} else {
								if (!MyMusicCloud.getInstance().isOfflineMode()) {
									MediaDownloadManager.getInstance().addMediaToDownloadQueue(audio);
								}
							}
						} else {
							new Alert(PlaylistTracks.this, Utils.getString(R.string.download_blocked_explanation)).show();
						}
						break;

					case 5: // delete from account
						new ConfirmationPopup(PlaylistTracks.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

							@Override
							public void onClick() {
								task = new DeleteContentLoader(PlaylistTracks.this, audio, false, false).execute();
							}
						}).show();
						break;

					default:
						break;
					}
				}
			});

			// getDimension returns pixels as a float; the cast truncates it, and the whole number
			// is used as both width and height in each cover URL.
			int coverSize = (int) getResources().getDimension(R.dimen.playlist_cover_size);
			cover1 = (ImageView) findViewById(R.id.playlistCover_1);
			cover2 = (ImageView) findViewById(R.id.playlistCover_2);
			cover3 = (ImageView) findViewById(R.id.playlistCover_3);
			cover4 = (ImageView) findViewById(R.id.playlistCover_4);

			covers = new ImageView[] { cover1, cover2, cover3, cover4 };

			String title = null;
			// Dynamic playlists take a fixed title by type: 0 is most played, 1 recently added and
			// 2 recently purchased. Any other type leaves the title null.
			if (playlist.isDynamic()) {
				if (playlist.getType() == 0) {
					title = Utils.getString(R.string.most_played);
				} else if (playlist.getType() == 1) {
					title = Utils.getString(R.string.recently_added);
				} else if (playlist.getType() == 2) {
					title = Utils.getString(R.string.recently_purchased);
				}
			} else {
				title = playlist.getName();
			}
			TextView playlistTitle = (TextView) findViewById(R.id.playlistTitle);
			playlistTitle.setText(title);

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			list = (DragSortListView) findViewById(R.id.list);
			list.setAdapter(adapter);

			// Removal by fling or by the remove control is enabled only for non-dynamic playlists
			// while online.
			DragSortController controller = new DragSortController(list);
			controller.setDragHandleId(R.id.drag_handle);
			controller.setClickRemoveId(R.id.click_remove);
			if (!playlist.isDynamic() && !MyMusicCloud.getInstance().isOfflineMode()) {
				controller.setRemoveEnabled(true);
			}
			controller.setSortEnabled(true);
			controller.setDragInitMode(DragSortController.ON_DOWN);
			controller.setRemoveMode(DragSortController.FLING_REMOVE);
			list.setFloatViewManager(controller);
			list.setOnTouchListener(controller);
			// Dragging is enabled under the same condition, so dynamic playlists and offline mode
			// keep their rows fixed even though sorting is enabled on the controller.
			if (!playlist.isDynamic()) {
				if (!MyMusicCloud.getInstance().isOfflineMode()) {
					list.setDragEnabled(true);
				}
			}

			list.setDropListener(new DragSortListView.DropListener() {

				public void drop(int from, int to) {
					// Moves the track by removing it and reinserting it. Example: with A, B, C,
					// from 0 and to 2, the removal leaves B, C, the insertion at 2 gives B, C, A,
					// and A's offset becomes 2.
					if (from != to) {
						Audio audio = (Audio) playlist.getAudios().get(from);
						playlist.getAudios().remove(from);
						playlist.getAudios().add(to, audio);
						// The moved track's offset becomes its new index, and notifyUI orders rows
						// by offset on the next reload.
						audio.setOffset(to);
						GenericDAO.getInstance().save(playlist);
						GenericDAO.getInstance().save(audio);
						adapter.notifyDataSetChanged();
						userChangedPlaylist = true;
					}
				}
			});

			list.setRemoveListener(new DragSortListView.RemoveListener() {

				public void remove(int which) {
					// Removes the row locally only; the server sees the change when onPause
					// rebuilds the playlist.
					playlist.getAudios().remove(which);
					GenericDAO.getInstance().save(playlist);
					adapter.notifyDataSetChanged();
					userChangedPlaylist = true;
				}
			});

			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					selectedIndex = position;
					final Audio audio = (Audio) list.getAdapter().getItem(selectedIndex);
					// Cloud tracks get no menu, yet the method still returns true, so the long
					// press is consumed either way.
					if (!audio.isCloud()) {
						contextMenuItems = new ArrayList<ContextMenuItem>();
						// Play appears only when the track can play: online, or downloaded to the
						// device.
						if (!MyMusicCloud.getInstance().isOfflineMode() || audio.isDownloaded()) {
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
						}
						contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));

						// Every entry after Add to queue needs the network, so offline the menu
						// has at most two items.
						if (!MyMusicCloud.getInstance().isOfflineMode()) {
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
							if (audio.isDownloadable()) {
								if (audio.isDownloaded()) {
									contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
								} else {
									contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
								}
							} else {
								contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
							}
							contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
						}

						menuAdapter = new ContextMenuAdapter(PlaylistTracks.this, contextMenuItems);
						options.setAdapter(menuAdapter);
						dialog.show();
					}

					return true;
				}

			});

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					if (view.isEnabled()) {
						// Reads the field, whose tracks are the rows shown in their current order.
						List<ListModel> audios = playlist.getAudios();
						// Clamp the position in case the click reports one past the last item
						Audio audio = (Audio) audios.get(index >= audios.size() ? audios.size() - 1 : index);
						if (audio.isCloud()) {
							Utils.showToast(Utils.getString(R.string.cloud_track_message));
						} else if (MyMusicCloud.getInstance().isOfflineMode()) {
							if (audio.isDownloaded()) {
								MediaManager.getInstance().playTrack(audio);
							}
						} else {
							MediaManager.getInstance().playTrack(audio);
						}
					}
				}
			});

			// Collects distinct albums in track order and stops at four, one per header slot;
			// contains compares albums with their equals method.
			List<Album> albums = new ArrayList<Album>();
			for (ListModel l : playlist.getAudios()) {
				Audio audio = (Audio) l;
				if (!albums.contains(audio.getAlbum())) {
					albums.add(audio.getAlbum());
				}
				if (albums.size() == covers.length) {
					break;
				}
			}

			for (int i = 0; i < albums.size(); i++) {
				loadCover(albums.get(i), covers[i], coverSize);
			}
			// Slots without an album get the default cover. Example: tracks from two albums fill
			// slots 0 and 1 with their covers and slots 2 and 3 with the default image.
			if (albums.size() < covers.length) {
				for (int i = albums.size(); i < covers.length; i++) {
					MyMusicCloud.getImageLoader().load(R.drawable.album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(covers[i]);
				}
			}

		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(paginatedSyncPlaylists);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every return to the screen, so changes made elsewhere show; this is skipped
		// when onCreate found no playlist.
		if (playlist != null) {
			notifyUI(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Nothing is sent unless a drop or a remove happened since the last push.
		if (userChangedPlaylist) {
			// These edits are pushed once; later pauses push only new ones.
			userChangedPlaylist = false;
			new Thread() {

				@Override
				public void run() {
					// Delete the local copy, clear the server list, then re-add every track in the
					// current order. doRequestAndWait blocks, so the clear finishes before the add
					// starts and cannot wipe it. This network waiting is why it runs off the UI
					// thread. A reload (notifyUI) waits until the playlist is saved again.
					synchronized (PlaylistTracks.class) {
						GenericDAO.getInstance().delete(playlist);
						ClearPlaylistRequest clear = new ClearPlaylistRequest(playlist);
						NetworkManager.getInstance().doRequestAndWait(clear);
						if (playlist.getAudios() != null && playlist.getAudios().size() > 0) {
							AddToPlaylistRequest add = new AddToPlaylistRequest(playlist, playlist.getAudios());
							NetworkManager.getInstance().doRequestAndWait(add);
						}
						// The size is recomputed from the in-memory list, and is 0 when that list
						// is null, before the playlist is saved again.
						playlist.setSize((playlist.getAudios() != null) ? playlist.getAudios().size() : 0);
						GenericDAO.getInstance().save(playlist);
						// After the save, a full sync runs and a broadcast tells listeners that
						// content changed.
						Synchronize.getInstance().sync();
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
					}
				}
			}.start();
		}
	}

	/**
	 * Builds the cover URL from the album id, the size twice joined by an underscore, and the
	 * logged-in user's id, ending in .png, so a logged-in user is required. A nonzero cover change
	 * count appends a cacheToken query (a count of 3 adds ?cacheToken=3), so a changed cover gets
	 * a new URL. The default cover shows while loading and on error.
	 */
	private void loadCover(Album album, ImageView into, int size) {
		User user = MyMusicCloud.getInstance().getLoggedUser();
		MyMusicCloud
				.getImageLoader()
				.load("https://cdn.example/mediaCovers/AlbumCover"
						.concat("/")
						.concat(album.getId())
						.concat("/")
						.concat(String.valueOf(size))
						.concat("_")
						.concat(String.valueOf(size))
						.concat("_")
						.concat(user.getId())
						.concat(".png")
						.concat((album.getCoverChangeCount() != 0) ? "?cacheToken=".concat(String.valueOf(album.getCoverChangeCount())) : ""))
				.error(R.drawable.album_cover).placeholder(R.drawable.album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(into);
	}

	@Override
	public void playAll(View v) {
		Playlist p = playlist;
		// A cloud playlist shows only the upgrade popup and queues nothing.
		if (p.isCloud()) {
			new UpgradePopup(PlaylistTracks.this, getResources().getString(R.string.playlist_cloud_message), "UpgradeCloudPlaylist").show();
		} else {
			List<ListModel> audios = p.getAudios();
			boolean hasCloudItems = Utils.hasCloudItems(audios);
			// A playlist containing cloud tracks shows the same popup, but its tracks are still
			// queued below.
			if (hasCloudItems) {
				new UpgradePopup(PlaylistTracks.this, getResources().getString(R.string.playlist_cloud_message), "UpgradeCloudPlaylist").show();
			}

			// A null or empty track list queues nothing.
			if (audios != null && !audios.isEmpty()) {
				MediaManager.getInstance().addToQueue(audios, false, true);
			}
		}
	}

	public void more(View v) {

		// Rebuilt on each open, so offline mode and download state are read at tap time; this
		// order fixes the positions that the pageOptions handler switches on.
		pageOptionItems = new ArrayList<ContextMenuItem>();
		pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));

		if (!MyMusicCloud.getInstance().isOfflineMode()) {

			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));

			if (GenericDAO.getInstance().isModelDownloadable(playlist)) {
				if (GenericDAO.getInstance().isModelDownloaded(playlist)) {
					pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
				} else {
					pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
				}
			} else {
				pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
			}

			// Dynamic playlists get no delete entry, so their page menu has at most three items.
			if (!playlist.isDynamic()) {
				pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
			}
		}

		pageMenuAdapter = new ContextMenuAdapter(PlaylistTracks.this, pageOptionItems);
		pageOptions.setAdapter(pageMenuAdapter);
		pageDialog.show();
	}

	@Override
	public void notifyUI(boolean syncing) {
		super.notifyUI(syncing);

		new Thread() {
			public void run() {
				// Reload on a worker thread, once a push of this screen's edits has ended. The
				// screen closes when the playlist no longer exists or has no tracks.
				synchronized (PlaylistTracks.class) {
					// Fetches the stored copy of the current playlist; a playlist deleted from
					// storage comes back null, which closes the screen.
					playlist = (Playlist) GenericDAO.getInstance().getById(playlist, false);
					if (playlist == null || playlist.getAudios().size() <= 0) {
						finish();
					} else {
						elements = playlist.getAudios();
						// Sorts in place by ascending offset, so rows follow the stored order.
						// Example: offsets 2, 0, 1 are shown as 0, 1, 2.
						Collections.sort(elements, new Comparator<ListModel>() {
							@Override
							public int compare(ListModel x, ListModel y) {
								Audio a1 = (Audio) x;
								Audio a2 = (Audio) y;
								return new Integer(a1.getOffset()).compareTo(a2.getOffset());
							}
						});
						// Adapter and list changes must run on the UI thread, so only this part
						// leaves the worker.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adapter == null) {
									adapter = new CustomAdapter(PlaylistTracks.this, elements);
									// Drag handles show only when dragging is allowed, matching
									// the condition used in onCreate.
									if (!playlist.isDynamic() && !MyMusicCloud.getInstance().isOfflineMode()) {
										adapter.setDragger(true);
									} else {
										adapter.setDragger(false);
									}
									adapter.setSubtitle(true);
									list.setAdapter(adapter);
								} else {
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
