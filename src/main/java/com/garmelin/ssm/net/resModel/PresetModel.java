/*
 * One ItemList entry: Name, Index, double Pan, Tilt and Zoom, and SybViewIndex.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class PresetModel extends Payload {
	public double Pan;
	public String Name;
	public double Tilt;
	public int Index;
	public double Zoom;
	public int SybViewIndex;
}
