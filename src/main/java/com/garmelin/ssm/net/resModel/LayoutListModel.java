/*
 * Has the same fields as LayoutModel except Description. totalColumns and totalRows give the grid
 * size, and tileRectList holds TileRectListModel spans placed on that grid.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class LayoutListModel extends Payload {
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
	public ArrayList<LayoutCamModel> LAYOUTCAM;
	public ArrayList<TileRectListModel> tileRectList;
	

}
