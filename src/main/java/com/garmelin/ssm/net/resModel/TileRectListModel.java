/*
 * One tile, given by its coordinateX and coordinateY position plus its column and row spans.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class TileRectListModel extends Payload {
	public int coordinateX;
	public int coordinateY;
	public int columnSpan;
	public int rowSpan;
}
