/*
 * Mutable holder for one parsed catalogue row, filled field by field through setters after the
 * default constructor. The album and loadMoreRow flags tell which kind of row it is, while playing
 * and available hold per-row state. getAmount is the only derived value: it joins currency and
 * price for display and never reads alphaCurrency.
 */
package com.pelratro.mmc.view.adapter;

/**
 * A row of the store catalogue: a track, an album (see AlbumElement) or the "load more" row that
 * asks for the next page. Built by JSONParser.parseStoreRequest; not persisted.
 */
public class StoreElement {

	private String id;
	private String title;
	private String subtitle;
	private String albumId;
	private String price;
	private String currency;
	private String alphaCurrency;
	private boolean album;
	private boolean available;
	/**
	 * Mutable after parsing, so one object can carry a row's preview state across redraws.
	 */
	private boolean playing;
	private boolean loadMoreRow;
	/**
	 * Stays 0 until setPage is called.
	 */
	private int page;

	/**
	 * Default Constructor
	 */
	public StoreElement() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Track or album name.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Artist name (with the album name for tracks), or a track's length.
	 */
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Album of a track, used for its cover.
	 */
	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	/**
	 * Numeric price text, e.g. "0.99".
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Currency symbol as the catalogue sends it, e.g. "$".
	 */
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * ISO currency code, e.g. "USD"; may be null.
	 */
	public String getAlphaCurrency() {
		return alphaCurrency;
	}

	public void setAlphaCurrency(String alphaCurrency) {
		this.alphaCurrency = alphaCurrency;
	}

	/**
	 * Text of the buy button: currency followed by price, e.g. "$0.99". Null without a price.
	 */
	public String getAmount() {
		// A missing price gives null even when a currency is set.
		if (price == null) {
			return null;
		}
		// With price "0.99" and no currency the result is just "0.99"; the currency goes in front,
		// with no space between.
		return currency != null ? currency.concat(price) : price;
	}

	public boolean isAlbum() {
		return album;
	}

	public void setAlbum(boolean album) {
		this.album = album;
	}

	/**
	 * Whether the element can be bought.
	 */
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Whether its preview is playing.
	 */
	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean isLoadMoreRow() {
		return loadMoreRow;
	}

	public void setLoadMoreRow(boolean loadMoreRow) {
		this.loadMoreRow = loadMoreRow;
	}

	/**
	 * Page a load-more row asks for.
	 */
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
