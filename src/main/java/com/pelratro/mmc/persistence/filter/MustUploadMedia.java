/*
 * Selects rows whose UPLOADED flag is 0. Rows with a NULL flag do not match.
 */
package com.pelratro.mmc.persistence.filter;

public class MustUploadMedia implements Filter {

    public MustUploadMedia() {

    }

    @Override
    public String getWhere() {
        return "UPLOADED = ?";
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
