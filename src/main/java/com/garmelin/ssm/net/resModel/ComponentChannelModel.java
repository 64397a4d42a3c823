/*
 * One page of SimpleContentModel entries with page and element counts and first and last flags,
 * where sort and pageable nest SortModel and PageableModel.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class ComponentChannelModel extends Payload{
	public ArrayList<SimpleContentModel> content;
	public boolean last;
	public int totalPages;
	public int totalElements;
	public boolean first;
	public int size;
	public int number;
	public int numberOfElements;
	public SortModel sort;
	public PageableModel pageable;
}
