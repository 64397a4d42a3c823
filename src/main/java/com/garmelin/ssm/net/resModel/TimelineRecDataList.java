/*
 * StartTime and EndTime are TimeModel values, and RecType is a boxed Integer, so it may be null.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class TimelineRecDataList extends Payload {

	public TimeModel StartTime;
	public TimeModel EndTime;
	public Integer RecType;
}
