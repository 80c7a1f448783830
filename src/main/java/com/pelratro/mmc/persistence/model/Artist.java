/*
 * Maps ARTIST rows and also links each artist to its albums through the ARTIST_ALBUM table. Albums
 * added with addAlbum sit in the inherited elements list. getContentValuesRelationship turns each
 * one into an ARTIST_ID/ALBUM_ID pair for writing. For each relational row read back,
 * getModelRelationship loads the full Album through GenericDAO.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelratro.mmc.persistence.GenericDAO;

import java.util.ArrayList;
import java.util.List;

public class Artist extends ListModel {

    private static final long serialVersionUID = 1L;
    
    private int coverChangeCount;

    public Artist() {
    }

    public Artist(String pId) {
        super.id = pId;
    }

    public Artist(String pId, String pName) {
        super.id = pId;
        super.name = pName;
    }

    @Override
    public String getTable() {
        return "ARTIST";
    }

    @Override
    public String getRelationalTable() {
        return "ARTIST_ALBUM";
    }

    /**
     * Returns true, unlike Model's default false; each relational row holds both the artist id and
     * the album id.
     */
    @Override
    public boolean isRelationshipPkCompound() {
        return true;
    }

    @Override
    public boolean hasRelationship() {
        return true;
    }

    public void addAlbum(Album pAlbum) {
        add(pAlbum);
    }

    /**
     * Returns the inherited elements list itself, so changes to the returned list change this
     * artist's albums.
     */
    public List<ListModel> getAlbums() {
        return getlAll();
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getSubtitle() {
        return null;
    }
    
    @Override
    public String getTime() {
        return null;
    }

    public int getCoverChangeCount() {
        return coverChangeCount;
    }

    public void setCoverChangeCount(int pCoverChangeCount) {
        this.coverChangeCount = pCoverChangeCount;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues content = new ContentValues();
        String columns[] = getColumns();
        // Writes only ID and NAME; COVER_CHANGE_COUNT is not put into the content values.
        content.put(columns[COL_ID], getId());
        content.put(columns[COL_NAME], getName());
        return content;
    }

    @Override
    public List<ContentValues> getContentValuesRelationship() {
        List<ContentValues> contents = null;

        // Returns null, not an empty list, when there are no albums. Every element must be an
        // Album, or the cast throws ClassCastException. Artist "a1" with albums "b1" and "b2"
        // gives two rows: {ARTIST_ID=a1, ALBUM_ID=b1} and {ARTIST_ID=a1, ALBUM_ID=b2}.
        if (elements != null && !elements.isEmpty()) {
            contents = new ArrayList<ContentValues>();
            String columns[] = getColumnsRelationship();
            for (int i = 0; i < elements.size(); i++) {
                Album album = (Album) elements.get(i);
                ContentValues content = new ContentValues();
                content.put(columns[COL_ARTIST_ID], getId());
                content.put(columns[COL_ALBUM_ID], album.getId());
                contents.add(content);
            }
        }

        return contents;
    }

    @Override
    public String[] getColumns() {
        return new String[] { "ID", "NAME", "COVER_CHANGE_COUNT" };
    }

    @Override
    public String[] getColumnsRelationship() {
        return new String[] { "ARTIST_ID", "ALBUM_ID" };
    }

    /**
     * The first three are positions in getColumns. COL_ARTIST_ID and COL_ALBUM_ID are positions in
     * getColumnsRelationship, which is why they reuse 0 and 1.
     */
    protected static final int COL_ID = 0;
    protected static final int COL_NAME = 1;
    protected static final int COL_COVER_CHANGE_COUNT = 2;
    protected static final int COL_ARTIST_ID = 0;
    protected static final int COL_ALBUM_ID = 1;

    @Override
    public Model getModel(Cursor pCursor) {
        Artist model = new Artist();
        model.setId(pCursor.getString(COL_ID));
        model.setName(pCursor.getString(COL_NAME));
        model.setCoverChangeCount(pCursor.getInt(COL_COVER_CHANGE_COUNT));
        return model;
    }
    
    @Override
    public Model getModelRelationship(Cursor pCursor) {
        // Reads ALBUM_ID from position 1 of the relational cursor row and loads that album.
        // Returns null instead of the album when GenericDAO reports the loaded model as empty.
        Album album = (Album) GenericDAO.getInstance().getById(new Album(pCursor.getString(COL_ALBUM_ID)), true);
        return GenericDAO.getInstance().isModelEmpty(album) ? null : album;
    }
}
