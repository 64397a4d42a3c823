/*
 * Holds one string, Calendar, and CalendarModel keeps a list of these.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class CalendarDataModel extends Payload {
	public String Calendar;
}
