/*
 * One preset data record: a Command with target SessionIDList, identity fields for the element,
 * pan, tilt and zoom values with Speed and Action, coordinate ints, and an ItemList of PresetModel
 * entries.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class PresetDataModel extends Payload {
	public int Command;
	public ArrayList<String> SessionIDList;
	public String Uuid;
	public String RedirectUuid;
	
	
	public int DataType;
	public String TypeName;
	public int ChannelSubType;
	public String ParentUuid;
	
	public int History;
	public long CreateTick;
	

	/**
	 * Pan, Tilt and Zoom are doubles as in PresetModel, while X through Y2 are ints.
	 */
	public double Pan;
	public double Tilt;
	public double Zoom;
	public int Speed;
	public int Action;
	public int Profile;
	public int CameraInstallType;
	public int PtzInstallType;
	public int SubViewIndex;
	public int X;
	public int Y;
	public int Z;
	public int X1;
	public int Y1;
	public int X2;
	public int Y2;

//ItemList
	public ArrayList<PresetModel> ItemList;
}
