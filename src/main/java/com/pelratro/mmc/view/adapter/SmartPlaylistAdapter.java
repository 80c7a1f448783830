/*
 * Binds a list of audio entries to rows that each show a title, a subtitle and an album cover. The
 * caller's list is kept by reference, so `remove` and `insert` change the same list the caller
 * holds. `getView` reuses a recycled row's `ViewHolder` from its tag, fills the text, and has the
 * shared image loader fetch the cover through a URL built from the album id, the icon size and the
 * logged-in user's id.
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
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.User;

import java.util.List;

public class SmartPlaylistAdapter extends BaseAdapter {
	
	private Context context;
    private List<ListModel> elements;
    private LayoutInflater inflater;
	/**
	 * Pixel size used for both dimensions of the requested cover, so 100 yields a "100_100_"
	 * segment in the URL.
	 */
	private int iconSize;
    
    public SmartPlaylistAdapter(Context context,
            List<ListModel> elements) {
        this.elements = elements;
        this.context = context;
        
        inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSize = 100;
    }
    
    @Override
    public int getCount() {
        return elements.size();
    }
    
    @Override
    public Model getItem(int position) {
        return elements.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Removal goes by `equals` on the shared list and does not notify observers, so the caller
     * must call `notifyDataSetChanged` afterwards.
     */
    public void remove(Object object) {
        elements.remove(object);
    }
    
    /**
     * The argument is cast to `ListModel`, so any other type throws `ClassCastException`.
     */
    public void insert(Object object, int index) {
        elements.add(index, (ListModel) object);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Audio audio;
        ViewHolder viewHolder;
        // A row is inflated only when no recycled view is offered; otherwise the holder stored in
        // the tag skips the `findViewById` lookups.
        if (convertView == null) {
	    	convertView = inflater.inflate(R.layout.smart_playlist_list_row, null);
	    	viewHolder = new ViewHolder();
	    	viewHolder.setTitle((TextView) convertView.findViewById(R.id.title));
	    	viewHolder.setSubtitle((TextView) convertView.findViewById(R.id.subtitle));
	    	viewHolder.setCover((ImageView) convertView.findViewById(R.id.cover));
	    	convertView.setTag(viewHolder);
	    } else {
	    	viewHolder = (ViewHolder) convertView.getTag();
	    }
        // Every element must be an `Audio`, because the cast here fails for any other `ListModel`.
        audio = (Audio) elements.get(position);
        int textColor = R.color.list_text_color;
        viewHolder.setPosition(position);
	    // The text colour is set again on each bind, so a recycled row never keeps a colour set by
	    // other code.
	    viewHolder.getTitle().setTextColor(context.getResources().getColorStateList(textColor));
	    viewHolder.getSubtitle().setTextColor(context.getResources().getColorStateList(textColor));
        viewHolder.getTitle().setText(audio.getTitle());
        viewHolder.getSubtitle().setText(audio.getSubtitle());
        viewHolder.setModel(audio);
        User user = MyMusicCloud.getInstance().getLoggedUser();
        // The URL ends with "?cacheToken=N" only when the cover change count N is nonzero, so a
        // count of 3 adds "?cacheToken=3" and 0 adds nothing; the error and placeholder drawables
        // cover failures and loading.
        MyMusicCloud.getImageLoader()
        	.load("https://media-cdn.example/mediaCovers/AlbumCover"
        			.concat("/").concat(audio.getAlbum().getId())
        			.concat("/").concat(String.valueOf(iconSize)).concat("_").concat(String.valueOf(iconSize)).concat("_").concat(user.getId()).concat(".png")
        			.concat(audio.getAlbum().getCoverChangeCount() != 0 ? "?cacheToken=".concat(String.valueOf(audio.getAlbum().getCoverChangeCount())) : ""))
        	.error(R.drawable.list_album_cover)
        	.placeholder(R.drawable.list_album_cover)
        	.networkPolicy(NetworkPolicy.NO_CACHE)
        	.into(viewHolder.getCover());
        return convertView;
    }
}
