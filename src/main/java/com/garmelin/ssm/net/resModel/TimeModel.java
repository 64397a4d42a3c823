/*
 * Date and time split into int fields plus an int bDST, and unlike the other models it does not
 * extend Payload.
 */
package com.garmelin.ssm.net.resModel;

public class TimeModel {
	public int wDay;
	public int wMinute;
	public int wSecond;
	public int wMonth;
	public int wYear;
	public int wHour;
	
	public int bDST;

}
