/*
 * Pairs one LayoutModel with two integer fields, Panorama and MAP.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class LayoutInfoModel extends Payload {
	public int Panorama;
	public int MAP;
	public LayoutModel LAYOUT;
}
