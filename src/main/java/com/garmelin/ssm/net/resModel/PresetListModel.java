/*
 * Pairs a result code and DataCount with a list of PresetDataModel entries.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class PresetListModel extends Payload {
	public int ResCode;
	public int DataCount;
	public ArrayList<PresetDataModel> Data;
}
