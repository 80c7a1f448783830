/*
 * Binds a list of ListModel items to ListView rows, with one row style per adapter picked by
 * boolean flags that the constructors and setters set. On first use of a row, getView inflates a
 * layout by flag precedence and caches its child views in a ViewHolder stored as the view's tag;
 * recycled rows reuse that holder. Every bind then sets the downloaded badge through GenericDAO,
 * the text color from the model's cloud state, the title, and the subtitle, number or cover for
 * the active flag. Covers come from MyMusicCloud's image loader, using a URL built from the model
 * id, iconSize and the logged user's id. Flags should be set before rows exist, because a recycled
 * row keeps the layout it was inflated with.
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
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;

import java.util.Collection;
import java.util.List;

/**
 * Default adapter for a list
 * 
 */
public class CustomAdapter extends BaseAdapter  {

	/**
	 * The adapter keeps the same list object it was given, so add and addAll change the caller's
	 * list too; the view only updates after notifyDataSetChanged, which LazyLoadAdapter calls
	 * after appending.
	 */
	private List<ListModel> elements;
	private LayoutInflater inflater;
	private Context context;
	private ViewHolder holder;

	/**
	 * Only isSubtitle, isAlbum, isArtist and isNumeric choose the row layout; isDragger and isTime
	 * only show or hide views inside whichever layout was chosen.
	 */
	private boolean isSubtitle;
	private boolean isAlbum;
	private boolean isArtist;
	private boolean isNumeric;
	private boolean isDragger;
	private boolean isTime;
	
	/**
	 * Cover edge size used twice in the cover URL as size_size. Only setAlbum and setArtist set
	 * it (the constructor through them), always to 100.
	 */
	private int iconSize;

	/**
	 * Adapter constructor
	 * 
	 * @param context
	 *            context
	 * @param elements
	 *            list element
	 */
	public CustomAdapter(final Context context, final List<ListModel> elements) {
		// With every flag false, rows use simple_list_row and get no cover or number, and iconSize
		// stays at its default of 0.
		this(context, elements, false, false,false,false,false);
	}

	/**
	 * Adapter constructor
	 * 
	 * @param context
	 *            context
	 * @param elements
	 *            list element
	 */
	public CustomAdapter(final Context context,
			final List<ListModel> elements, final boolean isSubtitle,final boolean isAlbum, final boolean isTime,final boolean isNumeric, final boolean isArtist) {
		this.elements = elements;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.isSubtitle = isSubtitle;
		// The setters are used instead of plain assignment so that a true flag also sets iconSize.
		setAlbum(isAlbum);
		this.isTime = isTime;
		this.isNumeric = isNumeric;
		setArtist(isArtist);
	}

	public void setNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public void setDragger(boolean isDragger) {
		this.isDragger = isDragger;
	}
	
	public void setTime(boolean isTime) {
		this.isTime = isTime;
	}

	public void setSubtitle(boolean isSubtitle) {
		this.isSubtitle = isSubtitle;
	}

	/**
	 * Passing false leaves iconSize as it was; the value is only read in the album and artist
	 * branches of getView.
	 */
	public void setAlbum(boolean isAlbum) {
		this.isAlbum = isAlbum;
		if (isAlbum) {
			this.iconSize = 100;
		}
	}
	
	public void setArtist(boolean isArtist) {
		this.isArtist = isArtist;
		if (isArtist) {
			this.iconSize = 100;
		}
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
		// Ids are positions, so an id follows the slot rather than the item when elements are
		// inserted or removed.
		return position;
	}

	public void setElements(List<ListModel> elements) {
		this.elements = elements;
	}

	public void add(ListModel element) {
		this.elements.add(element);
	}
	
