/*
 * Lays out store elements as fixed-size cells, each with a square cover and room for text below
 * it. The cell size is worked out from the display width when a row is first inflated and kept in
 * `width`, and recycled rows keep the size they were given. Each bind fills the title, subtitle
 * and buy button and requests a 250 by 250 album cover for the logged-in user, whatever the cell
 * size.
 */
package com.pelratro.mmc.view.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.widget.StatusButton;

import java.util.List;

public class Top25Adapter extends BaseAdapter {
	
	private Context context;
    private List<StoreElement> elements;
    private LayoutInflater inflater;
	/**
	 * Cell and cover side in pixels; it is set only in `getView` and is undefined before the first
	 * row is inflated.
	 */
	private int width;
    
    public Top25Adapter(Context context, List<StoreElement> elements) {
    	this.context = context;
        this.elements = elements;
        inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    
	/**
	 * @param elements the elements to set
	 */
	public void setElements(List<StoreElement> elements) {
		// Only the reference is swapped, and nothing is notified, so the caller must call
		// `notifyDataSetChanged` to redraw.
		this.elements = elements;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StoreElement element;
        ViewHolder viewHolder;
        if (convertView == null) {
	    	convertView = inflater.inflate(R.layout.top_25_element, null);
			// For example, on a 1080 px wide display at density 3, the margin is 45 px, `width` is
			// 540 - 45 = 495 and `extra` is 120, which gives a 495 by 615 cell.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
			width = Utils.getDisplayWidth() / 2 - margin;
			int extra = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
	    	convertView.setLayoutParams(new AbsListView.LayoutParams(width, width + extra));
	    	viewHolder = new ViewHolder();
	    	viewHolder.setTitle((TextView) convertView.findViewById(R.id.title));
	    	viewHolder.setSubtitle((TextView) convertView.findViewById(R.id.subtitle));
	    	viewHolder.setButton((StatusButton) convertView.findViewById(R.id.buy));
	        viewHolder.setCover((ImageView) convertView.findViewById(R.id.cover));
	        // The cover is made square at the full cell width, and the extra 40 dp of cell height
	        // is left for the text.
	        viewHolder.getCover().setLayoutParams(new RelativeLayout.LayoutParams(width, width));
	        convertView.setTag(viewHolder);
	    } else {
	    	viewHolder = (ViewHolder) convertView.getTag();
	    }
        viewHolder.setPosition(position);
        element = elements.get(position);
        viewHolder.getTitle().setText(element.getTitle());
        viewHolder.getSubtitle().setText(element.getSubtitle());
    	// The button is null-checked because the layout may lack a view with the buy id; the
    	// element in its tag is the click target's data.
    	if (viewHolder.getButton() != null) {
	        viewHolder.getButton().setTag(element);
	        viewHolder.getButton().setText(element.getAmount());
	        viewHolder.getButton().setEnabled(element.isAvailable());
    	}
        User user = MyMusicCloud.getInstance().getLoggedUser();
        // The requested image size is fixed at 250 and does not depend on `width`, so the image
        // view does the scaling to fit the cell.
        MyMusicCloud.getImageLoader()
    	.load("https://media-cdn.example/mediaCovers/AlbumCover"
    			.concat("/").concat(element.getId())
    			.concat("/").concat(String.valueOf(250)).concat("_").concat(String.valueOf(250)).concat("_").concat(user.getId()).concat(".png"))
    	.error(R.drawable.album_cover)
    	.placeholder(R.drawable.album_cover)
    	.networkPolicy(NetworkPolicy.NO_CACHE)
    	.into(viewHolder.getCover());
        return convertView;
    }
}
