/*
 * Holds TrackIDList, a list of boxed Integer values.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class OverlapDataModel extends Payload {
	public ArrayList<Integer> TrackIDList;
}
