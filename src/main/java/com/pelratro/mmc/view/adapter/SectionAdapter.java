package com.pelratro.mmc.view.adapter;

import android.content.Context;

import com.pelratro.mmc.persistence.model.ListModel;

import java.util.List;

/**
 * Section Adapter
 * 
 */
public class SectionAdapter extends CustomAdapter {

	/**
	 * Section Adapter for a list
	 * 
	 * @param context
	 *            , context
	 * @param elements
	 *            , list elements
	 * @param isTime
	 *            , boolean to indicate if rows show a time
	 * @param isSubtitle
	 *            , boolean to indicate if rows show a subtitle
	 * @param isAlbum
	 *            , boolean to indicate if list is for albums
	 * @param sectionsFromElements
	 *            , not used
	 * @param isArtist
	 *            , boolean to indicate if list is for artists
	 */
	public SectionAdapter(final Context context,
			final List<ListModel> elements, final boolean isTime, final boolean isSubtitle, final boolean isAlbum,
			final boolean sectionsFromElements, final boolean isArtist) {
		// isTime comes before isSubtitle here, unlike in CustomAdapter. The flags go through the
		// setters, so setAlbum and setArtist also set the icon size to 100.
		super(context, elements);
		super.setTime(isTime);
		super.setSubtitle(isSubtitle);
		super.setAlbum(isAlbum);
		super.setArtist(isArtist);
		
	}
	
	
}
