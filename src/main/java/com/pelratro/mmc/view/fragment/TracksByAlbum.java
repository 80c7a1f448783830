/*
 * Shows one album's page: a header with its cover, title and artist, plus two swipeable tabs, one
 * listing the album's tracks and one listing similar albums. The album comes from the app-wide
 * current album; if there is none, the activity closes before building any view. Two menus act on
 * content: the page menu built by more() acts on the whole album, and the row menu acts on the row
 * at selectedIndex in whichever tab is showing. The page menu's click positions must match the
 * order in which more() adds its items.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.dialog.ConfirmationPopup;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.widget.ImageLinearLayout;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

public class TracksByAlbum extends BaseFragmentActivity {

	/**
	 * Read once in onCreate from MyMusicCloud's current album; the header, the cover request,
	 * playAll and every page-menu action use it.
	 */
	private Album album;
	private PagerSlidingTabStrip tabs;
	private TabsAdapter tabsAdapter;
	private ViewPager pager;
	/**
	 * Assigned either by getItem when the adapter creates a page or by onAttachFragment when a
	 * page is restored; the row menu reaches the pages only through these two fields.
	 */
	private CollectionFragment collection;
	private SimilarFragment similar;
	private ImageLinearLayout cover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no current album nothing can be shown, so the else branch finishes the activity and
		// no layout or listener is set up.
		album = MyMusicCloud.getInstance().getCurrentAlbum();

		if (album != null) {
			setContentView(R.layout.tracks_by_album);

			// Positions follow the order of items added in more(). Online with the album
			// downloaded, the menu is add to queue (0), add to playlist (1), smart playlist (2),
			// delete from device (3) and delete from account (4). Offline it holds only add to
			// queue, at position 0.
			pageOptions.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					pageDialog.dismiss();

					List<ListModel> audios;

					switch (position) {
						case 0: // add to queue
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
							MediaManager.getInstance().addToQueue(audios);
							break;

						case 1: // add to playlist
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
							addToPlaylist(audios);
							break;

						case 2: // create smart playlist
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);

							// A smart playlist needs a seed track, the first track found, so an
							// album with no tracks starts no loader.
							if (!audios.isEmpty())
								task = new CreateSmartPlaylistLoader(TracksByAlbum.this, audios.get(0).getId(), "UNIQUE_BY_ARTIST", 15)
										.execute();

							break;

						case 3: // download or delete from device
							audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);

							// Downloadable albums toggle: if not yet downloaded, their tracks are
							// queued for download; if already downloaded, the local files are
							// removed. If the album cannot be downloaded, an alert explains why
							// instead.
							if (GenericDAO.getInstance().isModelDownloadable(album)) {
								if (!GenericDAO.getInstance().isModelDownloaded(album)) {
									// In offline mode the download request is silently dropped.
									if (!MyMusicCloud.getInstance().isOfflineMode()) {
										MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
									}
								} else {
									Audio audio;

									// Each track's file is deleted and its record reset to not
									// downloaded with enqueue id 0, then saved, so the stored
									// state matches the device.
									for (ListModel media : audios) {
										audio = (Audio) media;
										FileUtils.deleteFile(audio);
										audio.setEnqueueId(0);
										audio.setDownloaded(false);
										GenericDAO.getInstance().save(audio);
									}

									// Sent once after the whole loop, so listeners refresh a
									// single time per album rather than once per track.
									LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(
											new Intent("com.pelratro.mmc.downloadedOrDeleted"));
								}
							} else {
								new Alert(TracksByAlbum.this, Utils.getString(R.string.download_blocked_explanation)).show();
							}
							break;

						case 4: // delete
							// The delete loader runs only after the user confirms; dismissing the
							// popup does nothing.
							new ConfirmationPopup(TracksByAlbum.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

								@Override
								public void onClick() {
									task = new DeleteContentLoader(TracksByAlbum.this, album, false, false).execute();
								}
							}).show();

							break;
					}
				}
			});

			options.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();

					// The current tab decides how selectedIndex is read: tab 0 maps it to a track
					// of this album, tab 1 to a similar album.
					if (pager.getCurrentItem() == 0) { // collection
						final Audio audio = collection.getAudio(selectedIndex);

						// A null track, for example an index with no matching row, makes the click
						// do nothing.
						if (audio != null) {
							switch (position) {
								case 0: // play
									MediaManager.getInstance().playTrack(audio);
									break;

								case 1: // add to queue
									MediaManager.getInstance().addToQueue(audio);
									break;

								case 2: // add to playlist
									List<ListModel> audios = new ArrayList<ListModel>();
									audios.add(audio);
									addToPlaylist(audios);

									break;

								case 3: // create smart playlist
									task = new CreateSmartPlaylistLoader(TracksByAlbum.this, audio.getId(), "NO_UNIQUE", 15)
											.execute();
									break;

								case 4: // download or delete from device

									// Same toggle as the album-wide option but for one track:
									// queue it if not downloaded (unless offline), otherwise
									// delete its file, reset and save its record, and broadcast
									// the change.
									if (audio.isDownloadable()) {
										if (!audio.isDownloaded()) {
											if (!MyMusicCloud.getInstance().isOfflineMode()) {
												MediaDownloadManager.getInstance().addMediaToDownloadQueue(audio);
											}
										} else {
											FileUtils.deleteFile(audio);
											audio.setEnqueueId(0);
											audio.setDownloaded(false);
											GenericDAO.getInstance().save(audio);
											LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(
													new Intent("com.pelratro.mmc.downloadedOrDeleted"));
										}
									} else {
										new Alert(TracksByAlbum.this, Utils.getString(R.string.download_blocked_explanation)).show();
									}

									break;

								case 5: // delete
									new ConfirmationPopup(TracksByAlbum.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

										@Override
										public void onClick() {
											task = new DeleteContentLoader(TracksByAlbum.this, audio, true, false).execute();
										}
									}).show();

									break;
							}
						}

					} else if (pager.getCurrentItem() == 1) { // similar
						// This local shadows the album field, so inside this branch every action
						// targets the chosen similar album, not the album this page shows.
						final Album album = similar.getAlbum(selectedIndex);

						if (album != null) {
							List<ListModel> audios;

							switch (position) {
								case 0: // play
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
									// Play uses the same queue call as playAll, applied to the
									// similar album's tracks.
									MediaManager.getInstance().addToQueue(audios, false, true);
									break;

								case 1: // add to queue
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
									MediaManager.getInstance().addToQueue(audios);
									break;

								case 2: // add to playlist
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
									addToPlaylist(audios);
									break;

								case 3: // create smart playlist
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);

									if (!audios.isEmpty())
										task = new CreateSmartPlaylistLoader(TracksByAlbum.this, audios.get(0).getId(), "UNIQUE_BY_ALBUM",
												15).execute();

									break;

								case 4: // download or delete from device
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);

									if (GenericDAO.getInstance().isModelDownloadable(album)) {
										if (!GenericDAO.getInstance().isModelDownloaded(album)) {
											if (!MyMusicCloud.getInstance().isOfflineMode()) {
												MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
											}
										} else {
											Audio audio;

											for (ListModel media : audios) {
												audio = (Audio) media;
												FileUtils.deleteFile(audio);
												audio.setEnqueueId(0);
												audio.setDownloaded(false);
												GenericDAO.getInstance().save(audio);
											}

											LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(
													new Intent("com.pelratro.mmc.downloadedOrDeleted"));
										}
									} else {
										new Alert(TracksByAlbum.this, Utils.getString(R.string.download_blocked_explanation)).show();
									}
									break;

								case 5: // delete
									new ConfirmationPopup(TracksByAlbum.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {

										@Override
										public void onClick() {
											// The cached similar-album list is cleared before one
											// of its albums is deleted.
											MyMusicCloud.getInstance().setSimilarAlbums(null);
											task = new DeleteContentLoader(TracksByAlbum.this, album, true, true).execute();
										}
									}).show();
									break;
							}
						}

					}
				}
			});

			tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			pager = (ViewPager) findViewById(R.id.pager);
			tabsAdapter = new TabsAdapter(getSupportFragmentManager());

			// The tab strip reads its page titles from the pager's adapter, so the adapter is set
			// before the strip is bound.
			pager.setAdapter(tabsAdapter);

			tabs.setViewPager(pager);
			tabs.setIndicatorColor(getResources().getColor(R.color.blue));

			// getDimension gives pixels as a float; the cast truncates it, and the whole-number
			// size goes into the cover URL.
			final int coverSize = (int) getResources().getDimension(R.dimen.album_cover_size_internal_pages);

			final User user;

			cover = (ImageLinearLayout) findViewById(R.id.albumCover);
			TextView artistTitle = (TextView) findViewById(R.id.artistTitle);

			// With no artist name the artist view keeps its layout text.
			if (album.getArtistName() != null) {
				artistTitle.setText(album.getArtistName());
			}

			TextView albumTitle = (TextView) findViewById(R.id.albumTitle);
			albumTitle.setText(album.getName());

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			user = MyMusicCloud.getInstance().getLoggedUser();
			// The cover URL combines the album id, the square size twice and the user id. A cache
			// token is appended only when the cover change count is non-zero: a count of 3 adds
			// "?cacheToken=3", a count of 0 adds nothing. The default cover shows while loading
			// and on error.
			MyMusicCloud.getImageLoader().load("https://media-cdn.example/mediaCovers/AlbumCover" +
					"/" + album.getId() + "/" + coverSize + "_" + coverSize + "_"
					+ user.getId() + ".png" + (album.getCoverChangeCount() == 0 ? "" : "?cacheToken=" + album.getCoverChangeCount())).error(R.drawable.album_cover)
					.placeholder(R.drawable.album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(cover);

		} else {
			finish();
		}
	}

	@Override
	public void playAll(View v) {
		// Queues every track of the page's album through the same call the similar tab uses for
		// play.
		List<ListModel> audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
		MediaManager.getInstance().addToQueue(audios, false, true);
	}

	public void more(View v) {
		// The list is rebuilt on every call, so the download item reflects whether the album is
		// downloadable and downloaded at the moment the menu opens.
		pageOptionItems = new ArrayList<ContextMenuItem>();
		pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
		// Offline, only add to queue is offered, which matches position 0 in the page listener.
		if (!MyMusicCloud.getInstance().isOfflineMode()) {
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
			if (GenericDAO.getInstance().isModelDownloadable(album)) {
				if (GenericDAO.getInstance().isModelDownloaded(album)) {
					pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
				} else {
					pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
				}
			} else {
				pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
			}
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
		}
		pageMenuAdapter = new ContextMenuAdapter(this, pageOptionItems);
		pageOptions.setAdapter(pageMenuAdapter);

		pageDialog.show();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Pages restored after the activity is recreated come back without getItem.
		if (fragment instanceof CollectionFragment) {
			collection = (CollectionFragment) fragment;
		} else if (fragment instanceof SimilarFragment) {
			similar = (SimilarFragment) fragment;
		}
	}

	public class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * The array order fixes the tab order: index 0 is the collection tab and index 1 the
		 * similar tab, matching getItem and the checks in the row listener.
		 */
		private final String[] titles = { getResources().getString(R.string.collection), getResources().getString(R.string.similar) };

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			// Two titles give two pages; a new tab needs a title here and a case in getItem.
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The created fragments are stored in fields so the row menu can reach them by tab;
			// restored ones are stored by onAttachFragment.
			Fragment fragmentItem = null;
			Bundle b;
			switch (position) {
				case 0:
					b = new Bundle();
					// Both pages receive the same flag set to false.
					b.putBoolean("com.pelratro.mmc.isArtist", false);
					collection = (CollectionFragment) CollectionFragment.instantiate(TracksByAlbum.this, CollectionFragment.class.getName(), b);
					fragmentItem = collection;
					break;
				case 1:
					b = new Bundle();
					b.putBoolean("com.pelratro.mmc.isArtist", false);
					similar = (SimilarFragment) SimilarFragment.instantiate(TracksByAlbum.this, SimilarFragment.class.getName(), b);
					fragmentItem = similar;
					break;
			}

			return fragmentItem;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

}
