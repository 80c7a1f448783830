/*
 * Base for requests whose body is JSON. It replaces CommonRequest's form encoding and holds an
 * optional PageResult for subclasses.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.vo.PageResult;
import com.pelratro.mmc.synchronize.request.CommonRequest;

public abstract class JSONRequest extends CommonRequest {

	protected PageResult pageResult;

	public JSONRequest() {
		setContentType(ContentType.JSON);
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}

}
