/*
 * Selects rows with a given ENQUEUE_ID.
 */
package com.pelratro.mmc.persistence.filter;

public class EnqueueIdFilter implements Filter {

    private long enqueueId;

    public EnqueueIdFilter(long enqueueId) {
        this.enqueueId = enqueueId;
    }

    @Override
    public String getWhere() {
        return "ENQUEUE_ID = ?";
    }

    @Override
    public String getOrderBy() {
        return null;
    }

    @Override
    public String[] getValues() {
        // The long is bound as decimal text, for example 42 becomes "42".
        return new String[] { String.valueOf(enqueueId) };
    }

}
