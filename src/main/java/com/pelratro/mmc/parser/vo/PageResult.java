/*
 * Mutable holder for paging and response metadata: paging and sync dates, page size, total item
 * count, response status and response text. Numeric fields default to zero and strings to null
 * until their setters run. Nothing is validated or converted.
 */
package com.pelratro.mmc.parser.vo;

public class PageResult {

	private long pagingDate;
	
	private int pageSize;
	
	private String responseStatus;
	
	private String responseText;
	
	private long syncDate;
	
	private int totalItemsCount;

	public long getPagingDate() {
		return pagingDate;
	}

	public void setPagingDate(long pagingDate) {
		this.pagingDate = pagingDate;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public long getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(long syncDate) {
		this.syncDate = syncDate;
	}

	public int getTotalItemsCount() {
		return totalItemsCount;
	}

	public void setTotalItemsCount(int totalItemsCount) {
		this.totalItemsCount = totalItemsCount;
	}
	
}
