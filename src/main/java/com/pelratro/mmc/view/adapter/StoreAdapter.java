/*
 * Builds store rows whose layout comes from constructor flags: an album, track, artist or default
 * layout, plus an optional "load more" layout. Every `getView` call inflates a fresh row, so it
 * builds a new `ViewHolder` and looks up each optional view, which may be absent from a given
 * layout. It then fills the number, title and subtitle, loads an album or artist cover for
 * non-load-more rows, and toggles the buy button and arrow from the element's playing and
 * availability state.
 */
package com.pelratro.mmc.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.view.widget.StatusButton;

import java.util.List;

public class StoreAdapter extends BaseAdapter {
	
	private Context context;
    private List<StoreElement> elements;
    private LayoutInflater inflater;
	private int iconSize;
    /**
     * Layout choice follows the order album, track, artist, default, so if several flags are true
     * the first one in that order wins.
     */
    private boolean isNumber;
    private boolean isAlbum;
    private boolean isTrack;
    private boolean isArtist;
    /**
     * Enables the second view type so that rows flagged `isLoadMoreRow` can use their own layout.
     */
    private boolean isLoadMore;

    public StoreAdapter(Context context, 
    		List<StoreElement> elements, 
    		boolean isNumber, 
    		boolean isAlbum, 
    		boolean isTrack,
    		boolean isArtist) {
    	// Leaves out the load-more view type.
    	this(context, elements, isNumber, isAlbum, isTrack, isArtist, false);
    }
    
    public StoreAdapter(Context context, 
    		List<StoreElement> elements, 
    		boolean isNumber, 
    		boolean isAlbum, 
    		boolean isTrack,
    		boolean isArtist,
    		boolean isLoadMore) {
    	this.context = context;
        this.elements = elements;
        inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isNumber = isNumber;
        this.isAlbum = isAlbum;
        this.isTrack = isTrack;
        this.isArtist = isArtist;
        this.isLoadMore = isLoadMore;
        iconSize = 100;
    }

    @Override
    public int getCount() {
        return elements.size();
    }
    
    @Override
    public StoreElement getItem(int position) {
        return elements.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list view allots recycled views per type, so the count must cover every value
        // `getItemViewType` can return.
        return isLoadMore ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
    	StoreElement element = elements.get(position);
        // Returns 0 for a regular row and 1 for a load-more row, matching the cases of the switch
        // in `getView`.
        return !element.isLoadMoreRow() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	StoreElement element;
        ViewHolder viewHolder;
        int type = getItemViewType(position);
        switch (type) {
	        // The `convertView` passed in is replaced in both cases, so rows are never recycled
	        // here.
	        case 0: // Regular row
	        	if (isAlbum) {
	        		convertView = inflater.inflate(R.layout.store_album_list_row, null);
	        	} else if (isTrack) {
		            convertView = inflater.inflate(R.layout.store_track_list_row, null);
	        	} else if (isArtist) {
		            convertView = inflater.inflate(R.layout.artist_list_row, null);
	        	} else {
		            convertView = inflater.inflate(R.layout.store_list_row, null);
	        	}
	            break;
	        case 1: // Load more row
	        	convertView = inflater.inflate(R.layout.store_load_more_row, null);
	            break;
        }
    	// `findViewById` gives null for an id missing from the inflated layout, which is why
    	// number, subtitle, button and arrow are null-checked below.
    	viewHolder = new ViewHolder();
    	viewHolder.setNumber((TextView) convertView.findViewById(R.id.number));
    	viewHolder.setTitle((TextView) convertView.findViewById(R.id.title));
    	viewHolder.setSubtitle((TextView) convertView.findViewById(R.id.subtitle));
    	viewHolder.setCover((ImageView) convertView.findViewById(R.id.cover));
    	viewHolder.setButton((StatusButton) convertView.findViewById(R.id.buy));
        viewHolder.setArrow((ImageView) convertView.findViewById(R.id.arrow));
        convertView.setTag(viewHolder);
        viewHolder.setPosition(position);
        element = elements.get(position);
        // Numbers are one-based, so position 0 shows "1"; when numbering is off, the number view
        // is removed from the layout with `GONE`.
        if (isNumber) {
        	if (viewHolder.getNumber() != null) {
	        	viewHolder.getNumber().setText(String.valueOf(position + 1));
	        	viewHolder.getNumber().setVisibility(View.VISIBLE);
        	}
        } else {
        	if (viewHolder.getNumber() != null) {
        		viewHolder.getNumber().setVisibility(View.GONE);
        	}
        }
        // Title is the only view used without a null check, so every layout used here must contain
        // it.
        viewHolder.getTitle().setText(element.getTitle());
        if (viewHolder.getSubtitle() != null) {
        	viewHolder.getSubtitle().setText(element.getSubtitle());
        }
        User user = MyMusicCloud.getInstance().getLoggedUser();
        // Covers are requested only for album or artist lists and never for a load-more row; album
        // and artist URLs differ only in the cover folder name.
        if ((isAlbum || isArtist) && !element.isLoadMoreRow()) {
        	if (isAlbum) {
        		MyMusicCloud.getImageLoader()
    	    	.load("https://media-cdn.example/mediaCovers/AlbumCover"
    	    			.concat("/").concat(element.getId())
    	    			.concat("/").concat(String.valueOf(iconSize)).concat("_").concat(String.valueOf(iconSize)).concat("_").concat(user.getId()).concat(".png"))
    	    	.error(R.drawable.list_album_cover)
    	    	.placeholder(R.drawable.list_album_cover)
    	    	.networkPolicy(NetworkPolicy.NO_CACHE)
    	    	.into(viewHolder.getCover());
        	} else if (isArtist) {
        		MyMusicCloud.getImageLoader()
    	    	.load("https://media-cdn.example/mediaCovers/ArtistCover"
    	    			.concat("/").concat(element.getId())
    	    			.concat("/").concat(String.valueOf(iconSize)).concat("_").concat(String.valueOf(iconSize)).concat("_").concat(user.getId()).concat(".png"))
    	    	.error(R.drawable.list_album_cover)
    	    	.placeholder(R.drawable.list_album_cover)
    	    	.networkPolicy(NetworkPolicy.NO_CACHE)
    	    	.into(viewHolder.getCover());
        	}
        }
    	// The element is stored in the button's tag so that a click handler can find the row's
    	// data without a position lookup.
    	if (viewHolder.getButton() != null) {
	        viewHolder.getButton().setTag(element);
	        viewHolder.getButton().setText(element.getAmount());
	        viewHolder.getButton().setEnabled(element.isAvailable());
	        // Button and arrow are made visible in opposite cases, so a playing element shows the
	        // arrow and a non-playing one shows the buy button.
	        if (element.isPlaying()) {
		        viewHolder.getButton().setVisibility(View.GONE);
	        } else {
		        viewHolder.getButton().setVisibility(View.VISIBLE);
	        }
    	}
    	if (viewHolder.getArrow() != null) {
	    	viewHolder.getArrow().setEnabled(element.isAvailable());
	        if (element.isPlaying()) {
		        viewHolder.getArrow().setVisibility(View.VISIBLE);
	        } else {
		        viewHolder.getArrow().setVisibility(View.GONE);
	        }
    	}
        // Disabling the whole row follows the same availability flag as the button and the arrow.
        convertView.setEnabled(element.isAvailable());
        return convertView;
    }
}
