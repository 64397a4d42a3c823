/*
 * One LAYOUTCAM entry: a CamUID string with Channel and profile integers.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class LayoutCamModel extends Payload {
	public String CamUID;
	public int Channel;
	public int profile;
}
