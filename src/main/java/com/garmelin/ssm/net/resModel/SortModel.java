/*
 * Two flags, sorted and unsorted, nested by PageableModel and ComponentChannelModel.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class SortModel extends Payload {
	public boolean sorted;
	public boolean unsorted;
}
