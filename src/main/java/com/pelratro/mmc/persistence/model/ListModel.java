/*
 * Adds the title, subtitle and time text that every list-shown model must supply.
 */
package com.pelratro.mmc.persistence.model;

public abstract class ListModel extends Model {

	private static final long serialVersionUID = 1L;
	
	public abstract String getTitle();
	
	public abstract String getSubtitle();
	
	public abstract String getTime();
	
}
