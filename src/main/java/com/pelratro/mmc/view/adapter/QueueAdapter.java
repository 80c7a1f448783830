/*
 * Binds play-queue entries to rows that show the cover of each audio's album, its title and
 * subtitle, and a downloaded badge. The row at the queue's current position is drawn in the blue
 * text color. remove and insert change the backing list in place for reordering, and the caller
 * must refresh the list afterward. Every entry must be an Audio, because getView casts it to Media
 * and then to Audio.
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
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.User;

import java.util.List;

/**
 * Default adapter for a list
 * 
 */
public class QueueAdapter extends BaseAdapter  {

	private List<ListModel> elements;
	private LayoutInflater inflater;
	/**
	 * Fixed at 100 in the constructor; it fills both size fields of the cover URL.
	 */
	private int iconSize;
	private Context context;

	/**
	 * Adapter constructor
	 * 
	 * @param context
	 *            context
	 * @param elements
	 *            list element
	 */
	public QueueAdapter(final Context context, final List<ListModel> elements) {
		this.elements = elements;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.iconSize = 100;
	}

	/**
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.elements.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Model getItem(int position) {
		return this.elements.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the first element equal to o; the list is not refreshed here.
	 */
	public void remove(Object o) {
		this.elements.remove(o);
	}

	/**
	 * Casts o, so inserting anything that is not a ListModel throws ClassCastException.
	 */
	public void insert(Object o, int pos) {
		this.elements.add(pos, (ListModel) o);
	}
		
	public void setElements(List<ListModel> elements) {
		this.elements = elements;
	}
	
	/**
	 * Method used to create and reuse listview rows
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		ViewHolder holder;

		// Find row layout
		if (convertView == null) {

			convertView = this.inflater.inflate(R.layout.queue_list_row, null);

			// new holder with view content
			holder = new ViewHolder();
			holder.setCover((ImageView) convertView.findViewById(R.id.cover));
			holder.setTitle((TextView) convertView.findViewById(R.id.title));
			holder.setSubtitle((TextView) convertView.findViewById(R.id.subtitle));
			holder.setArrow((ImageView) convertView.findViewById(R.id.arrow));
			holder.setDownloaded((ImageView) convertView.findViewById(R.id.downloaded));
			
			convertView.setTag(holder);
		} else {
			// holder already exists, so update this one
			holder = (ViewHolder) convertView.getTag();
		}

		final Media model = (Media) this.elements.get(position);
		// The badge is read from the model itself and set both ways, because recycled rows keep
		// their old visibility.
		if (model.isDownloaded()) {
			holder.getDownloaded().setVisibility(View.VISIBLE);
		} else {
			holder.getDownloaded().setVisibility(View.GONE);
		}

		int colorList = R.color.list_text_color;
		// The highlight compares the queue's current index with the row position. For example, a
		// current position of 2 turns the third row blue, so after reordering, the list must be
		// redrawn for the highlight to follow.
		final int currentPosition = MyMusicCloud.getInstance().getQueue().getCurrentPosition();
		
		if (currentPosition == position) {
			colorList = R.color.blue_list_text_color;
		}
		holder.setPosition(position);
		holder.getTitle().setTextColor(
				this.context.getResources().getColorStateList(colorList));
		holder.getSubtitle().setTextColor(
				this.context.getResources().getColorStateList(colorList));
		
		holder.getTitle().setText(model.getTitle());
		holder.getSubtitle().setText(model.getSubtitle());
		
		// The holder carries the bound model with the row view, alongside its position.
		holder.setModel(model);

		final Audio audio = (Audio) model;
		
		final User user = MyMusicCloud.getInstance().getLoggedUser();
		
		// The cover URL uses the audio's album id, iconSize and the user id, plus a cacheToken
		// query only when the album's change count is nonzero, so a changed cover gets a new URL.
		MyMusicCloud
				.getImageLoader()
				.load("https://covers.example/mediaCovers/AlbumCover"
						.concat("/")
						.concat(audio.getAlbum().getId())
						.concat("/")
						.concat(String.valueOf(iconSize))
						.concat("_")
						.concat(String.valueOf(iconSize))
						.concat("_")
						.concat(user.getId())
						.concat(".png")
						.concat(audio.getAlbum().getCoverChangeCount() != 0 ? "?cacheToken="
								+ String.valueOf(audio.getAlbum().getCoverChangeCount())
								: ""))
								.error(R.drawable.album_cover)
								.placeholder(R.drawable.album_cover)
								.networkPolicy(NetworkPolicy.NO_CACHE)
								.into(holder.getCover());

		return convertView;
	}

}
