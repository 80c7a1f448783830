/*
 * Hosts two swipeable store pages, new tracks and new albums, under a tab strip. MenuAdapter
 * creates the pages on demand and stores them in the tracks and albums fields, while
 * onAttachFragment sets the same fields when the fragment manager brings pages back after
 * recreation. buyTrack and buyAlbum pass the clicked view on to the page held in those fields. The
 * search action opens StoreSearch.
 */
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

public class NewReleases extends BaseFragmentActivity {
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MenuAdapter adapter;
	private NewReleasesTracks tracks;
	private NewReleasesAlbums albums;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_releases);
        
        getSupportActionBar().setTitle(R.string.new_releases);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MenuAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Converts 4dp to pixels for the screen's density, for example 8 px at a density of 2.0,
        // and uses it as the gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);
        tabs.setIndicatorColor(getResources().getColor(R.color.blue));
    }
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Pages restored after the activity is recreated come back without getItem.
		if (fragment instanceof NewReleasesTracks) {
			tracks = (NewReleasesTracks) fragment;
		} else if (fragment instanceof NewReleasesAlbums) {
			albums = (NewReleasesAlbums) fragment;
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) { 
			case R.id.search:
				startActivity(new Intent(this, StoreSearch.class));	
			    return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * tracks and albums are assigned when getItem creates the fragments, or when the fragment
	 * manager restores them (onAttachFragment), so they are null before that.
	 */
	@Override
	public void buyTrack(View v) {
		tracks.buyTrack(v);
	}
	
	@Override
	public void buyAlbum(View v) {
		albums.buyAlbum(v);
	}
	
	/**
	 * Two titles give two pages, and each title's index matches the getItem position of its page.
	 */
	public class MenuAdapter extends FragmentPagerAdapter {
		/**
		 * The initializer calls the activity's getResources when the adapter is constructed, which
		 * happens in onCreate.
		 */
		private final String[] titles = {
				getResources().getString(R.string.tracks),
				getResources().getString(R.string.albums)
		};
		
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
			// Any position other than 0 or 1 returns null, and getCount keeps the pager to those
			// two.
			BaseFragment baseFragment = null;
			
			switch (position) {
				case 0:
					// The chained assignment keeps the new page in the activity's field, so
					// buyTrack can reach it, and the next case does the same for buyAlbum.
					baseFragment = tracks = NewReleasesTracks.newInstance();
					break;
				case 1:
					baseFragment = albums = NewReleasesAlbums.newInstance();
					break;
			}
			
			return baseFragment;
		}
	}
}
