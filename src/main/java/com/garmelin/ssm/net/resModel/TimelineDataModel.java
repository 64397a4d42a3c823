/*
 * Holds RecDataList, a list of TimelineRecDataList entries.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class TimelineDataModel extends Payload {
	public ArrayList<TimelineRecDataList> RecDataList;
}
