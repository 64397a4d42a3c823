package com.garmelin.ssm.net.resModel;

import app.result.Payload;

/**
 * Capability is a long here, unlike the String capability in the other models.
 */
public class ProfileDataModel extends Payload {
	public String Uuid;
	public String TypeName; //Type Name of Element
	
	public String ParentUuid;	//Parent UUID
	public int DataType;	//Type of Data Format

	public long Capability;
	public int Profile;
	public int ViewMode;
	public int FrameRate;

	/**
	 * Width and Height read as 0 when unset, so dividing by them needs a check.
	 */
	public int Width;
	public int Height;
	public int VideoCodec;

	public String CamUuid;
	public String RedirectUuid;
}
