/*
 * Selects audio rows belonging to one album by matching ALBUM_ID, in SEQUENCE order. The album's
 * id is read each time getValues is called.
 */
package com.pelratro.mmc.persistence.filter;

import com.pelratro.mmc.persistence.model.Album;

public class AlbumFilter implements Filter {

    private Album album;

    public AlbumFilter(Album album) {
        this.album = album;
    }

    @Override
    public String getWhere() {
        return "ALBUM_ID = ?";
    }

    @Override
    public String getOrderBy() {
        return "SEQUENCE";
    }

    @Override
    public String[] getValues() {
        return new String[] { album.getId() };
    }

}
