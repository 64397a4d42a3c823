/*
 * Layout record carried by LayoutInfoModel, holding identifiers, names, a grid size in
 * totalColumns and totalRows, a LAYOUTCAM list, and a tileRectList of TileRectListModel spans.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class LayoutModel extends Payload {
	public String UID;
	public String ParentUID;
	public String Name;
	public String NameExt;
	public int Type;
	public int totalColumns;
	public int totalRows;
	public String OwnerShip;
	public int ScreenMode;
	public long createTime;
	public int LayoutType;
	public String Description;
	public ArrayList<LayoutCamModel> LAYOUTCAM;
	public ArrayList<TileRectListModel> tileRectList;
}
