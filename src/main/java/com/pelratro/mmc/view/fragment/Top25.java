package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.pelratro.mmc.R;

/**
 * Top25 class
 * This class shows the Top 25 tracks and albums
 *
 */
public class Top25 extends  BaseFragmentActivity {
	/**
	 * Fields hold the pages created by MenuAdapter.getItem, or restored by the fragment manager when
	 * the activity is recreated (onAttachFragment). They stay null until one of these creates that
	 * position.
	 */
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MenuAdapter adapter;
	private Top25Tracks tracks;
	private Top25Albums albums;
	
	/**
     * MenuAdapter class
     * This class implementes the adapter used to manage the tabs (View pages of
     * tracks and albums) shown in 'Top 25'
     *
     */
	public class MenuAdapter extends FragmentPagerAdapter {
		 // Titles of the tabs
		 final private String titles[] = {Top25.this.getResources().getString(R.string.tracks),
				 						  Top25.this.getResources().getString(R.string.albums)};
		 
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
			Fragment f = null;
			// Tracks is first tab, albums second
			switch (position) {
				case 0:
					f = tracks = Top25Tracks.newInstance();
					break;
				case 1:
					f = albums = Top25Albums.newInstance();
					break;
			}
			return f;
		}
	 }
	
	// Overriden method
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_25);
		// Set the title on the action bar
		getSupportActionBar().setTitle(R.string.top_25);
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
		if (fragment instanceof Top25Tracks) {
			tracks = (Top25Tracks) fragment;
		} else if (fragment instanceof Top25Albums) {
			albums = (Top25Albums) fragment;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.search:
		    	// The search action opens StoreSearch as a separate activity.
		    	Intent i = new Intent(this, StoreSearch.class);
		    	startActivity(i);
		    	return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	// Overriden method
	@Override
	public void buyTrack(View v) {
		// Forwards the clicked view to the tracks page. This requires that the pager has already
		// created page 0.
		tracks.buyTrack(v);
	}
	
	// Overriden method
	@Override
	public void buyAlbum(View v) {
		// Forwards to the albums page. This requires that the pager has already created page 1.
		albums.buyAlbum(v);
	}
}
