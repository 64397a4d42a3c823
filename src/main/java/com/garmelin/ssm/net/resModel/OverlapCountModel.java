/*
 * Wraps a list of OverlapDataModel entries in the Data field.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class OverlapCountModel extends Payload {
	public ArrayList<OverlapDataModel> Data;
}
