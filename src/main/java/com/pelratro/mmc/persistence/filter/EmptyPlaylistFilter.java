/*
 * Selects playlists whose SIZE is not 0.
 */
package com.pelratro.mmc.persistence.filter;

public class EmptyPlaylistFilter implements Filter {

    public EmptyPlaylistFilter() {
    
    }

    @Override
    public String getWhere() {
        return "SIZE != ?";
    }

    @Override
    public String getOrderBy() {
        // REPLACE converts TYPE to text and rewrites -1 as 9999, so for one-digit types the -1
        // playlists sort last. Ties are broken by NAME.
        return "REPLACE(TYPE, -1, 9999), NAME";
    }

    @Override
    public String[] getValues() {
        return new String[] { "0" };
    }

}
