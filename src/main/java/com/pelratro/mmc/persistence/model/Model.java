/*
 * Base of every persisted model. It holds an id, name, image, cloud and temporary flags, and an
 * elements list that relational subclasses fill with child models. Subclasses supply the table
 * name, column list, ContentValues and cursor mapping. The defaults here describe a model with no
 * relationship, and Artist, Playlist and Queue override them. getPkColumn and getOrderByClause
 * assume getColumns puts the id at position 0 and the name at position 1. Equality compares the
 * class and the id.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Model implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int image;

	protected String id = "";

	protected String name = "";
	
	protected boolean isCloud;
	
	protected boolean isTemporary;

	/**
	 * Created empty in the constructor; getlAll returns this same list, not a copy.
	 */
	protected List<ListModel> elements;

	public Model() {
		elements = new ArrayList<ListModel>();
	}

	public int getImage() {
		return image;
	}

	public void setImage(int pImage) {
		this.image = pImage;
	}

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public String getId() {
		return id;
	}

	public void setId(String pId) {
		this.id = pId;
	}

	public boolean isCloud() {
		return isCloud;
	}

	public void setCloud(boolean pIsCloud) {
		this.isCloud = pIsCloud;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setTemporary(boolean pIsTemporary) {
		this.isTemporary = pIsTemporary;
	}

	public void clear() {
		elements.clear();
	}

	public void add(ListModel pModel) {
		elements.add(pModel);
	}

	/**
	 * Shifts later entries right; positions below 0 or above the size throw
	 * IndexOutOfBoundsException, as List.add(int, E) does.
	 */
	protected void addAt(ListModel pModel, int pPosition) {
		elements.add(pPosition, pModel);
	}

	/**
	 * Removes the first element that equals pModel, meaning same class and same id, not
	 * necessarily the same object.
	 */
	public void remove(ListModel pModel) {
		elements.remove(pModel);
	}

	public abstract String getTable();

	public ListModel get(int pPosition) {
		return elements.get(pPosition);
	}

	public List<ListModel> getlAll() {
		return elements;
	}

	public int getRelationshipSize() {
		return elements.size();
	}

	public boolean hasRelationship() {
		return false;
	}

	public boolean isRemoveRelationalTableOnSync() {
		return false;
	}

	public String getRelationalTable() {
		return null;
	}

	public String getOrderByClause() {
		// Takes column 1 of the subclass's getColumns: Album gives "NAME".
		return getColumns()[COL_NAME];
	}
	
	public String getPkColumn() {
		return getColumns()[COL_ID];
	}

	public List<ContentValues> getContentValuesRelationship() {
		return null;
	}
	
	public Model getModelRelationship(Cursor pCursor) {
		return null;
	}

	public String[] getColumnsRelationship() {
		return null;
	}

	public abstract String[] getColumns();

	public abstract ContentValues getContentValues();

	public abstract Model getModel(Cursor pCursor);

	protected static final int COL_ID = 0;
	protected static final int COL_NAME = 1;

	@Override
	public boolean equals(Object pObject) {

		// Needs the exact same class, so an Album and an Artist sharing id "5" are not equal; two
		// null ids count as equal.
		if (pObject == null || (getClass() != pObject.getClass())) {
			return false;
		} else {
			Model pmod = (Model) pObject;
			return (id == null ? pmod.id == null : id.equals(pmod.id));
		}
	}

	@Override
	public int hashCode() {
		// Agrees with equals, since equal ids give equal hashes. A null id hashes to 469.
		return ((null != id ? id.hashCode() : 0) + 469);
	}

	public String getRelationshipPkColumn() {
		// Both lookups index getColumnsRelationship, which returns null by default, so only models
		// that override it may call them. For Artist they give "ARTIST_ID" and "ALBUM_ID".
		return getColumnsRelationship()[COL_PK];
	}

	public String getRelationshipFkColumn() {
		return getColumnsRelationship()[COL_FK];
	}

	public boolean isRelationshipPkCompound() {
		return false;
	}

	protected static final int COL_PK = 0;
	protected static final int COL_FK = 1;

	@Override
	public String toString() {
		// concat needs a non-null id. An Album with id "7" prints as
		// com.pelratro.mmc.persistence.model.Album[7].
		return this.getClass().getName().concat("[").concat(this.id).concat("]");
	}
}
