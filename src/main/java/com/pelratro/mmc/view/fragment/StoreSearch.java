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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.StoreLoader;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.StoreAdapter;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.listener.CompletionListener;

import java.util.List;

/**
 * StoreSearch class
 * This class implementes the View used to show the result of a search done by
 * a user to store catalog.
 */
public class StoreSearch extends BaseFragmentActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	
	private SearchView searchView;
	private MenuItem search;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	// The text of the last submitted search, reused when loading more results
	private String textToSearch;
	// The current page of the search query
	private int pageTracks = 1,
				pageAlbums = 1,
				pageArtists = 1;
	private MenuAdapter adapter;
	private StoreSearchTracks tracks;
	private StoreSearchAlbums albums;
	private StoreSearchArtists artists;
	private List<StoreElement> tracksResult;
	private List<StoreElement> albumsResult;
	private List<StoreElement> artistsResult;
	/**
	 * Set by search() before any loader starts. The artists page reads it when its view is created
	 * to decide whether to start its own request.
	 */
	private SearchType type;
	/**
	 * Reset on each search. The first result list that comes back non-empty switches the pager to
	 * its tab, and later ones leave the choice alone. The tracks callback does not check this
	 * flag, so a non-empty tracks result always moves to tab 0.
	 */
	private boolean tabSelected;
	/**
	 * Set in onCreate and read by the static page fragments below, so those fragments work only
	 * after an activity instance has been created.
	 */
	private static StoreSearch instance;
	
	// This enumeration indicates which type of music the user wants to
	// search, so we can know in which tab he is
	enum SearchType {
		ARTIST,
		ALBUM,
		TRACK,
		ALL
	}
	
	/**
     * StoreSearchTracks class
     * This class implementes the View used to show the result of a search done by
     * a user to store catalog for tracks.
     */
	public static class StoreSearchTracks extends BaseFragment {
		
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.my_music_search_tracks, null);
			list = (ListView) view.findViewById(R.id.tracks);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Gets the selected element
					if (instance.tracksResult == null ||
				        instance.tracksResult.isEmpty()) {
						return;
					}
					// The row position is used directly as an index into tracksResult, so the list
					// shown by the adapter must be that same list in the same order.
					StoreElement element = instance.tracksResult.get(position);
					if (element.isLoadMoreRow()) {
						// The last element was reached so we must load more 
						instance.pageTracks = element.getPage();
						instance.search(instance.textToSearch, SearchType.TRACK);
					}
					else {
						// Play a preview of the track
						playPreview(element, view);
					}
				} });
			// If a search already finished before this view was (re)created, the stored results
			// are attached again without a new request. The boolean flags must match the ones used
			// for tracks in search().
			if (instance.tracksResult != null) {
				instance.tracks.setAdapter(new StoreAdapter(instance,
						   								    instance.tracksResult,
						   								    false,
						   								    false,
						   								    true,
						   								    false,
						   								    true));
			}
			return view;
		}
		
		public void setAdapter(BaseAdapter adapter) {
			list.setAdapter(adapter);
		}
		
		public ListView getListView() {
			return list;
		}

		/**
		 * Before the first result arrives the list has no adapter, so there is nothing to refresh.
		 */
		public void notifyUI() {
			if (list.getAdapter() == null) {
				return;
			}
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void notifyUI(boolean needMessage) {}
	}
	
	/**
     * StoreSearchArtists class
     * This class implementes the View used to show the result of a search done by
     * a user to store catalog for artists.
     */
	public static class StoreSearchArtists extends BaseFragment {
		
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.my_music_search_artists, null);
			list = (ListView) view.findViewById(R.id.artists);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (instance.artistsResult == null ||
						instance.artistsResult.isEmpty()) {
						return;
					}
					// Gets the selected element
					StoreElement element = instance.artistsResult.get(position);
					// Checks if the last element was reached so we must load more
					if (element.isLoadMoreRow()) {
						instance.pageArtists = element.getPage();
						instance.search(instance.textToSearch, SearchType.ARTIST);
					}
					else {
						// Send info to StoreAlbumsByArtist Activity to be able to obtain the albums from the artist selected
						Intent intent = new Intent(instance, StoreAlbumsByArtist.class);
						intent.putExtra("com.pelratro.mmc.id", element.getId());
						intent.putExtra("com.pelratro.mmc.artist", element.getTitle());
						startActivity(intent);
					}
				} });
			// When a search starts, this page may not exist yet, and search() skips any page whose
			// fragment is still null. The pager creates pages lazily (by default only the current
			// page and its neighbours), so the third tab often starts its own request here, using
			// the stored text and page.
			if (instance.artistsResult != null) {
				instance.artists.setAdapter(new StoreAdapter(instance,
						   							         instance.artistsResult,
						   							         false,
						   							         false,
						   							         false,
						   							         true,
						   							         true));
			}
			else if (instance.type == SearchType.ARTIST ||
					 instance.type == SearchType.ALL) {
				final StoreRequest artistsRequest = new StoreRequest("artistPaging", "https://www.catalog.example/TMusic/rest/catalog/searchUserCatalog", instance.pageArtists, instance.textToSearch);
				// instance.artists is assigned in MenuAdapter.getItem, or in onAttachFragment for a
				// restored page, before onCreateView, so it normally refers to this page.
				if (instance.artists != null) {
					task = new StoreLoader(list, instance, false, false, false, true, artistsRequest, new CompletionListener() {
						@Override
						public void completed() {
							instance.artistsResult = artistsRequest.getElements();
							if (instance.artists != null &&
								instance.artistsResult != null) {
								instance.artists.setAdapter(new StoreAdapter(instance,
									   										 instance.artistsResult,
									   										 false,
									   										 false,
									   										 false,
									   										 true,
									   										 true));
								// Jump to the artists tab only if no earlier result list already
								// chose a tab.
								if (!instance.artistsResult.isEmpty() && !instance.tabSelected) {
									instance.pager.setCurrentItem(2, true);
									instance.tabSelected = true;
								}
							}
						} }).execute();
				}
			}
			return view;
		}
		
		public void setAdapter(BaseAdapter adapter) {
			list.setAdapter(adapter);
		}
		
		public ListView getListView() {
			return list;
		}

		public void notifyUI() {
			if (list.getAdapter() == null) {
				return;
			}
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void notifyUI(boolean needMessage) {}
	}
	
	/**
     * StoreSearchAlbums class
     * This class implementes the View used to show the result of a search done by
     * a user to store catalog for albums.
     */
	public static class StoreSearchAlbums extends BaseFragment {
		
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.my_music_search_albums, null);
			list = (ListView) view.findViewById(R.id.albums);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (instance.albumsResult == null ||
							instance.albumsResult.isEmpty()) {
						return;
					}
					// Gets the selected element
					StoreElement element = instance.albumsResult.get(position);
					// Checks if the last element was reached so we must load more
					if (element.isLoadMoreRow()) {
						instance.pageAlbums = element.getPage();
						instance.search(instance.textToSearch, SearchType.ALBUM);
					}
					else if (view.isEnabled()) {
						Intent intent = new Intent(instance, StoreAlbum.class);
						intent.putExtra("com.pelratro.mmc.id", element.getId());
						intent.putExtra("com.pelratro.mmc.album", element.getTitle());
						intent.putExtra("com.pelratro.mmc.artist", element.getSubtitle());
						intent.putExtra("com.pelratro.mmc.amount", element.getAmount());
						intent.putExtra("com.pelratro.mmc.price", element.getPrice());
						intent.putExtra("com.pelratro.mmc.currency", element.getCurrency());
						intent.putExtra("com.pelratro.mmc.alphaCurrency", element.getAlphaCurrency());
						startActivity(intent);
					}
				} });
			if (instance.albumsResult != null) {
				instance.albums.setAdapter(new StoreAdapter(instance,
											  	            instance.albumsResult,
											  	            false,
											  	            true,
											  	            false,
											  	            false,
											  	            true));
			}
			return view;
		}
		
		public void setAdapter(BaseAdapter adapter) {
			list.setAdapter(adapter);
		}
		
		public ListView getListView() {
			return list;
		}

		public void notifyUI() {
			if (list.getAdapter() == null) {
				return;
			}
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void notifyUI(boolean needMessage) {}
	}
	
	/**
     * MenuAdapter class
     * This class implementes the adapter used to manage the tabs shown in the
     * search view.
     */
	public class MenuAdapter extends FragmentPagerAdapter {
		 // Titles of the tabs
		 final private String titles[] = {StoreSearch.this.getResources().getString(R.string.tracks),
				 						  StoreSearch.this.getResources().getString(R.string.albums),
				 						  StoreSearch.this.getResources().getString(R.string.artists)};
		 
		 public MenuAdapter(FragmentManager fm) {
			 super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
		
		/**
		 * Left empty so pages are never detached when they scroll out of range. The tracks, albums
		 * and artists fields therefore keep pointing at live fragments.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// Tracks is first tab, albums second, etc
			switch (position) {
				case 0:
					// Each created page is stored in the outer field so search() and notifyUI can
					// reach it. Each field stays null until the pager asks for that position, or
					// the fragment manager restores it (onAttachFragment).
					f = StoreSearch.this.tracks = new StoreSearchTracks();
					break;
				case 1:
					f = StoreSearch.this.albums = new StoreSearchAlbums();
					break;
				case 2:
					f = StoreSearch.this.artists = new StoreSearchArtists();
					break;
			}
			return f;
		}
	 }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the pager adapter is set, because the page fragments dereference
		// instance as soon as their views are created.
		instance = this;
		setContentView(R.layout.store_search);
		// Set the title on the action bar
		getSupportActionBar().setTitle(R.string.search);
		// Set the up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Get the tabs
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// Get the pager
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MenuAdapter(getSupportFragmentManager());
		// Set the adapter in the pager
		pager.setAdapter(adapter);
		// Set the margin between tabs
		final int pageMargin = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		// Set the pager with the tabs
		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Pages restored after the activity is recreated come back without getItem.
		if (fragment instanceof StoreSearchTracks) {
			tracks = (StoreSearchTracks) fragment;
		} else if (fragment instanceof StoreSearchAlbums) {
			albums = (StoreSearchAlbums) fragment;
		} else if (fragment instanceof StoreSearchArtists) {
			artists = (StoreSearchArtists) fragment;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		search = menu.findItem(R.id.search);
		searchView = (SearchView) MenuItemCompat.getActionView(search);
		// Expand search when starting the activity
		MenuItemCompat.expandActionView(search);
		// Assumes current activity is the searchable activity
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// getSearchableInfo is only configured when the search service is available. Otherwise the
		// view works without it.
		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchText.setTextColor(Color.WHITE);
		ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
		closeButton.setImageResource(R.drawable.close_selected);
		ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		searchButton.setImageResource(R.drawable.search_music_icon);
		MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			} });
		// Users whose account is unlimited do not get the upgrade entry.
		boolean unlimited = MyMusicCloud.getInstance().getLoggedUser().isUnlimited();
		if (unlimited) {
			MenuItem item = menu.findItem(R.id.upgrade);
			item.setVisible(false);
		}
		initChromecastMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.search:
		    	// Consumed here because the action view already handles searching.
		    	return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Nothing is searched while typing. Requests start only on submit.
		return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Kept so load-more rows can repeat the query without the search view.
		textToSearch = query;
		// A new query starts again from the first page of each tab.
		pageTracks = pageAlbums = pageArtists = 1;
		search(query, SearchType.ALL);
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
		searchView.clearFocus();
		// Returning false also lets SearchView perform its default submit handling after the
		// search has started.
		return false;
	}
	
	@Override
	public boolean onClose() {
		// Returning true replaces SearchView's default close behaviour (clearing and collapsing).
		return true;
	}
	
	@Override
	public void notifyUI(boolean needMessage) {
		super.notifyUI(needMessage);
		// Adapter changes must be announced on the UI thread, and this method may be reached from
		// another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (tracks != null) {
					tracks.notifyUI();
				}
				if (albums != null) {
					albums.notifyUI();
				}
				if (artists != null) {
					artists.notifyUI();
				} } });
	}
	
	/**
	 * This method goes to the server in order to search a track/album/artist
	 * using the search text criteria, then once the search was done sets the
	 * result in the appropriate tab, showing also the tab with data, the 
	 * priority of the tabs are tracks, albums and artists
	 * @param text - The text to search
	 * @param type - The type of search (all, track, album, etc)
	 */
	private void search(String text, final SearchType type) {
		// For example, "a" shows the alert and returns before playback is stopped or any state
		// changes. Load-more also passes through this check.
		if (text.length() < 2) { // Must enter at least 2 characters
			Utils.showAlert(this, Utils.getString(R.string.must_inform_at_least_two_characters_message));
			return;
		}
		if (SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.PREVIEW) {
			// A preview from store is being played so must stop it before searching
			SongPlayer.getInstance().stop();
		}
		// Set the type before starting a task, so when loading can
		// differentiate between search from tab and load more inside a tab
		this.type = type;
		// Cleared so that the new set of results can pick the tab again.
		tabSelected = false;
		// Search tracks
		if ((type.equals(SearchType.TRACK)) ||
			(type.equals(SearchType.ALL))) {
			final StoreRequest tracksRequest = new StoreRequest("mediaPaging", "https://www.catalog.example/TMusic/rest/catalog/searchUserCatalog", pageTracks, text);
			// If the page fragment has not been created yet, no request is sent for that type.
			if (tracks != null) {
				// The task field is overwritten by each loader that starts. After an ALL search it
				// holds the last one started.
				task = new StoreLoader(tracks.getListView(),
									   this,
									   true,
									   false,
									   true,
									   false,
									   tracksRequest, new CompletionListener() {
					@Override
					public void completed() {
						tracksResult = tracksRequest.getElements();
						if (tracks != null &&
							tracksResult != null) {
							tracks.setAdapter(new StoreAdapter(StoreSearch.this,
																			   tracksResult,
																			   false,
																			   false,
																			   true,
																			   false,
																			   true));
							if (!tracksResult.isEmpty()) {
								pager.setCurrentItem(0, true);
								tabSelected = true;
							}
						}
					} }).execute();
			}
		}
		// Search albums
		if ((type.equals(SearchType.ALBUM)) ||
			(type.equals(SearchType.ALL))) {
			final StoreRequest albumsRequest = new StoreRequest("albumPaging", "https://www.catalog.example/TMusic/rest/catalog/searchUserCatalog", pageAlbums, text);
			if (albums != null) {
				task = new StoreLoader(albums.getListView(),
									   this,
									   false,
									   true,
									   true,
									   false,
								       albumsRequest, new CompletionListener() {
					@Override
					public void completed() {
						albumsResult = albumsRequest.getElements();
						if (albums != null &&
							albumsResult != null) {
							albums.setAdapter(new StoreAdapter(StoreSearch.this,
									  										albumsResult,
																			false,
																			true,
																			false,
																			false,
																			true));
							if (!albumsResult.isEmpty() && !tabSelected) {
								pager.setCurrentItem(1, true);
								tabSelected = true;
							}
						}
					} }).execute();
			}
		}
		// Search artists
		if ((type.equals(SearchType.ARTIST)) ||
			(type.equals(SearchType.ALL))) {
			final StoreRequest artistsRequest = new StoreRequest("artistPaging", "https://www.catalog.example/TMusic/rest/catalog/searchUserCatalog", pageArtists, text);
			if (artists != null) {
				task = new StoreLoader(artists.getListView(),
									   this,
									   false,
									   false,
									   false,
									   true,
									   artistsRequest,
									   new CompletionListener() {
					@Override
					public void completed() {
						artistsResult = artistsRequest.getElements();
						if (artists != null &&
							artistsResult != null) {
							artists.setAdapter(new StoreAdapter(StoreSearch.this,
																			   artistsResult,
																			   false,
																			   false,
																			   false,
																			   true,
																			   true));
							if (!artistsResult.isEmpty() && !tabSelected) {
								pager.setCurrentItem(2, true);
								tabSelected = true;
							}
						}
					} }).execute();
			}
		}
	}
}
