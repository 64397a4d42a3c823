/*
 * Pairs a result code and DataCount with a list of ProfileDataModel entries.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class ProfileListModel extends Payload {

	public int ResCode;
	public int DataCount;
	public ArrayList<ProfileDataModel> Data;

}
