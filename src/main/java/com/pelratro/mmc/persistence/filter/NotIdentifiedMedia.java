/*
 * Selects rows with IDENTIFIED 0 and a non-null PATH. Rows whose IDENTIFIED is NULL are excluded
 * because NULL = 0 is not true.
 */
package com.pelratro.mmc.persistence.filter;

public class NotIdentifiedMedia implements Filter {

    public NotIdentifiedMedia() {

    }

    @Override
    public String getWhere() {
        return "IDENTIFIED = ? AND PATH IS NOT NULL";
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
