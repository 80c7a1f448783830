/*
 * Selects rows whose PLAYS count is not 0. Rows with NULL PLAYS are excluded as well.
 */
package com.pelratro.mmc.persistence.filter;

public class PlaysFilter implements Filter {

    public PlaysFilter() {

    }

    @Override
    public String getWhere() {
        return "PLAYS != ?";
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
