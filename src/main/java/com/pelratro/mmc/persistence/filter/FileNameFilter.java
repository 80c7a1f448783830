/*
 * Selects rows whose PATH contains the given text anywhere.
 */
package com.pelratro.mmc.persistence.filter;

public class FileNameFilter implements Filter {

    private String fileName;

    public FileNameFilter(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getWhere() {
        return "PATH LIKE ?";
    }

    @Override
    public String getOrderBy() {
        return null;
    }

    @Override
    public String[] getValues() {
        // Wrapping in % gives a substring match. Any % or _ inside fileName also acts as a
        // wildcard.
        return new String[] { "%".concat(fileName).concat("%") };
    }

}
