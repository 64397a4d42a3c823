/*
 * Paging state made of page number, size and offset, paged and unpaged flags, and a nested
 * SortModel.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class PageableModel extends Payload{
	public SortModel sort;
	public boolean unpaged;
	public boolean paged;
	public int pageNumber;
	public int offset;
	public int pageSize;
}
