/*
 * A plain holder with no checks. A new instance has page 0, size 0 and no total count until the
 * setters are called.
 */
package com.pelratro.mmc.parser.vo;

/**
 * The paging asked of the server: a 1-based page number, the page size and whether the total count
 * is wanted. JSONBuilder writes it as the "paging" object of the paginated sync requests.
 */
public class EntityPagingIn {

	/**
	 * Expected to start at 1, but the field accepts any value.
	 */
	private int pageNumber;
	
	private int pageSize;
	
	private boolean countTotalResult;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isCountTotalResult() {
		return countTotalResult;
	}

	public void setCountTotalResult(boolean countTotalResult) {
		this.countTotalResult = countTotalResult;
	}
	
}