	public void addAll(Collection<ListModel> models) {
		this.elements.addAll(models);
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

		// The field is overwritten on every call and only read within this call.
		holder = null;

		// Find row layout
		if (convertView == null) {

			// The first true flag wins, in the order subtitle, album, artist, numeric. For
			// example, isAlbum and isNumeric both true give album_list_row, and the binding code
			// below takes the album branch too, so no number is written.
			if (isSubtitle) {
				convertView = this.inflater.inflate(
						R.layout.subtitle_list_row, null);
			} else if (isAlbum) {
				convertView = this.inflater.inflate(R.layout.album_list_row,
						null);
			} else if(isArtist) {
				convertView = this.inflater.inflate(R.layout.artist_list_row,
						null);
			} else if (isNumeric) {
				convertView = this.inflater.inflate(R.layout.numeric_list_row,
						null);
			} else {
				convertView = this.inflater.inflate(R.layout.simple_list_row,
						null);
			}

			// new holder with view content
			holder = new ViewHolder();
			// findViewById returns null for ids that the chosen layout lacks. Later steps
			// null-check dragger, subtitle, number and time, but use title and downloaded without
			// a check, so every row layout must contain those two.
			holder.setTitle((TextView) convertView.findViewById(R.id.title));
			holder.setSubtitle((TextView) convertView
					.findViewById(R.id.subtitle));
			holder.setNumber((TextView) convertView.findViewById(R.id.number));
			holder.setTime((TextView) convertView.findViewById(R.id.time));
			holder.setCover((ImageView) convertView.findViewById(R.id.cover));
			holder.setArrow((ImageView) convertView.findViewById(R.id.arrow));
			holder.setDragger((ImageView) convertView.findViewById(R.id.drag_handle));
			holder.setDownloaded((ImageView) convertView.findViewById(R.id.downloaded));
			convertView.setTag(holder);
		} else {
			// holder already exists, so update this one
			holder = (ViewHolder) convertView.getTag();
		}

		// Set position
		holder.setPosition(position);
		
		// Getting the list model
		final ListModel model = this.elements.get(position);

		// Visibility is set in both directions on every bind because a recycled row still carries
		// the badge state of the item it last showed.
		if (GenericDAO.getInstance().isModelDownloaded(model)) {
			holder.getDownloaded().setVisibility(View.VISIBLE);
		} else {
			holder.getDownloaded().setVisibility(View.GONE);
		}
		
		int colorList = R.color.list_text_color;
		if (model.isCloud()) {
			colorList = R.color.list_text_color_offline;
		}
		
		if (this.isDragger) {
			if (holder.getDragger() != null) {
				holder.getDragger().setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.getDragger() != null) {
				holder.getDragger().setVisibility(View.GONE);
			}
		}

		holder.getTitle().setTextColor(
				this.context.getResources().getColorStateList(colorList));
		if (holder.getSubtitle() != null) {
			holder.getSubtitle().setTextColor(
					this.context.getResources().getColorStateList(colorList));
		}

		if (holder.getNumber() != null) {
			holder.getNumber().setTextColor(
					this.context.getResources().getColorStateList(colorList));
		}

		// Dynamic playlists get a localized name by type; every other model shows its own title.
		if (model instanceof Playlist) {
			final Playlist playlist = (Playlist) model;
			if (playlist.isDynamic()) {
				// dynamic playlist types: 0 most played, 1 recently added, 2 recently purchased
				switch (playlist.getType()) {
				case 0:
					holder.getTitle()
							.setText(
									Utils.getString(R.string.most_played));
					break;

				case 1:
					holder.getTitle().setText(
							Utils.getString(R.string.recently_added));
					break;

				case 2:
					holder.getTitle().setText(
							Utils.getString(R.string.recently_purchased));
					break;

				default:
					holder.getTitle().setText(model.getTitle());
					break;
				}
			} else {
				holder.getTitle().setText(model.getTitle());
			}
		} else {
			holder.getTitle().setText(model.getTitle());
		}

		// The user is read on every bind and used only in the cover URLs, so a logged user must
		// exist whenever album or artist rows are shown.
		final User user = MyMusicCloud.getInstance().getLoggedUser();

		// subtitle
		if (this.isSubtitle) {
			holder.getSubtitle().setText(model.getSubtitle());
		}
		// numeric
		else if (isNumeric) {
			holder.getSubtitle().setText(model.getSubtitle());
			// The number is 1-based: position 0 shows "1".
			holder.getNumber().setText(String.valueOf(position + 1));
		}

		else if (this.isAlbum) {
			
			// A null or blank subtitle hides the subtitle view.
			if (model.getSubtitle() != null && !model.getSubtitle().trim().equals("")) {
				holder.getSubtitle().setVisibility(View.VISIBLE);
				holder.getSubtitle().setText(model.getSubtitle());
			} else {
				holder.getSubtitle().setVisibility(View.GONE);
			}

			final Album album = (Album) model;
			// The URL has the form base/id/size_size_userId.png, with a cacheToken query added
			// only when the cover change count is nonzero. For id "a1", iconSize 100, user "u7"
			// and count 3, it ends in "/a1/100_100_u7.png?cacheToken=3"; with count 0 it ends at
			// ".png". A new count therefore gives a new URL once a cover changes.
			MyMusicCloud
					.getImageLoader()
					.load( "https://covers.example/mediaCovers/AlbumCover"
							.concat("/")
							.concat(model.getId())
							.concat("/")
							.concat(String.valueOf(iconSize))
							.concat("_")
							.concat(String.valueOf(iconSize))
							.concat("_")
							.concat(user.getId())
							.concat(".png")
							.concat(album.getCoverChangeCount() != 0 ? "?cacheToken="
									+ String.valueOf(album
											.getCoverChangeCount()) : ""))
					.error(R.drawable.list_album_cover)
					.placeholder(R.drawable.album_cover)
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.into(holder.getCover());
		} else if (this.isArtist) {

			// This is the same URL scheme with the artist cover path; the casts rely on album
			// lists holding only Album items and artist lists holding only Artist items.
			final Artist artist = (Artist) model;
			MyMusicCloud
					.getImageLoader()
					.load( "https://covers.example/mediaCovers/ArtistCover"
							.concat("/")
							.concat(model.getId())
							.concat("/")
							.concat(String.valueOf(iconSize))
							.concat("_")
							.concat(String.valueOf(iconSize))
							.concat("_")
							.concat(user.getId())
							.concat(".png")
							.concat(artist.getCoverChangeCount() != 0 ? "?cacheToken="
									+ String.valueOf(artist
											.getCoverChangeCount()) : ""))
					.error(R.drawable.list_album_cover)
					.placeholder(R.drawable.album_cover)
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.into(holder.getCover());
		}
		
		// time
		if(!isTime) {
			// Time is hidden or shown on every bind so recycled rows match this adapter's flag.
			if (holder.getTime() != null) {
				holder.getTime().setVisibility(View.GONE);
			}
		} else {
			if (holder.getTime() != null) {
				holder.getTime().setVisibility(View.VISIBLE);
				holder.getTime().setText(model.getTime());
			}

		}
		return convertView;
	}
}
