/*
 * bias and gmt are ints that start at 0, and useDst comes with start and end strings.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class TimeZoneModel extends Payload {
	public int bias = 0;
	public boolean useDst;
	public String startDst;
	public int gmt = 0;
	public String endDst;

}
