/*
 * Top of the timeline nesting: Data lists TimelineDataModel, which in turn lists
 * TimelineRecDataList.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class TimelineModel extends Payload {
	public ArrayList<TimelineDataModel> Data;
}
