/*
 * Wraps a list of LayoutInfoModel entries under the LAYOUTINFO field.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class LayoutInfoListModel extends Payload {
	public ArrayList<LayoutInfoModel> LAYOUTINFO;
}
