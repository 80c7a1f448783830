/*
 * Matches on NAME either exactly or, with like set, as a substring.
 */
package com.pelratro.mmc.persistence.filter;

public class NameFilter implements Filter {

    private String name;

    private boolean like;

    public NameFilter(String name, boolean like) {
        this.name = name;
        this.like = like;
    }

    @Override
    public String getWhere() {
        return like ? "NAME LIKE ?" : "NAME = ?";
    }

    @Override
    public String getOrderBy() {
        // Only substring searches are sorted by NAME. Exact matches return in no set order.
        return like ? "NAME" : null;
    }

    @Override
    public String[] getValues() {
        return like ? new String[] { "%".concat(name).concat("%") } : new String[] { name };
    }

}
