/*
 * Selects playlists whose DYNAMIC flag is 0. A NULL flag does not match.
 */
package com.pelratro.mmc.persistence.filter;

public class NotDynamicPlaylistFilter implements Filter {

    public NotDynamicPlaylistFilter() {
    
    }

    @Override
    public String getWhere() {
        return "DYNAMIC = ?";
    }

    @Override
    public String getOrderBy() {
        return null;
    }

    @Override
    public String[] getValues() {
        return new String[] { "0" };
    }

}
