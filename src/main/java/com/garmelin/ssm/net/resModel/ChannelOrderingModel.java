/*
 * Links a site id and a component id to an integer ordering number.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class ChannelOrderingModel extends Payload{
	public String site_id;
	public String component_id;
	public int ordering_num;
}
