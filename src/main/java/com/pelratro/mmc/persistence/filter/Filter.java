/*
 * Contract for a query condition: a WHERE clause with ? placeholders, values in placeholder order,
 * and an ORDER BY clause or null.
 */
package com.pelratro.mmc.persistence.filter;

public interface Filter {

    public String getWhere();

    public String getOrderBy();

    public String[] getValues();

}
