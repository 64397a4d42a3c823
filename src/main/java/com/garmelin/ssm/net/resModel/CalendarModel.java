/*
 * Pairs a result code and DataCount with a list of CalendarDataModel entries.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class CalendarModel extends Payload {
	public int ResCode;
	public int DataCount; //Data count
	public ArrayList<CalendarDataModel> Data;
}
