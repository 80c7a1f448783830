package com.pelratro.mmc.view.adapter;

/**
 * Class that represents an Album element.
 */
public class AlbumElement extends StoreElement {

	/**
	 * Default Constructor
	 */
	public AlbumElement() {
		// Every instance is flagged as an album from construction onward.
		this.setAlbum(true);
	}
}
