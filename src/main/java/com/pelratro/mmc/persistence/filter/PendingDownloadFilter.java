/*
 * Selects rows that are not downloaded and have a nonzero ENQUEUE_ID, oldest enqueue id first.
 */
package com.pelratro.mmc.persistence.filter;

public class PendingDownloadFilter implements Filter {

    public PendingDownloadFilter() {

    }

    @Override
    public String getWhere() {
        // A NULL ENQUEUE_ID fails the != test, so such rows are never returned.
        return "DOWNLOADED = ? AND ENQUEUE_ID != ?";
    }

    @Override
    public String getOrderBy() {
        return "ENQUEUE_ID";
    }

    @Override
    public String[] getValues() {
        return new String[] { "0", "0" };
    }

}
