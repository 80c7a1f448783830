/*
 * A plain serializable holder for one listed concert; nothing is checked, and every field stays
 * null until it is set.
 */
package com.pelratro.mmc.persistence.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Concert of an artist, as the server lists it. Not persisted.
 */
public class Concert implements Serializable {

	/**
	 * Kept at 1; changing the fields without changing it can break the reading of objects
	 * serialized before.
	 */
	private static final long serialVersionUID = 1L;

	private Date eventTime;

	/**
	 * The event page, opened in the browser.
	 */
	private String url;

	/**
	 * The venue name.
	 */
	private String local;

	private String country;

	private String city;

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date pEventTime) {
		this.eventTime = pEventTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String pUrl) {
		this.url = pUrl;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String pLocal) {
		this.local = pLocal;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String pCountry) {
		this.country = pCountry;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String pCity) {
		this.city = pCity;
	}
}
