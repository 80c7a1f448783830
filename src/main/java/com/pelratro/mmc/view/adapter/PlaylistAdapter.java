/*
 * Builds grid cells for playlists, each showing a title, a downloaded badge and a 2x2 mosaic of up
 * to four distinct album covers taken from the playlist's audios. Cell and cover sizes are
 * computed from the display width when a cell is first inflated, and the cover ImageViews are
 * cached in the ViewHolder's covers list in slot order. Binding fills the slots with real covers
 * first, then placeholders, so each of the four slots is written on every bind.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter  {

	/**
	 * Cell width in pixels: half the display width minus 15dp, recomputed each time a cell is
	 * inflated.
	 */
	private int width;
	/**
	 * The number of cover slots; index i in the holder's covers list is slot i.
	 */
	private final int NUM_COVERS = 4;
	private List<ListModel> elements;
	private Context context;
    private LayoutInflater inflater;
  
    
	public PlaylistAdapter(final Context context, final List<ListModel> elements) {
		this.elements = elements;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.elements.size();
	}

	@Override
	public Model getItem(int position) {
		return this.elements.get(position);
	}

	public void setElements(List<ListModel> elements) {
		this.elements = elements;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.playlist_element, null);
		
			// Example: a 1080px-wide display at density 3 gives 15dp = 45px and a width of 540 -
			// 45 = 495. The cell is then 495 by 495 + 60 = 555 pixels, and each cover is 495/2 =
			// 247 pixels square after integer division.
			int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
			final int displayWidth = Utils.getDisplayWidth();
			
			this.width = displayWidth/2 - pixels;
	
			pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
			
			final AbsListView.LayoutParams params = new AbsListView.LayoutParams(this.width, this.width + pixels);
			convertView.setLayoutParams(params);

			final ViewHolder holder = new ViewHolder();
			holder.setTitle((TextView) convertView.findViewById(R.id.title));
			holder.setDownloaded((ImageView) convertView.findViewById(R.id.downloaded));

			final ImageView playlistCover1 = (ImageView) convertView.findViewById(R.id.playlistCover_1);
			final ImageView playlistCover2 = (ImageView) convertView.findViewById(R.id.playlistCover_2);
			final ImageView playlistCover3 = (ImageView) convertView.findViewById(R.id.playlistCover_3);
			final ImageView playlistCover4 = (ImageView) convertView.findViewById(R.id.playlistCover_4);
			
			playlistCover1.setLayoutParams(new LinearLayout.LayoutParams(this.width/2, this.width/2));
			playlistCover2.setLayoutParams(new LinearLayout.LayoutParams(this.width/2, this.width/2));
			playlistCover3.setLayoutParams(new LinearLayout.LayoutParams(this.width/2, this.width/2));
			playlistCover4.setLayoutParams(new LinearLayout.LayoutParams(this.width/2, this.width/2));

			// Add order fixes the slot order used by the cover loops below.
			holder.getCovers().add(playlistCover1);
			holder.getCovers().add(playlistCover2);
			holder.getCovers().add(playlistCover3);
			holder.getCovers().add(playlistCover4);
			
			convertView.setTag(holder);
			
		}
		
		// Read after the branch so that new and recycled cells are bound the same way.
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		// gettin' the playlist
		final Playlist playlist = (Playlist) this.elements.get(position);

		if (GenericDAO.getInstance().isModelDownloaded(playlist)) {
			holder.getDownloaded().setVisibility(View.VISIBLE);
		} else {
			holder.getDownloaded().setVisibility(View.GONE);
		}
		
		int colorList = R.color.list_text_color;

		// Playlist cells always use the normal list color.
		holder.getTitle().setTextColor(this.context.getResources().getColorStateList(colorList));

		// dynamic playlist types: 0 most played, 1 recently added, 2 recently purchased
		if (playlist.isDynamic()) {
			if (playlist.getType() == 0) {
				holder.getTitle().setText(Utils.getString(R.string.most_played));
			} else if (playlist.getType() == 1) {
				holder.getTitle().setText(Utils.getString(R.string.recently_added));
			} else if (playlist.getType() == 2){
				holder.getTitle().setText(Utils.getString(R.string.recently_purchased));
			}
		} else {
			holder.getTitle().setText(playlist.getName());
		}

		// only if has audios
		if (!playlist.getAudios().isEmpty()) {

			// define the number of covers to display
			int size = NUM_COVERS;
			if (size > playlist.getAudios().size()) {
				size = playlist.getAudios().size();
			}

			// setting the covers
			final List<Album> albums = new ArrayList<Album>();
			// Collects distinct albums in audio order and stops once size albums are found;
			// contains uses Album equality. For example, five audios from a single album yield one
			// album, so the other three slots get placeholders.
			for (ListModel model : playlist.getAudios()) {

				Audio audio = (Audio) model;

				// just add if not exists
				if (!albums.contains(audio.getAlbum())) {
					albums.add(audio.getAlbum());
				}
				
				if (albums.size() == size) {
					break;
				}
			}
			
			final User user = MyMusicCloud.getInstance().getLoggedUser();
			
			// displaying all covers
			for (int i = 0; i < albums.size(); i++) {

				// Each slot loads a fixed 100_100 cover built with the same URL scheme as the list
				// rows, plus a cacheToken when the album's change count is nonzero.
				MyMusicCloud
						.getImageLoader()
						.load("https://covers.example/mediaCovers/AlbumCover"
								.concat("/")
								.concat(albums.get(i).getId())
								.concat("/")
								.concat(String.valueOf(100))
								.concat("_")
								.concat(String.valueOf(100))
								.concat("_")
								.concat(user.getId())
								.concat(".png")
								.concat(albums.get(i).getCoverChangeCount() != 0 ? "?cacheToken="
										+ String.valueOf(albums.get(i).getCoverChangeCount())
										: ""))
						.error(R.drawable.album_cover)
								.placeholder(R.drawable.album_cover)
								.networkPolicy(NetworkPolicy.NO_CACHE)
								.into(holder.getCovers().get(i));
			}
			
			// Slots past the last found album get the placeholder, so a recycled cell never shows
			// covers left over from another playlist.
			if (albums.size() < NUM_COVERS) {
				for (int i = albums.size(); i < NUM_COVERS; i++) {
					MyMusicCloud
            			.getImageLoader()
        				.load(R.drawable.album_cover)
                		.networkPolicy(NetworkPolicy.NO_CACHE)
                		.into(holder.getCovers().get(i));
				
				}
			}
		} else {
			// A playlist without audios shows the placeholder in every slot, so a recycled cell
			// shows no covers left over from another playlist.
			for (int i = 0; i < NUM_COVERS; i++) {
				MyMusicCloud.getImageLoader().load(R.drawable.album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(holder.getCovers().get(i));
			}
		}
		
		return convertView;
	}

}
