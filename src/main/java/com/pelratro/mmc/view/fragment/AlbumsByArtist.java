/*
 * Shows one artist's page: the artist comes from the app-wide current artist, and the activity
 * closes at once when there is none. A four-tab pager holds the artist's collection, biography,
 * concerts and similar artists, and a header shows the artist name and cover image. Two item menus
 * act on media found through GenericDAO searches. The page menu, built by more(), acts on the
 * whole artist. The context menu acts on the item at selectedIndex in the collection page or the
 * similar page. Both menus hand the matching audios to the queue, a playlist, a smart-playlist
 * loader, the download manager or a delete loader.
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
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.filter.ArtistFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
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

public class AlbumsByArtist extends BaseFragmentActivity {
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private TabsAdapter tabsAdapter;
	private ImageLinearLayout cover;
	/**
	 * Set by TabsAdapter.getItem or by onAttachFragment; the context menu reads these to find the
	 * item at selectedIndex.
	 */
	private CollectionFragment collection;
	private SimilarFragment similar;
	/**
	 * Read once in onCreate; all page-menu actions, playAll and more() work on this artist.
	 */
	private Artist artist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.artist = MyMusicCloud.getInstance().getCurrentArtist();
		// With no current artist there is nothing to show, so the else branch finishes the
		// activity without inflating a layout.
		if (this.artist != null) {
			setContentView(R.layout.albums_by_artist);
			
			//-----------------------------------------------------------------------
			//BEGIN - Page Options
			//-----------------------------------------------------------------------
			pageOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions follow the order of the items added in more(): 0 queue, 1
					// playlist, 2 smart playlist, 3 download or delete from device, 4 delete from
					// account. Offline, more() adds only item 0.
					pageDialog.dismiss();
					List<ListModel> audios;
					switch (position) {
						case 0:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), false);
							MediaManager.getInstance().addToQueue(audios);
							break;
						case 1:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), false);
							addToPlaylist(audios);
							break;
						case 2:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), true);
							// The smart playlist is seeded with the first audio's id, so an empty
							// search result starts no loader and get(0) is never reached.
							if (!audios.isEmpty())
								task = new CreateSmartPlaylistLoader(AlbumsByArtist.this, audios.get(0).getId(), "UNIQUE_BY_ARTIST", 15).execute();
							break;
						case 3:
							audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), true);
							// One entry toggles the device copy. If the artist can be downloaded
							// and is not yet downloaded, its audios are queued for download,
							// except in offline mode. If it is already downloaded, each file is
							// deleted and its record reset. If it cannot be downloaded, an
							// explanation is shown instead.
							if (GenericDAO.getInstance().isModelDownloadable(artist)) {
								if(!GenericDAO.getInstance().isModelDownloaded(artist)) {
									if(!MyMusicCloud.getInstance().isOfflineMode())
										MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
								} else {
									for (ListModel m : audios) {
										Audio a = (Audio) m;
										FileUtils.deleteFile(a);
										// Clearing the enqueue id and the downloaded flag, then
										// saving, puts each audio back in its not-downloaded state
										// in the stored record.
										a.setEnqueueId(0);
										a.setDownloaded(false);
										GenericDAO.getInstance().save(a);
									}
									// Sent once after the whole loop so that listeners refresh a
									// single time for the batch.
									LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
								}
							} else {
								Alert alert = new Alert(AlbumsByArtist.this, Utils.getString(R.string.download_blocked_explanation));
								alert.show();
							}
							break;
						case 4:
							// Deleting from the account runs only after the user confirms; the
							// loader is kept in task.
							ConfirmationPopup popUp = new ConfirmationPopup(AlbumsByArtist.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
								@Override
								public void onClick() {
									task = new DeleteContentLoader(AlbumsByArtist.this, artist, true, false).execute();
								}
							});
							popUp.show();
							break;
					}
				}
			});
			//-----------------------------------------------------------------------
			//END - Page Options
			//-----------------------------------------------------------------------
			
			//-----------------------------------------------------------------------
			//BEGIN - Artists Container Menu
			//-----------------------------------------------------------------------
			options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					// Only page 0 (collection) and page 3 (similar) have context actions; on the
					// biography and concerts pages a click only dismisses the dialog.
					if (pager.getCurrentItem() == 0) {
						// collection is only set once page 0 exists, made by TabsAdapter.getItem or
						// restored by the fragment manager (onAttachFragment).
						final Album album = collection.getAlbum(selectedIndex);
	
						// A null album from the collection page skips every action.
						if(album != null) {
							List<ListModel> audios;
							// This menu has a play entry at position 0, so its positions sit one
							// above the page menu's for the same actions: 1 queue, 2 playlist, 3
							// smart playlist, 4 device toggle, 5 delete.
							switch (position) {
								case 0:
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
									// Play uses the three-argument addToQueue, the same call
									// playAll makes, while position 1 uses the one-argument form.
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
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);
									if (!audios.isEmpty())
										task = new CreateSmartPlaylistLoader(AlbumsByArtist.this, audios.get(0).getId(), "UNIQUE_BY_ALBUM", 15).execute();
									break;
								case 4:
									audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);
									if (GenericDAO.getInstance().isModelDownloadable(album)) {
										if(!GenericDAO.getInstance().isModelDownloaded(album)) {
											if(!MyMusicCloud.getInstance().isOfflineMode())
												MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
										} else {
											for (ListModel m : audios) {
												Audio a = (Audio) m;
												FileUtils.deleteFile(a);
												a.setEnqueueId(0);
												a.setDownloaded(false);
												GenericDAO.getInstance().save(a);
											}
											LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
										}
									} else {
										Alert alert = new Alert(AlbumsByArtist.this, Utils.getString(R.string.download_blocked_explanation));
										alert.show();
									}
									break;
								case 5:
									ConfirmationPopup popUp = new ConfirmationPopup(AlbumsByArtist.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
										@Override
										public void onClick() {
											task = new DeleteContentLoader(AlbumsByArtist.this, album, true, false).execute();
										}
									});
									popUp.show();
									break;
							}
						}
					} else if (pager.getCurrentItem() == 3) {
						// This local artist is the similar artist picked in the list and shadows
						// the field, so every action in this branch works on it, not on the page's
						// artist.
						final Artist artist = similar.getArtist(selectedIndex);
						if(artist != null) {
							List<ListModel> audios;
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
									if (!audios.isEmpty())
										task = new CreateSmartPlaylistLoader(AlbumsByArtist.this, audios.get(0).getId(), "UNIQUE_BY_ARTIST", 15).execute();
									break;
								case 4:
									audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), true);
									if (GenericDAO.getInstance().isModelDownloadable(artist)) {
										if(!GenericDAO.getInstance().isModelDownloaded(artist)) {
											if(!MyMusicCloud.getInstance().isOfflineMode())
												MediaDownloadManager.getInstance().addMediasToDownloadQueue(audios);
										} else {
											for (ListModel m : audios) {
												Audio a = (Audio) m;
												FileUtils.deleteFile(a);
												a.setEnqueueId(0);
												a.setDownloaded(false);
												GenericDAO.getInstance().save(a);
											}
											LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
										}
									} else {
										Alert alert = new Alert(AlbumsByArtist.this, Utils.getString(R.string.download_blocked_explanation));
										alert.show();
									}
									break;
								case 5:
									ConfirmationPopup popUp = new ConfirmationPopup(AlbumsByArtist.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
										@Override
										public void onClick() {
											// The cached similar-artist list is cleared before the
											// delete loader starts. This loader gets true as its
											// last argument, where the other deletes pass false.
											MyMusicCloud.getInstance().setSimilarArtists(null);
											task = new DeleteContentLoader(AlbumsByArtist.this, artist, true, true).execute();
										}
									});
									popUp.show();
									break;
							}
						}
					}
				}
			});
			//-----------------------------------------------------------------------
			//END - Artists Container Menu
			//-----------------------------------------------------------------------
			
			this.tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			this.pager = (ViewPager) findViewById(R.id.pager);
			this.tabsAdapter = new TabsAdapter(getSupportFragmentManager());
			// The adapter must be set before setViewPager, because PagerSlidingTabStrip reads the
			// pager's adapter to build its tabs.
			this.pager.setAdapter(this.tabsAdapter);
			this.tabs.setViewPager(this.pager);
			this.tabs.setIndicatorColor(getResources().getColor(R.color.blue));
	
			// The dimension is truncated to whole pixels; the same value is used as both width and
			// height in the cover path.
			final int size = (int) getResources().getDimension(R.dimen.album_cover_size_internal_pages);
			this.cover = (ImageLinearLayout) findViewById(R.id.artistCover);
			TextView title = (TextView) findViewById(R.id.artistTitle);
			title.setText(this.artist.getName());
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			User loggedUser = MyMusicCloud.getInstance().getLoggedUser();
			// The cover path is the artist id, then size_size_userId.png. For size 300 and a cover
			// change count of 2 it ends in /300_300_<userId>.png?cacheToken=2. A count of 0 adds
			// no query. The placeholder and error drawable are the same default cover, and
			// NO_CACHE makes Picasso skip its disk cache lookup.
			MyMusicCloud.getImageLoader()
						.load("https://cdn.app.example/mediaCovers/ArtistCover".concat("/")
						 							   .concat(this.artist.getId()).concat("/")
						 							   .concat(String.valueOf(size)).concat("_")
						 							   .concat(String.valueOf(size)).concat("_")
						 							   .concat(loggedUser.getId()).concat(".png")
						 							   .concat(this.artist.getCoverChangeCount() != 0 ? "?cacheToken=".concat(String.valueOf(this.artist.getCoverChangeCount())) : ""))
						 .error(R.drawable.album_cover)
						 .placeholder(R.drawable.album_cover)
						 .networkPolicy(NetworkPolicy.NO_CACHE)
						 .into(this.cover);
			
		} else {
			finish();
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// When the activity is recreated, the fragment manager re-attaches saved pages and getItem
		// is not called for them, so the fields are refilled here.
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
		 * Tab order is fixed: the indexes here must match the cases in getItem and the page
		 * numbers (0 and 3) checked by the context menu.
		 */
		private final String titles[] = {
				getResources().getString(R.string.collection), 
				getResources().getString(R.string.biography), 
				getResources().getString(R.string.concerts),
				getResources().getString(R.string.similar)
			};

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return this.titles[position];
		}

		@Override
		public int getCount() {
			// Four titles, so the pager asks getItem only for positions 0 to 3; any other position
			// would return null.
			return this.titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment for the position exists yet in
			// the fragment manager.
			BaseFragment fragment = null;
			switch (position) {
				case 0:
					Bundle b = new Bundle();
					// The same isArtist flag goes to both the collection and the similar page.
					b.putBoolean("com.pelratro.mmc.isArtist", true);
					// The collection and similar fields are filled when the pager asks for these
					// pages, or when they are restored (onAttachFragment). The menus read them
					// through these fields.
					collection = (CollectionFragment) Fragment.instantiate(AlbumsByArtist.this, CollectionFragment.class.getName(), b);
					fragment = collection;
					break;
				case 1:
					fragment = new BiographyFrament();
					break;
				case 2:
					fragment = new ConcertsFragment();
					break;
				case 3:
					b = new Bundle();
					b.putBoolean("com.pelratro.mmc.isArtist", true);
					// Page 3 is made through Fragment.instantiate with a bundle, like page 0,
					// while pages 1 and 2 are plain constructors with no arguments.
					similar = (SimilarFragment) Fragment.instantiate(AlbumsByArtist.this, SimilarFragment.class.getName(), b);
					fragment = similar;
					break;
			}
			return fragment;
		}

		/**
		 * Without a call to super, pages that leave the view are not detached, so each one created
		 * stays attached with its view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// fragments are kept instead of being destroyed
		}
	}
	
	@Override
	public void playAll(View v){
		// Searches all of the current artist's audios and queues them with the same call as the
		// context menu's play entry.
		List<ListModel> audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(this.artist), false);
		MediaManager.getInstance().addToQueue(audios, false, true);
	}
	
	/**
	 * Rebuilt on every call, so the entries match the current offline mode and download state.
	 */
	public void more(View view){
		this.pageOptionItems = new ArrayList<ContextMenuItem>();
		this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
		// In offline mode the list ends after the queue entry, so no other page-menu position can
		// be clicked.
		if(!MyMusicCloud.getInstance().isOfflineMode())  {
			this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
			this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
			// Exactly one device entry is added in this slot (remove, download or blocked), so the
			// delete-from-account entry is always at position 4.
			if (GenericDAO.getInstance().isModelDownloadable(this.artist)) {
				boolean isDownloaded = GenericDAO.getInstance().isModelDownloaded(this.artist);
				if(isDownloaded)
					this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
				else
					this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
			} else {
				this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_blocked_selector, getResources().getString(R.string.download_is_blocked)));
			}
			this.pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));
		}
		// A new adapter is set each time so the dialog shows the list just built.
		this.pageMenuAdapter = new ContextMenuAdapter(this, this.pageOptionItems);
		this.pageOptions.setAdapter(this.pageMenuAdapter);
		this.pageDialog.show();
	}
}
