/*
 * Searches the local library by name and shows matching tracks, albums and artists on three
 * swipeable tabs. A query submitted in the action bar SearchView goes to search, which runs three
 * GenericDAO name searches, keeps the lists in fields and hands each list to its tab fragment
 * inside a SectionAdapter. The fragments reach the activity only through the static instance. A
 * long-press in a tab fills the inherited context menu, records the row in selectedIndex and
 * raises one of three list flags. The options listener set in onCreate reads that shared state
 * when a menu row is tapped and runs the chosen action.
 */
package com.pelratro.mmc.view.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.filter.ArtistFilter;
import com.pelratro.mmc.persistence.filter.NameFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.SectionAdapter;
import com.pelratro.mmc.view.dialog.ConfirmationPopup;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the pager, the SearchView and the context-menu dispatch; the three nested fragments only
 * display lists and feed the selection state back through instance.
 */
public class MyMusicSearch extends BaseFragmentActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	
	// Current activity, shared with the tab fragments
	private static MyMusicSearch instance;
	
	/**
	 * Action view of the search menu item, assigned in onCreateOptionsMenu; used again on submit
	 * to hide the keyboard.
	 */
	private SearchView searchView;
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MenuAdapter adapter;
	
	/**
	 * Page fragments, assigned by MenuAdapter.getItem or by onAttachFragment; each stays null
	 * until its page exists, so every use checks for null.
	 */
	private MyMusicSearchTracks tracks;
	private MyMusicSearchAlbums albums;
	private MyMusicSearchArtists artists;
	
	/**
	 * Menu item whose action view is searchView; it is expanded as soon as the menu is built.
	 */
	private MenuItem search;
	
	/**
	 * Results of the last accepted query, null before the first one; a fragment whose view is
	 * created after the search builds its adapter from these in onCreateView.
	 */
	private List<ListModel> tracksResult;
	private List<ListModel> albumsResult;
	private List<ListModel> artistsResult;
	
	/**
	 * Which tab the last long-press came from; each long-press sets one to true and the other two
	 * to false, and before any long-press all are false, so a menu tap does nothing.
	 */
	private boolean trackListSelected;
	private boolean albumListSelected;
	private boolean artistListSelected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragments reach the activity only through this static field, so it is reset on every
		// creation and then points at the newest activity.
		instance = this;
		setContentView(R.layout.my_music_search);

		getSupportActionBar().setTitle(R.string.search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter creates the three pages in the order tracks, albums, artists, which search
		// relies on when it picks a tab by index.
		adapter = new MenuAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		// Converts 4 dp to pixels for the screen density, e.g. density 2.0 gives 4 × 2.0 = 8.0,
		// cast to 8 px; the cast truncates any fraction.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		
		// optionSelected is the row position in the menu built by the last long-press: 0 play, 1
		// add to queue, then online only 2 add to playlist, 3 smart playlist, 4 device download or
		// removal, 5 delete from account.
		options.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int optionSelected, long id) {
				// The dialog is closed first, so it goes away whichever option was tapped.
				dialog.dismiss();

				// The flags are tested in order tracks, albums, artists; only one is true after a
				// long-press.
				if(trackListSelected){
					// The item is read again from the tab's current adapter at the stored
					// position, not kept from the long-press.
					final Audio audio = (Audio)tracks.getAdapter().getItem(selectedIndex);
					switch (optionSelected) {
					case 0:
						// In offline mode a track plays only if it is downloaded; otherwise the
						// tap does nothing.
						if(MyMusicCloud.getInstance().isOfflineMode()){
							if(audio.isDownloaded()){
								MediaManager.getInstance().playTrack(audio);
							}
						}else{
							MediaManager.getInstance().playTrack(audio);
						}
						break;
					case 1:
						MediaManager.getInstance().addToQueue(audio);
						break;
					case 2:
						List<ListModel> audios = new ArrayList<ListModel>();
						audios.add(audio);
						addToPlaylist(audios);
						break;
					case 3:
						// The smart playlist is seeded with this track's id; the loader is kept in
						// the inherited task field.
						task = new CreateSmartPlaylistLoader(MyMusicSearch.this, audio.getId(), "NO_UNIQUE", 15).execute();
						break;
					case 4:
						List<ListModel> audioList = new ArrayList<ListModel>();
						
						if(MyMusicCloud.getInstance().isOfflineMode()){

						}else{

						}
						break;
					case 5:
						// Deletion waits for the confirmation popup; the loader only starts in
						// onClick, which reads the captured final audio.
						ConfirmationPopup confirmation = new ConfirmationPopup(MyMusicSearch.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
							
							@Override
							public void onClick() {
								task = new DeleteContentLoader(MyMusicSearch.this, audio, true, false).execute();
							}
						});
						confirmation.show();
						break;
					default:
						break;
				}
				
				}else if(albumListSelected){
					final Album album = (Album)albums.getAdapter().getItem(selectedIndex);
					switch (optionSelected) {
					case 0:
						// Play loads every track of the album and queues them through the
						// three-argument addToQueue, while option 1 uses the one-argument form on
						// the same list.
						List<ListModel> audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), false);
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
						 // This search passes true instead of false; the first track returned
						 // seeds the playlist, and an album with no tracks starts nothing.
						 audios = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(album), true);
						if(!audios.isEmpty()){
							task = new CreateSmartPlaylistLoader(MyMusicSearch.this, audios.get(0).getId(), "UNIQUE_BY_ALBUM", 15).execute();
						}
						break;
					case 4:
						List<ListModel> audioList = new ArrayList<ListModel>();
						if(MyMusicCloud.getInstance().isOfflineMode()){

						}else{

						}
						break;
					case 5:
						ConfirmationPopup confirmation = new ConfirmationPopup(MyMusicSearch.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
							
							@Override
							public void onClick() {
								// The album is captured as final so the confirmation callback can
								// delete it later.
								task = new DeleteContentLoader(MyMusicSearch.this, album, true, false).execute();
							}
						});
						confirmation.show();
						break;
					default:
						break;
					}
				}else if(artistListSelected){
					final Artist artist = (Artist)artists.getAdapter().getItem(selectedIndex);
					switch (optionSelected) {
					case 0:
						// The artist branch mirrors the album branch, filtering tracks with
						// ArtistFilter instead of AlbumFilter.
						List<ListModel> audios = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(artist), false);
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
						if(!audios.isEmpty()){
							// Smart playlist for an artist, seeded with the first track found;
							// nothing starts when the artist has no tracks.
							new CreateSmartPlaylistLoader(MyMusicSearch.this, audios.get(0).getId(), "UNIQUE_BY_ARTIST", 15).execute();
						}
						break;
					case 4:
						List<ListModel> audioList = new ArrayList<ListModel>();
						if(MyMusicCloud.getInstance().isOfflineMode()){

						}else{

						}
						break;
					case 5:
						ConfirmationPopup confirmation = new ConfirmationPopup(MyMusicSearch.this, getResources().getString(R.string.confirm_delete_message), new OnClickListener() {
							
							@Override
							public void onClick() {
								// The artist is deleted only after the popup is confirmed.
								task = new DeleteContentLoader(MyMusicSearch.this, artist, true, false).execute();
							}
						});
						confirmation.show();
						break;
					default:
						break;
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);
        // Kept in a field so the expand listener and searchView both refer to this same item.
        this.search = menu.findItem(R.id.search);
        
        // Get the SearchView
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.search);
        
        // Expanding right away opens the search field as the screen appears, with no tap on the
        // icon.
        MenuItemCompat.expandActionView(this.search);
        
        // Set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // getSystemService may return null, in which case the SearchView is left without
        // searchable info.
        if(searchManager != null){
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));    	
        }
        
        // Not iconified by default, so the view shows as a full text field rather than collapsing
        // to an icon.
        searchView.setIconifiedByDefault(false);
        
        // Set on query text to the SearchView
        searchView.setOnQueryTextListener(this);
        
        // Set on close listener to the SearchView
        searchView.setOnCloseListener(this);
        
		// The SearchView's own child views are looked up by the support library ids to recolor the
		// text and replace the close and magnifier icons.
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchAutoComplete.setTextColor(Color.WHITE);
        
        ImageView cancelSearch = (ImageView) searchView.findViewById(R.id.search_close_btn);
        cancelSearch.setImageResource(R.drawable.close_selected);
        
        ImageView image = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		image.setImageResource(R.drawable.search_music_icon);
        
        // Both callbacks return true, so the item is allowed to expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(this.search, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});
        
        // Unlimited users get no upgrade item; this assumes a logged-in user exists.
        boolean premium = MyMusicCloud.getInstance().getLoggedUser().isUnlimited();
        if(premium){
        	MenuItem itemMenu = menu.findItem(R.id.upgrade);
        	itemMenu.setVisible(false);
        }

		initChromecastMenu(menu);

        return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A tap on the search item is consumed with no further action; every other item goes to
        // the base class.
        switch (item.getItemId()) {
            case R.id.search:
            	break;
			default:
				return super.onOptionsItemSelected(item);
        }
        
        return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; no search runs until
		// the query is submitted.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The search runs before the keyboard is hidden; clearFocus keeps the field from taking
		// focus back and reopening it.
		search(query);
		InputMethodManager iManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(iManager != null){
			iManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);	
		}
		searchView.clearFocus();
		// Returning false lets the SearchView also run its own default submit handling.
		return false;
	}

	@Override
	public boolean onClose() {
		// Returning true tells the SearchView the close was handled, so it does not clear and
		// collapse the field itself.
		return true;
	}
	
	@Override
	public void notifyUI(boolean forceDBLoading){
		super.notifyUI(forceDBLoading);
		// notifyUI may be called from a background thread, so adapter refreshes are posted to the
		// UI thread. Each fragment is null until the pager has created it or it is restored.
		MyMusicSearch.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(tracks != null){
					tracks.notifyUI();
				}
				if(albums != null){
					albums.notifyUI();
				}
				if(artists != null){
					artists.notifyUI();
				}
			}
		});
	}
	
	/**
	 * Queries shorter than two characters only show an alert, e.g. "a" is rejected and "ab"
	 * searches. All three result lists are stored even when a fragment is still null. The pager
	 * moves to the first non-empty list in order tracks, albums, artists: with no tracks and three
	 * albums it shows page 1, and when every list is empty it stays where it was.
	 */
	private void search(String textToSearch){
		boolean tabSelected = false;
		if(textToSearch.length() < 2){
			Utils.showAlert(this, Utils.getString(R.string.must_inform_at_least_two_characters_message));
		}else{
			//search for tracks
			this.tracksResult = GenericDAO.getInstance().search(Audio.class, new NameFilter(textToSearch, true), true);
			
			if(this.tracks != null){
				// The boolean flags here must match those used in MyMusicSearchTracks.onCreateView
				// so a freshly created page looks the same.
				this.tracks.setAdapter(new SectionAdapter(MyMusicSearch.this, this.tracksResult, false, true, false, true, false));
				if(!this.tracksResult.isEmpty()){
					this.pager.setCurrentItem(0, true);
					tabSelected = true;
				}
			}
			
			//search for albums
			this.albumsResult = GenericDAO.getInstance().search(Album.class, new NameFilter(textToSearch, true), true);
			if(this.albums != null){
				this.albums.setAdapter(new SectionAdapter(MyMusicSearch.this, this.albumsResult, false, false, true, true, false));

				// tabSelected stops a later non-empty list from overriding an earlier one.
				if(!this.albumsResult.isEmpty() && !tabSelected){
					this.pager.setCurrentItem(1, true);
					tabSelected = true;
				}
			}
			
			//search for artists
			this.artistsResult = GenericDAO.getInstance().search(Artist.class, new NameFilter(textToSearch, true), true);
			if(this.artists != null){
				this.artists.setAdapter(new SectionAdapter(MyMusicSearch.this, this.artistsResult, false, false, false, true, true));

				if(!this.artistsResult.isEmpty() && !tabSelected){
					this.pager.setCurrentItem(2, true);
				}
			}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Pages restored after the activity is recreated come back without getItem.
		if (fragment instanceof MyMusicSearchTracks) {
			tracks = (MyMusicSearchTracks) fragment;
		} else if (fragment instanceof MyMusicSearchAlbums) {
			albums = (MyMusicSearchAlbums) fragment;
		} else if (fragment instanceof MyMusicSearchArtists) {
			artists = (MyMusicSearchArtists) fragment;
		}
	}

	/**
	 * Inner (non-static) class so it can read the activity's resources and write its fragment
	 * fields.
	 */
	public class MenuAdapter extends FragmentPagerAdapter {
		
        /**
         * Built at construction; the title order and length must match the positions in getItem
         * and the indexes used in search.
         */
        private final String[] titles = { getResources().getString(R.string.tracks), getResources().getString(R.string.albums), getResources().getString(R.string.artists) };
        
        public MenuAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
        	// Each created fragment is also stored in the activity's field, which is how search
        	// and notifyUI reach it (a restored one is stored by onAttachFragment). The null
        	// default is never reached, because getCount is 3.
        	Fragment fragment = null;
        	switch (position) {
			case 0:
				tracks = new MyMusicSearchTracks();
				fragment = tracks;
				break;
			case 1:
				albums = new MyMusicSearchAlbums();
				fragment = albums;
				break;
			case 2:
				artists = new MyMusicSearchArtists();
				fragment = artists;
				break;
			default:
				break;
			}
        	
        	return fragment;
        }
        
        // Pages are never destroyed, so the fragment references stay valid
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
	}
	
	public static class MyMusicSearchTracks extends Fragment{
		
		private ListView list;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated with no parent; the pager attaches the returned view itself.
			View v = inflater.inflate(R.layout.my_music_search_tracks, null);
			
			// list is only assigned here, so setAdapter, getAdapter and notifyUI must not be
			// called before this view exists.
			this.list = (ListView) v.findViewById(R.id.tracks);
			
			this.list.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Disabled rows ignore the tap.
					if(view.isEnabled()){
						final Audio audio = (Audio)parent.getAdapter().getItem(position);
						if(MyMusicCloud.getInstance().isOfflineMode()){
							if(audio.isDownloaded()){
								// The search screen is closed before playback starts; offline, a
								// track that is not downloaded neither closes the screen nor
								// plays.
								instance.finish();
								MediaManager.getInstance().playTrack(audio);
							}
						}else{
							instance.finish();
							MediaManager.getInstance().playTrack(audio);
						}
					}
				}
			});
			
			this.list.setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is stored on the activity because the options listener reads
					// the item later, when the menu row is tapped.
					instance.selectedIndex = position;
					
					final Audio audio = (Audio)parent.getAdapter().getItem(instance.selectedIndex);
					// Rows are added in the order the options listener expects: play and queue
					// always, the four others only online.
					instance.contextMenuItems = new ArrayList<ContextMenuItem>();
					instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
					instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
					
					if(!MyMusicCloud.getInstance().isOfflineMode()){
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
						// Row 4 either removes the track from the device or downloads it,
						// depending on the track's downloaded state.
						if(audio.isDownloaded()){
							instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
						}else{
							instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
						}
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));	
					}
					
					instance.menuAdapter = new ContextMenuAdapter(instance, instance.contextMenuItems);
					instance.options.setAdapter(instance.menuAdapter);
					
					instance.dialog.show();

					// The flags tell the shared options listener which tab's adapter selectedIndex
					// refers to.
					instance.trackListSelected = true;
					instance.albumListSelected = false;
					instance.artistListSelected = false;
					return true;
				}
			});
			
			// Restores results when the page is created after a search already ran, e.g. when the
			// user swipes to it.
			if(instance.tracksResult != null){
				this.setAdapter(new SectionAdapter(instance, instance.tracksResult, false, true, false, true, false));
			}
			
			return v;
		}
		
		public void setAdapter(final BaseAdapter adapter){
			this.list.setAdapter(adapter);
		}
		
		public ListAdapter getAdapter(){
			return this.list.getAdapter();
		}
		
		/**
		 * Nothing happens until an adapter is set; the cast assumes a BaseAdapter, which is what
		 * setAdapter installs.
		 */
		public void notifyUI(){
			if(this.list.getAdapter() != null){
	    		((BaseAdapter)this.list.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	public static class MyMusicSearchAlbums extends Fragment{
		
		private ListView list;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.my_music_search_albums, null);

			this.list = (ListView) v.findViewById(R.id.albums);
			
			this.list.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list item is replaced by the album returned from the DAO by getById
					// before it is used.
					final Album tmpAlbum = (Album)parent.getAdapter().getItem(position);
					final Album album = (Album) GenericDAO.getInstance().getById(tmpAlbum, false);
					
					// The album is handed over through MyMusicCloud's current album before
					// TracksByAlbum is started.
					MyMusicCloud.getInstance().setCurrentAlbum(album);
					startActivity(new Intent(instance, TracksByAlbum.class));
				}
			});
			
			this.list.setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					instance.selectedIndex = position;
					
					// Unlike tracks, album rows get no enabled check before building the menu.
					final Album album = (Album)parent.getAdapter().getItem(instance.selectedIndex);
					instance.contextMenuItems = new ArrayList<ContextMenuItem>();
					instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
					instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
					
					if(!MyMusicCloud.getInstance().isOfflineMode()){
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
						// Downloaded state comes from the DAO for the whole album rather than from
						// a field on the item.
						if(GenericDAO.getInstance().isModelDownloaded(album)){
							instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
						}else{
							instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
						}
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));	
					}
					
					instance.menuAdapter = new ContextMenuAdapter(instance, instance.contextMenuItems);
					instance.options.setAdapter(instance.menuAdapter);
					
					instance.dialog.show();

					// Marks the albums tab as the source of selectedIndex.
					instance.trackListSelected = false;
					instance.albumListSelected = true;
					instance.artistListSelected = false;
					return true;
				}
			});
			
			// Restores album results stored by an earlier search.
			if(instance.albumsResult != null){
				this.setAdapter(new SectionAdapter(instance, instance.albumsResult, false, false, true, true, false));
			}
			
			return v;
		}
		
		public void setAdapter(final BaseAdapter adapter){
			this.list.setAdapter(adapter);
		}
		
		public ListAdapter getAdapter(){
			return this.list.getAdapter();
		}
		
		/**
		 * Refreshes the album rows in place without rebuilding the adapter.
		 */
		public void notifyUI(){
			if(this.list.getAdapter() != null){
	    		((BaseAdapter)this.list.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	public static class MyMusicSearchArtists extends Fragment{
		
		private ListView list;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.my_music_search_artists, null);

			this.list = (ListView) v.findViewById(R.id.artists);
			
			this.list.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list item is replaced by the artist returned from the DAO by getById
					// before it is used.
					final Artist tmpArtist = (Artist)parent.getAdapter().getItem(position);
					final Artist artist = (Artist)GenericDAO.getInstance().getById(tmpArtist, false);

					// The artist is handed over through MyMusicCloud's current artist before
					// AlbumsByArtist is started.
					MyMusicCloud.getInstance().setCurrentArtist(artist);
					startActivity(new Intent(instance, AlbumsByArtist.class));
				}
			});
			
			this.list.setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					instance.selectedIndex = position;
					
					final Artist artist = (Artist)parent.getAdapter().getItem(instance.selectedIndex);
					instance.contextMenuItems = new ArrayList<ContextMenuItem>();
					instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_play_selector, getResources().getString(R.string.play)));
					instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector, getResources().getString(R.string.add_queue)));
					
					if(!MyMusicCloud.getInstance().isOfflineMode()){
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, getResources().getString(R.string.add_to_playlist)));
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, getResources().getString(R.string.create_smart_playlist)));
						// Downloaded state for the whole artist is asked of the DAO.
						if(GenericDAO.getInstance().isModelDownloaded(artist)){
							instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_remove_selector, getResources().getString(R.string.delete_from_device)));
						}else{
							instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, getResources().getString(R.string.download_to_device)));
						}
						instance.contextMenuItems.add(new ContextMenuItem(R.drawable.context_menu_delete_selector, getResources().getString(R.string.delete_from_account)));	
					}
					
					instance.menuAdapter = new ContextMenuAdapter(instance, instance.contextMenuItems);
					instance.options.setAdapter(instance.menuAdapter);
					
					instance.dialog.show();
					
					// Marks the artists tab as the source of selectedIndex.
					instance.trackListSelected = false;
					instance.albumListSelected = false;
					instance.artistListSelected = true;
					return true;
				}
			});
			
			// Restores artist results stored by an earlier search, using the same flags as search.
			if(instance.artistsResult != null){
				this.setAdapter(new SectionAdapter(instance, instance.artistsResult, false, false, false, true, true));
			}
			
			return v;
		}
		
		public void setAdapter(final BaseAdapter adapter){
			this.list.setAdapter(adapter);
		}
		
		public ListAdapter getAdapter(){
			return this.list.getAdapter();
		}
		
		/**
		 * Refreshes the artist rows when called through the activity's notifyUI.
		 */
		public void notifyUI(){
			if(this.list.getAdapter() != null){
	    		((BaseAdapter)this.list.getAdapter()).notifyDataSetChanged();
			}
		}
	}
}
