/*
 * Selects rows whose ARTIST_ID equals the artist's id, in no set order. A null artist throws when
 * getValues is called.
 */
package com.pelratro.mmc.persistence.filter;

import com.pelratro.mmc.persistence.model.Artist;

public class ArtistFilter implements Filter {

    private Artist artist;

    public ArtistFilter(Artist artist) {
        this.artist = artist;
    }

    @Override
    public String getWhere() {
        return "ARTIST_ID = ?";
    }

    @Override
    public String getOrderBy() {
        return null;
    }

    @Override
    public String[] getValues() {
        return new String[] { artist.getId() };
    }

}
